import java.io.ByteArrayOutputStream;

/** Collects written bytes in memory. */
public class ByteCapture extends ByteArrayOutputStream {
}
