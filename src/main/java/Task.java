/**
 * The base of the window's tasks: a task is the monitor of the work it runs, and reports to the
 * window's console.
 */
public abstract class Task implements ProgressMonitor {
    protected boolean disposed = false;

    public Task(MainWindow window) {
    }

    /** A line in the window's console. */
    public void report(String s) {
        Console.getInstance().report(s);
    }

    /** Ends the task: it is cancelled from now on, and its progress is cleared. */
    public void dispose() {
        this.disposed = true;
        Console.getInstance().getStatusBar().setProgress(-1);
    }

    public void setDetail(String s) {
        if (!disposed) Console.getInstance().getStatusBar().setDetail(s);
    }

    public void checkCancelled() throws CopyException {
        if (disposed) throw new CopyException(Messages.getInstance().getString(230));
    }

    public void checkPaused() {
        AppContext.transferControl.checkPaused();
    }
}
