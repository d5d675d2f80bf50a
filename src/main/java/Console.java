/*
 * Builds one shared panel: a read-only report area above the status bar. getInstance creates it on
 * the first call under the class lock, and report may be called from any thread.
 */
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The window's report lines, with the status bar below them. */
public class Console extends JPanel {
    private static Console instance = null;

    private final JTextArea lines = new JTextArea(12, 60);
    private final StatusBar statusBar = new StatusBar();

    private Console() {
        super(new BorderLayout());
        lines.setEditable(false);
        add(new JScrollPane(lines), BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }

    public static synchronized Console getInstance() {
        if (instance == null) instance = new Console();
        return instance;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public void report(final String s) {
        // invokeLater runs each append on the event thread, in call order, and every line ends
        // with a newline.
        SwingUtilities.invokeLater(() -> lines.append(s + "\n"));
    }
}
