/** Hands a clicked choice's text to the thread waiting on ret. */
public class ChoiceListener {
    private final String[] ret;

    public ChoiceListener(Task task, String[] ret) {
        this.ret = ret;
    }

    /** Runs on the event thread when a choice is clicked. */
    public void choiceMade(Choice choice) {
        synchronized (ret) {
            ret[0] = answer(choice);
            ret.notifyAll();
        }
    }

    protected String answer(Choice choice) {
        return choice.getText();
    }
}
