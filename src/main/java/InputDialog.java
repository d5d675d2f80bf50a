import java.awt.BorderLayout;
import javax.swing.JTextField;

/** A dialog with a text field, whose value is read back when a choice is clicked. */
public class InputDialog extends BaseDialog {
    private final JTextField field = new JTextField(30);

    public InputDialog(MainWindow window, String header, String subject, boolean saveenv) {
        super(window);
        setSubject(header);
        setText(subject);
        body.add(field, BorderLayout.CENTER);
    }

    public void setValue(String value) { field.setText(value); }
    public String getValue() { return field.getText(); }
}
