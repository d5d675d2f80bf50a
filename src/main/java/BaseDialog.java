import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A question shown inside the main window: a subject, a text and a button for each choice. A
 * click hands the choice to the listener.
 */
public class BaseDialog extends JPanel {
    private final MainWindow window;
    private final JLabel subject = new JLabel();
    private final JTextArea text = new JTextArea();
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton close = new JButton("x");
    /** The text, and below it whatever field a subclass adds. */
    protected final JPanel body = new JPanel(new BorderLayout(4, 4));
    private ChoiceListener listener = null;

    public BaseDialog(MainWindow window) {
        super(new BorderLayout(4, 4));
        this.window = window;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        subject.setFont(subject.getFont().deriveFont(Font.BOLD));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setOpaque(false);
        close.addActionListener(e -> this.window.closeDialog());
        JPanel top = new JPanel(new BorderLayout());
        top.add(subject, BorderLayout.CENTER);
        top.add(close, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        body.add(text, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Whether the dialog can be closed without an answer. */
    public void setClosable(boolean b) { close.setVisible(b); }
    public void setSubject(String s) { subject.setText(s); }
    public void setText(String s) { text.setText(s); }
    public void setListener(ChoiceListener listener) { this.listener = listener; }

    public void addChoice(final Choice choice) {
        JButton button = new JButton(choice.getText(), choice.getIcon());
        button.addActionListener(e -> listener.choiceMade(choice));
        buttons.add(button);
    }
}
