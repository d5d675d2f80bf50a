/*
 * Holds one request's method, path, headers and optional body for the client that made it, and
 * frames body data in HTTP chunked transfer coding, where each chunk is a hex size line, the
 * bytes, then CR LF.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** One request: method, escaped path, headers and an optional body. */
public class HttpRequest {
    private final HttpClient client;
    private final String method;
    private final String path;
    private final HttpClient.Headers headers = new HttpClient.Headers();
    private byte[] body = null;

    HttpRequest(HttpClient client, String method, String path) {
        this.client = client;
        this.method = method;
        this.path = path;
    }

    public HttpClient getClient() { return client; }
    public String getMethod() { return method; }
    public String getPath() { return path; }
    public HttpClient.Headers getHeaders() { return headers; }
    public void setHeader(String name, String value) { headers.set(name, value); }
    public byte[] getBody() { return body; }
    /** null sends the head only. */
    public void setBody(byte[] body) { this.body = body; }

    /**
     * Reads only this request's own headers; a missing Transfer-Encoding gives false, because
     * equalsIgnoreCase(null) is false.
     */
    public boolean isChunked() {
        return "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"));
    }

    /** Writes len bytes as one chunk; len 0 writes the last chunk. */
    public void writeChunk(OutputStream out, byte[] buf, int off, int len) throws IOException {
        // The size is lowercase hex with no padding; len 300 writes "12c\r\n", one byte per char
        // under ISO-8859-1.
        out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (len > 0) out.write(buf, off, len);
        // Every chunk, the last included, ends in CR LF, so len 0 writes "0\r\n\r\n", which closes
        // the body with an empty trailer.
        out.write(new byte[]{'\r', '\n'});
    }
}
