/** Sends files and folder trees into one target folder. */
public class FileSender {
    private final FileItem targetFolder;
    private final CopyOptions options;

    public FileSender(FileItem targetFolder, CopyOptions options) {
        this.targetFolder = targetFolder;
        this.options = options;
    }

    /** Copies each item into the target folder, with task as the monitor, reporting each file sent. */
    public void send(FileItem[] files, final Task task) throws CopyException {
        CopyListener reporter = new CopyListener() {
            public void fileProcessed(FileItem file) {
                task.report("Sent " + file);
            }
        };
        FileCopier copier = new FileCopier();
        for (int i = 0; i < files.length; i++) {
            copier.copy(files[i], targetFolder, options, true, null, reporter, task);
            // a copy within one store runs on the server, which names no single file
            if (files[i].getFileSystem() == targetFolder.getFileSystem()) {
                task.report("Sent " + files[i]);
            }
        }
    }
}
