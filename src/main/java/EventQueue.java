/** Runs posted task events on the window's event thread. */
public class EventQueue {
    private static final EventQueue INSTANCE = new EventQueue();

    public static EventQueue getInstance() {
        return INSTANCE;
    }

    public boolean isDispatchThread() {
        return java.awt.EventQueue.isDispatchThread();
    }

    public void post(PostedEvent event) {
        java.awt.EventQueue.invokeLater(event);
    }
}
