/**
 * How FileCopier copies and syncs. mode 0 and 1 skip source folders with no entries in a sync.
 */
public class CopyOptions {
    private final int mode;
    private final boolean move;
    private final boolean deleteOrphans;
    /**
     * The two confirmation flags are the only fields that can change; their setters alter them
     * while the same options object is in use, and every holder of that object sees the change.
     */
    private boolean confirmOverwrite;
    private boolean confirmDelete;

    public CopyOptions(int mode, boolean move, boolean deleteOrphans, boolean confirmOverwrite, boolean confirmDelete) {
        this.mode = mode;
        this.move = move;
        this.deleteOrphans = deleteOrphans;
        this.confirmOverwrite = confirmOverwrite;
        this.confirmDelete = confirmDelete;
    }

    public int getMode() { return mode; }
    public boolean isMove() { return move; }
    /**
     * Each getter returns its constructor argument, or the last value a setter gave.
     */
    public boolean deleteOrphans() { return deleteOrphans; }
    public boolean confirmOverwrite() { return confirmOverwrite; }
    public boolean confirmDelete() { return confirmDelete; }
    public void setConfirmOverwrite(boolean b) { this.confirmOverwrite = b; }
    public void setConfirmDelete(boolean b) { this.confirmDelete = b; }
}
