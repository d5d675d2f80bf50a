public abstract class AbstractTask extends Task {
    private static final Logger log = Logger.getLogger(AbstractTask.class);
    
    /** 作業がクローズされたかどうか */
    private boolean closed = false;
    
    private boolean enabled = true;
    
    private MainWindow context;
    
    public AbstractTask(MainWindow context) {
        super(context);
        this.context = context;
    }
    
    /** タスク実行 */
    public abstract void execute() throws CopyException;
    
    /*-- Event methods --*/
    public void handleEvent(int eventId, Object arg1,
            Object arg2) {
    }
    
    /**
     * Posts the event with both arguments null.
     */
    public final void postEvent(int eventId) {
        this.postEvent(eventId, null, null);
    }
    
    /** Handles the event at once on the event thread, otherwise queues it there. */
    public final void postEvent(int eventId, Object arg1,
            Object arg2) {
        // Off the event thread this returns before handleEvent runs; on it, handleEvent runs
        // before this returns.
        if ( !EventQueue.getInstance().isDispatchThread()) {
            EventQueue.getInstance().post(new PostedEvent(this, eventId, arg1, arg2));
        } else {
            this.handleEvent(eventId, arg1, arg2);
        }
    }
    
    /** 破棄時に呼ばれるリソース開放用メソッド [override].
        メモリ/リソースは実装クラスにて破棄 */
    public void dispose() {
    	// Repeated calls return here, so the message is reported and super.dispose() runs only
    	// once.
    	if (this.disposed) return;
    	
        final String s = Messages.getInstance().getString(206);
        report(s);
        if (log.isDebugEnabled()) log.debug(s);
        // The flag is set before super.dispose(), so setProgress and setMessage already ignore
        // anything called from there.
        this.disposed = true;
        super.dispose();
    }
    
    public boolean isDisposed() {
        return this.disposed;
    }
    
    public boolean canCancel() {
        return true;
    }
    
    /** The Page associated with this task. */
    private Page page = null; 
 
    public Page getPage() { return this.page; }
    public void setPage(Page page) { this.page = page; }

    /** The String which describes this task to the user. */
    public String getDescription() { return null; }

    /** The title of this task. */
    public String getTitle() { return null; }        
    
    private boolean selected = false; 
	public boolean isSelected() { return this.selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	
    /** Whether the task can be closed. */
    public boolean isCloseable() { return true; }
    
    public HelpPanel getHelpPanel() { return null; }
    /**
     *  Disposes the task, then closes it once: the file systems returned by
     *  getFileSystems() are closed and released.
     */
    public void shutdown() {
        // dispose() runs on every call. The closed flag below guards only the closing step, so a
        // second shutdown closes nothing again.
        this.dispose();
        
        if ( this.closed) return;
        
        final String s = Messages.getInstance().getString(212);
        report(s);
        if ( log.isDebugEnabled()) log.debug(s);
        this.closed = true;
        
        // post shutdown.
        
        FileSystem[] fileSystems = this.getFileSystems();
        // A null array and null entries are skipped. Each file system is closed before it is
        // released.
        if (fileSystems != null) {
        for ( int i = 0; i < fileSystems.length; i++) {
            if ( fileSystems[i] == null) continue;
            fileSystems[i].disconnect();
            fileSystems[i].release();
            }
        }
    }
    
    /** Cleans up after execution. */
    public abstract void cleanup();

    /** 作業中に使用している実装インスタンスの参照を返す。*/
    public abstract FileSystem[] getFileSystems();
    
    
    /**
     * Shows a choice dialog and blocks until the listener supplies the answer.
     * Returns the answer set by the listener.
     */
    public String askChoice( 
            final String subject, 
            final String text, 
            final String[] choices, 
            final int defaultChoice) 
    {
        this.context.showStatus(null, "Input required.", true);
        
        final ChoiceDialog dialog = new ChoiceDialog(this.getContext());
        dialog.setClosable(false);
        // This placeholder stays in ret[0] until the listener stores an answer.
        final String[] ret = { "<err>" };
        final String unanswered = ret[0];
        dialog.setSubject(subject);
        dialog.setText(text);

        // Only the choice at defaultChoice gets the default icon and flag. An index outside the
        // array marks none.
        for (int i = 0; i < choices.length; i++) {
            if (i == defaultChoice) {
                Choice c = new Choice(choices[i], 
                    this.getContext().getDefaultIcon());
                c.setDefault(true);
                dialog.addChoice(c);
            } else {    
                dialog.addChoice(new Choice(choices[i]));
            }
        }
         
        dialog.setListener(new ChoiceListener(this, ret));
        // The dialog is shown while this thread holds ret's monitor, so the listener cannot notify
        // before wait() releases it, and the answer is not missed. Neither a spurious wake-up nor
        // an interrupt ends the wait; the interrupt is set again once the answer is in.
        boolean interrupted = false;
        synchronized ( ret) {
            this.context.showDialog(dialog);
            while (ret[0] == unanswered) {
                try { ret.wait(); } catch (InterruptedException e) { interrupted = true; }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();

        this.context.closeDialog();
        return ret[0];
    }
    
    /**
     * Ask user an input string.
     * @return the value set by the listener.
     */
    public String askInput( 
            final String header, 
            final String subject, 
            final boolean saveenv, 
            final String defaultValue) 
    {
        final String[] ret = { "<err>" };
        final String unanswered = ret[0];
        final InputDialog inputDialog = new InputDialog(this.getContext(), header, subject, saveenv);
        
        inputDialog.setClosable(false);
        
        // Cancel is the default choice. OK is added before it, so the dialog lists OK first.
        final Choice cancel = new Choice(Messages.getInstance().getString(27), getContext().getCancelIcon());
        cancel.setDefault(true);
        final Choice ok     = new Choice(Messages.getInstance().getString(30), getContext().getOkIcon());
        
        // A null default leaves the dialog's own initial value as it is.
        if (defaultValue != null) inputDialog.setValue(defaultValue);
        inputDialog.addChoice(ok);
        inputDialog.addChoice(cancel);
        inputDialog.setListener(new InputListener(this, ret, cancel, inputDialog));

        // This is the same handshake as askChoice: showing the dialog inside the lock keeps the
        // listener's notify from arriving before wait(), and only an answer ends the wait.
        boolean interrupted = false;
        synchronized (ret) {
            this.context.showDialog(inputDialog);
            while (ret[0] == unanswered) {
                try {
                    ret.wait(); // via listener.
                } catch (InterruptedException e) { interrupted = true; }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();

        this.context.closeDialog();
        return ret[0];
    }
    
    public void setProgress(int percent) {
        // Updates after dispose are dropped.
        if ( this.disposed) return;
        Console.getInstance().getStatusBar().setProgress(percent);
    }
    
    public void setMessage(String s) {
        if ( this.disposed) return;
        // A null message clears the status text.
        Console.getInstance().getStatusBar().setText((s == null) ? "" : s);
    }
    
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    public void setEnabled(boolean b) {
        this.enabled = b;
    }
    
    public MainWindow getContext() {
        return this.context;
    }
}
