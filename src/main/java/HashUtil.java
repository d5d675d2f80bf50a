import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HashUtil {
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** The UTF-8 bytes of s; null gives no bytes. */
    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** A 64-bit FNV-1a hash of the bytes from offset on. */
    public static long hashToLong(byte[] bytes, int offset) {
        long hash = 0xcbf29ce484222325L;
        for (int i = offset; i < bytes.length; i++) {
            hash ^= bytes[i] & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /** Reads the stream to its end, then closes it. */
    public static byte[] readFully(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
