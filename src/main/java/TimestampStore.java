import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The last-modified time of each file a sync has copied, by path, kept in a properties file per
 * connection, so the next sync copies only what changed.
 */
public class TimestampStore {
    private final File file;
    private final Properties times = new Properties();
    private boolean changed = false;

    public TimestampStore(ConnectionParams params) throws CopyException {
        this.file = params.getTimestampFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                times.load(in);
            } catch (IOException e) {
                throw new CopyException(Messages.getInstance().getString(192), file.toString(), e);
            }
        }
    }

    /** -1 when the item has no entry. */
    public long getTimestamp(FileItem item) {
        return Long.parseLong(times.getProperty(item.getPath(), "-1"));
    }

    public void setTimestamp(FileItem item, long t) {
        times.setProperty(item.getPath(), String.valueOf(t));
        changed = true;
    }

    /** Writes the file when something changed, or always when force is set. */
    public void save(boolean force) throws IOException {
        if (!force && !changed) return;
        try (OutputStream out = new FileOutputStream(file)) {
            times.store(out, null);
        }
        changed = false;
    }
}
