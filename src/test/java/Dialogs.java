import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/** Answers the dialogs of the main window as a user does: by clicking their buttons. */
public class Dialogs {
    /** Clicks the buttons in order, each once its dialog shows, in a thread of its own. */
    static Thread answer(final MainWindow window, final String... texts) {
        Thread clicker = new Thread(() -> {
            try {
                for (String text : texts) click(window, text);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        clicker.start();
        return clicker;
    }

    /** Clicks the button, then waits until its dialog has closed. */
    static void click(MainWindow window, String text) throws Exception {
        final JButton[] found = new JButton[1];
        while (found[0] == null) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> found[0] = find(window.getContentPane(), text));
        }
        SwingUtilities.invokeAndWait(found[0]::doClick);
        final boolean[] open = { true };
        while (open[0]) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> open[0] = SwingUtilities.isDescendingFrom(found[0], window));
        }
    }

    static JButton find(Container c, String text) {
        return find(c, JButton.class, b -> b.isVisible() && text.equals(b.getText()));
    }

    /** The first component of the type below c that matches. */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> matches) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && matches.test(type.cast(k))) return type.cast(k);
            if (k instanceof Container) {
                T found = find((Container) k, type, matches);
                if (found != null) return found;
            }
        }
        return null;
    }
}
