/**
 * A file or folder on a file system: its path is parentPath + name, and a folder's name ends
 * with '/' when the server listed it so. Type 0 is a directory, 1 a file, 2 a link, 3 virtual.
 */
public class FileItem {
    private final FileSystem fs;
    private String name;
    /**
     * FileSystem.createItem stores parentPath ending in '/', or empty for the root, so getPath
     * joins by plain concatenation: "/a/" + "b/" gives "/a/b/".
     */
    private String parentPath;
    private int type;
    private long size = 0;
    private long lastModified = 0;
    private boolean readable = true;
    private boolean writable = true;
    /**
     * Until attributes are loaded, permissions stays 0 and readable and writable stay true.
     */
    private int permissions = 0;
    private FileItem linkTarget = null;
    /**
     * Set through setAttributesLoaded and read through isInitialized; it stays false until a
     * caller marks the attributes loaded.
     */
    private boolean initialized = false;

    public FileItem(FileSystem fs, String name, String parentPath, int type) {
        this.fs = fs;
        this.name = name;
        this.parentPath = parentPath;
        this.type = type;
    }

    public FileSystem getFileSystem() { return fs; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }
    public String getPath() { return parentPath + name; }
    /**
     * The path is also the string form, so a report such as "Sent " + file prints the full path.
     */
    public String toString() { return getPath(); }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    /**
     * The type is whatever the constructor got; FileSystem.createItem passes 1, and prepareItem
     * turns a name ending in '/' into 0.
     */
    public boolean isDirectory() { return type == 0; }
    public boolean isFile() { return type == 1; }
    public boolean isLink() { return type == 2; }
    public boolean isVirtual() { return type == 3; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getLastModified() { return lastModified; }
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }
    public boolean isReadable() { return readable; }
    public void setReadable(boolean b) { this.readable = b; }
    public boolean isWritable() { return writable; }
    public void setWritable(boolean b) { this.writable = b; }
    public int getPermissions() { return permissions; }
    public void setPermissions(int permissions) { this.permissions = permissions; }
    public FileItem getLinkTarget() { return linkTarget; }
    public void setLinkTarget(FileItem linkTarget) { this.linkTarget = linkTarget; }
    public boolean isInitialized() { return initialized; }
    public void setAttributesLoaded(boolean b) { this.initialized = b; }

    /** The same file system instance and the same path. */
    public boolean isSameAs(FileItem other) {
        // The file systems compare by identity, not equals, so items of two connections to one
        // server never match; paths compare as exact strings, so "/a" and "/a/" differ.
        return other != null && fs == other.fs && getPath().equals(other.getPath());
    }

    public FileItem duplicate() {
        FileItem copy = new FileItem(fs, name, parentPath, type);
        copy.size = size;
        copy.lastModified = lastModified;
        copy.readable = readable;
        copy.writable = writable;
        copy.permissions = permissions;
        // linkTarget is shared, not duplicated, so the copy and the original point at the same
        // target object.
        copy.linkTarget = linkTarget;
        copy.initialized = initialized;
        return copy;
    }
}
