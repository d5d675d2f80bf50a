/** Hears of each file a copy, sync or delete has processed. */
public interface CopyListener {
    void fileProcessed(FileItem file);
}
