import javax.swing.JPanel;

/** The help a task shows in the window. */
public class HelpPanel extends JPanel {
}
