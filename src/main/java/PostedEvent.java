/** A task event waiting for the event thread. */
public class PostedEvent implements Runnable {
    private final AbstractTask task;
    private final int id;
    private final Object arg1;
    private final Object arg2;

    public PostedEvent(AbstractTask task, int id, Object arg1, Object arg2) {
        this.task = task;
        this.id = id;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Passes the stored id and both arguments unchanged to the task, on whichever thread calls
     * run.
     */
    public void run() {
        task.handleEvent(id, arg1, arg2);
    }
}
