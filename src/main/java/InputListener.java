/** Hands the typed value, or null for cancel, to the thread waiting on ret. */
public class InputListener extends ChoiceListener {
    private final Choice cancel;
    private final InputDialog dialog;

    public InputListener(Task task, String[] ret, Choice cancel, InputDialog dialog) {
        super(task, ret);
        this.cancel = cancel;
        this.dialog = dialog;
    }

    protected String answer(Choice choice) {
        return choice == cancel ? null : dialog.getValue();
    }
}
