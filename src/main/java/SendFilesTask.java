/**
 * Sends a fixed array of file items through the context's file sender and passes itself along as
 * the task. execute throws CopyException instead of sending when the session is not authorized,
 * the array is null or empty, or any item is virtual. There are no file systems to close at
 * shutdown and nothing to clean up.
 */
public class SendFilesTask extends AbstractTask {
	private FileItem[] files;
	
    public SendFilesTask(MainWindow context, FileItem[] files) {
    	super(context);
    	this.files = files;
    	super.setSelected(true);
    }
	
	public void execute() throws CopyException {
		
		if (!AppContext.session.isAuthorized()) {
    		throw new CopyException(Messages.getInstance().getString(75));
    	}
	    
    	if (this.files == null || this.files.length == 0) {
    		throw new CopyException(Messages.getInstance().getString(192), "Null input!");
    	}
    	
    	for (int i = 0; i < this.files.length; i++) {
    	if ( this.files[i].isVirtual()) {
            throw new CopyException(Messages.getInstance().getString(192), "Can only send directory file type.");
        }
    	}
    	
        report(Messages.getInstance().getString(205));
    	
        super.getContext().getFileSender().send(this.files, this);
	}
	
	public void cleanup() {
		
	}
	
	public FileSystem[] getFileSystems() {
		return null;
	}
}
