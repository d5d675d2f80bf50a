import java.io.IOException;
import java.io.InputStream;

/**
 * A store of files reached through one connection, as FileCopier uses it. The subclass does the
 * transfers; this class holds the settings, the state flags and the path rules.
 */
public abstract class FileSystem {
    private final AttributeKeys attributes;
    private boolean connected = false;
    private boolean resumeSupported = false;
    private boolean downloadResumeSupported = false;

    public FileSystem(AttributeKeys attributes) {
        this.attributes = attributes;
    }

    public AttributeKeys getAttributes() { return attributes; }
    public boolean isConnected() { return connected; }
    public void setConnected(boolean b) { this.connected = b; }
    /** Whether an upload can continue after the bytes already stored. */
    public boolean isResumeSupported() { return resumeSupported; }
    public void setResumeSupported(boolean b) { this.resumeSupported = b; }
    /** Whether a download can start at an offset. */
    public boolean isDownloadResumeSupported() { return downloadResumeSupported; }
    public void setDownloadResumeSupported(boolean b) { this.downloadResumeSupported = b; }

    /** Opens plain sockets, or SSL sockets when USE_SSL is "1". */
    public Connector getConnector() {
        return new Connector("1".equals(attributes.get(AttributeKeys.USE_SSL)));
    }

    /**
     * With dir null, name is an absolute path split at its last '/': "/a/b/" gives parent "/a/"
     * and name "b/", and "/" gives name "/" with parent "". Otherwise the item is the child name
     * of dir, and ".." is dir's parent; the root has none. The item is a file until its
     * attributes say otherwise.
     */
    public FileItem createItem(FileItem dir, String name) throws CopyException {
        if (dir == null) {
            if (name.equals("/")) return new FileItem(this, "/", "", 1);
            int slash = name.lastIndexOf('/', name.endsWith("/") ? name.length() - 2 : name.length() - 1);
            return new FileItem(this, name.substring(slash + 1), name.substring(0, slash + 1), 1);
        }
        if (name.equals("..")) {
            if (dir.getParentPath().length() == 0) {
                throw new CopyException(Messages.getInstance().getString(192), "The root has no parent folder.");
            }
            return createItem(null, dir.getParentPath());
        }
        String parent = dir.getPath();
        return new FileItem(this, name, parent.endsWith("/") ? parent : parent + "/", 1);
    }

    /** A name ending in '/', or the root, makes the item a directory. */
    public void prepareItem(FileItem item) {
        if (item.getName().endsWith("/")) item.setType(0);
    }

    /** A stream over openRead and read; its close() ends the read with finishRead. */
    public InputStream openInputStream(final FileItem item, final ProgressMonitor m) throws CopyException {
        openRead(item, 0L, m);
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                byte[] buf = off == 0 ? b : new byte[len];
                try {
                    int n = FileSystem.this.read(buf, len, m);
                    if (n > 0 && buf != b) System.arraycopy(buf, 0, b, off, n);
                    return n;
                } catch (CopyException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            public void close() throws IOException {
                try {
                    finishRead(m);
                } catch (CopyException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }

    /** Deletes the item, then tells the listener when one is given. */
    public void delete(FileItem item, CopyListener listener, ProgressMonitor m) throws CopyException {
        delete(item, m);
        if (listener != null) listener.fileProcessed(item);
    }

    /**
     * The stored password. When a user is set and none is stored, the user is asked through m,
     * when there is one.
     */
    public static String getPassword(AttributeKeys attrs, ProgressMonitor m) {
        String password = attrs.get(AttributeKeys.PASSWORD);
        if (password == null && attrs.get(AttributeKeys.USER) != null && m != null) {
            password = m.askInput("Password",
                    "Password of " + attrs.get(AttributeKeys.USER) + " at " + attrs.get(AttributeKeys.HOST),
                    false, "");
        }
        return password;
    }

    public static void storePassword(AttributeKeys attrs, String password) {
        if (password != null) attrs.put(AttributeKeys.PASSWORD, password);
    }

    public abstract FileItem connect(ProgressMonitor m) throws CopyException;
    public abstract void disconnect();
    /** Ends the session with the server. */
    public abstract void logout();
    /** Drops what the connection holds, so the next connect starts afresh. */
    public abstract void release();
    public abstract FileItem[] list(FileItem dir, boolean includeHidden, ProgressMonitor m) throws CopyException;
    public abstract void loadAttributes(FileItem item, ProgressMonitor m) throws CopyException;
    public abstract boolean loadAttributesIfExists(FileItem item, ProgressMonitor m) throws CopyException;
    public abstract FileItem createDirectory(FileItem parent, String name, ProgressMonitor m) throws CopyException;
    public abstract void delete(FileItem item, ProgressMonitor m) throws CopyException;
    public abstract boolean supportsInternalCopy();
    public abstract void copy(FileItem source, FileItem targetDir, ProgressMonitor m) throws CopyException;
    public abstract boolean knowsExactSize();
    public abstract boolean supportsTimestamps();
    public abstract void openRead(FileItem file, long offset, ProgressMonitor m) throws CopyException;
    public abstract int read(byte[] buf, int len, ProgressMonitor m) throws CopyException;
    /** The length the open read announced, or -1. */
    public abstract long getContentLength();
    public abstract void finishRead(ProgressMonitor m) throws CopyException;
    public abstract void closeRead(ProgressMonitor m);
    public abstract void openWrite(FileItem file, boolean append, boolean resume, ProgressMonitor m, long size, boolean exactSize) throws CopyException;
    public abstract void write(byte[] buf, int len, ProgressMonitor m) throws CopyException;
    public abstract void finishWrite(ProgressMonitor m) throws CopyException;
    public abstract void closeWrite(ProgressMonitor m);
}
