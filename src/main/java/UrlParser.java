import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Splits an absolute URL or a path into scheme, host and path. When escaped, the path's percent
 * escapes are decoded as UTF-8, and a malformed escape is an IOException.
 */
public class UrlParser {
    private String scheme = null;
    private String host = null;
    private String path;

    public UrlParser(String url, boolean escaped) throws IOException {
        String rest = url;
        int colon = url.indexOf("://");
        // Requiring colon > 0 treats "://x", which has an empty scheme, as a path.
        if (colon > 0) {
            scheme = url.substring(0, colon);
            rest = url.substring(colon + 3);
            int slash = rest.indexOf('/');
            String authority = slash < 0 ? rest : rest.substring(0, slash);
            // With no slash after the authority the path is "".
            rest = slash < 0 ? "" : rest.substring(slash);
            // With no '@', lastIndexOf gives -1, so the substring starts at 0.
            authority = authority.substring(authority.lastIndexOf('@') + 1);
            int port = authority.lastIndexOf(':');
            host = port < 0 ? authority : authority.substring(0, port);
        }
        int end = rest.indexOf('?');
        if (end >= 0) rest = rest.substring(0, end);
        path = escaped ? decode(rest) : rest;
    }

    private static String decode(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                // A '%' needs two hex digits after it; "%4" at the end, or "%G1", throws.
                int hi = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = hi < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (lo < 0) throw new IOException("Malformed URL: " + s);
                // Escapes become raw bytes: "%C3%A9" gives C3 A9, which decodes to "é".
                bytes.write(hi * 16 + lo);
                i += 2;
            } else {
                // Plain chars are written as UTF-8 so that they mix with the escaped bytes in one
                // byte sequence.
                bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            // A fresh decoder reports malformed input rather than replacing it, so a lone "%FF"
            // throws.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("Malformed URL: " + s, e);
        }
    }

    public String getScheme() { return scheme; }
    public String getHost() { return host; }
    public String getPath() { return path; }
}
