import java.io.File;

/** Names where one connection keeps its state between runs. */
public class ConnectionParams {
    private final File timestampFile;

    public ConnectionParams(File timestampFile) {
        this.timestampFile = timestampFile;
    }

    public File getTimestampFile() {
        return timestampFile;
    }
}
