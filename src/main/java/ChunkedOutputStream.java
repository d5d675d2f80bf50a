import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The buffered output of a connection. With direct write on, each write goes through to the
 * socket at once, after what the buffer holds.
 */
public class ChunkedOutputStream extends BufferedOutputStream {
    private boolean directWrite = false;

    public ChunkedOutputStream(OutputStream out) {
        super(out, 8192);
    }

    public void setDirectWrite(boolean b) {
        this.directWrite = b;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        if (directWrite) flush();
    }
}
