/** Sorts listed entries: 0 and 2 are kept, anything else is dropped. */
public interface FileFilter {
    int classify(FileItem file);
}
