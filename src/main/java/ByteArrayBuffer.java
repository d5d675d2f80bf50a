/** A growable byte array. */
public class ByteArrayBuffer {
    private byte[] bytes;
    private int length = 0;

    public ByteArrayBuffer(int capacity) {
        // Any capacity below 16, including zero or a negative one, is raised to 16, so doubling
        // always gives real growth.
        this.bytes = new byte[Math.max(capacity, 16)];
    }

    public void append(byte[] b) {
        append(b, 0, b.length);
    }

    public void append(byte[] b, int off, int len) {
        if (length + len > bytes.length) {
            // The buffer doubles, or takes the exact need when one append is larger: 16 bytes held
            // in 16, plus 40 more, gives max(32, 56) = 56.
            byte[] grown = new byte[Math.max(bytes.length * 2, length + len)];
            System.arraycopy(bytes, 0, grown, 0, length);
            bytes = grown;
        }
        System.arraycopy(b, off, bytes, length, len);
        length += len;
    }

    public void append(byte b) {
        append(new byte[]{b}, 0, 1);
    }

    public int length() {
        return length;
    }

    public void copyTo(byte[] dest, int off) {
        System.arraycopy(bytes, 0, dest, off, length);
    }
}
