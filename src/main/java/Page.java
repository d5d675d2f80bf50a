import javax.swing.JPanel;

/** The page a task shows in the window. */
public class Page extends JPanel {
}
