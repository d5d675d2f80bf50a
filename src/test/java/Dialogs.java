import java.awt.Component;
import java.awt.Container;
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
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && k.isVisible() && text.equals(((JButton) k).getText())) return (JButton) k;
            if (k instanceof Container) {
                JButton b = find((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
