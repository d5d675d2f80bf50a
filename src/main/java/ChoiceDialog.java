/** A dialog answered by one of its choices. */
public class ChoiceDialog extends BaseDialog {
    public ChoiceDialog(MainWindow window) {
        super(window);
    }
}
