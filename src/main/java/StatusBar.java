/*
 * Shows a text with its icon, and to its right a detail and a progress bar. Every setter queues
 * its change with invokeLater, so any thread may call it, and the event thread applies the changes
 * in the order they were made.
 */
import java.awt.BorderLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** The status line: a text with its icon, a progress bar and a detail such as the speed. */
public class StatusBar extends JPanel {
    private final JLabel text = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar(0, 100);
    private final JLabel detail = new JLabel();

    public StatusBar() {
        super(new BorderLayout(8, 0));
        progress.setStringPainted(true);
        // The bar stays hidden until setProgress gets a value of 0 or more.
        progress.setVisible(false);
        JPanel right = new JPanel(new BorderLayout(8, 0));
        right.add(detail, BorderLayout.WEST);
        right.add(progress, BorderLayout.EAST);
        add(text, BorderLayout.CENTER);
        add(right, BorderLayout.EAST);
    }

    public void setText(final String s) {
        SwingUtilities.invokeLater(() -> text.setText(s));
    }

    public void setIcon(final Icon icon) {
        SwingUtilities.invokeLater(() -> text.setIcon(icon));
    }

    /** A percentage; -1 clears the bar. */
    public void setProgress(final int percent) {
        SwingUtilities.invokeLater(() -> {
            // A negative value hides the bar and sets it to 0; 42 shows the bar at 42 with its
            // string painted.
            progress.setVisible(percent >= 0);
            progress.setValue(Math.max(percent, 0));
        });
    }

    public void setDetail(final String s) {
        SwingUtilities.invokeLater(() -> detail.setText(s));
    }
}
