import java.util.Vector;

/** A growable list of items. */
public class FileList extends Vector {
    public FileList() { super(); }
    public FileList(int capacity) { super(capacity); }
}
