import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class UrlCodec {
    /** The bytes of s in charset, one char a byte. */
    public static String convert(String s, String charset) throws UnsupportedEncodingException {
        return new String(s.getBytes(charset), StandardCharsets.ISO_8859_1);
    }
}
