/*
 * Reads one answer off the connection. readStatus parses the status line and readHeaders the head;
 * both must run first, because hasBody needs the status code. getInputStream then wraps the bytes
 * that follow, from the constructor's stream, in a Body that stops at Content-Length or at the
 * last chunk, and builds it once per readHeaders. finish drains the rest and hands the answer back
 * to the client with exchangeDone, or closes the client when draining fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * The answer to one request. getInputStream gives the body, de-chunked, bounded by
 * Content-Length and gunzipped, the same stream on every call.
 */
public class HttpResponse {
    private final HttpRequest request;
    private final InputStream in;
    private String statusLine = null;
    private int statusCode = 0;
    private String reason = "";
    private HttpClient.Headers headers = new HttpClient.Headers();
    private InputStream body = null;

    HttpResponse(HttpRequest request, InputStream in) {
        this.request = request;
        this.in = in;
    }

    public HttpRequest getRequest() { return request; }
    public int getStatusCode() { return statusCode; }
    public String getStatusLine() { return statusLine; }
    public String getReason() { return reason; }
    public HttpClient.Headers getHeaders() { return headers; }

    public void readStatus(InputStream in, HttpClient options, ProgressMonitor m) throws IOException {
        statusLine = readLine(in);
        if (statusLine == null) throw new HttpException("The server closed the connection.");
        // A limit of 3 keeps the spaces in the reason: "HTTP/1.1 404 Not Found" gives "HTTP/1.1",
        // "404" and "Not Found".
        String[] parts = statusLine.split(" ", 3);
        try {
            // Throwing here sends a wrong protocol into the same catch as a missing or non-numeric
            // code, so each case becomes one HttpException.
            if (!parts[0].startsWith("HTTP/")) throw new NumberFormatException();
            statusCode = Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            throw new HttpException("Bad status line: " + statusLine);
        }
        reason = parts.length > 2 ? parts[2] : "";
    }

    /** Reads the headers, and notes in options when the server closes after this answer. */
    public void readHeaders(InputStream in, HttpClient options, ProgressMonitor m) throws IOException {
        // Fresh headers and a cleared body make getInputStream build its stream from this head
        // only.
        headers = new HttpClient.Headers();
        body = null;
        // Stops at the empty line that ends the head, or at the end of the stream.
        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');
            // Lines with no colon, or a colon first, are skipped.
            if (colon > 0) headers.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        // The connection cannot be reused when the server says close, or when only closing the
        // connection can mark where a body with no length and no chunking ends.
        if ("close".equalsIgnoreCase(headers.get("Connection"))
                || (hasBody() && !isChunked() && headers.get("Content-Length") == null)) {
            options.closeAfter = true;
        }
    }

    private boolean hasBody() {
        // Answers below 200, 204, 304 and any answer to HEAD carry no body.
        return statusCode >= 200 && statusCode != 204 && statusCode != 304 && !request.getMethod().equals("HEAD");
    }

    private boolean isChunked() {
        return "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"));
    }

    public InputStream getInputStream() throws IOException {
        if (body == null) {
            String length = headers.get("Content-Length");
            if (!hasBody() || "0".equals(length)) {
                body = new ByteArrayInputStream(new byte[0]);
            } else {
                // With no length and no chunking, Long.MAX_VALUE reads until the stream ends; a
                // chunked body ignores the length.
                body = new Body(in, isChunked(), length == null ? Long.MAX_VALUE : Long.parseLong(length));
                if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) body = new GZIPInputStream(body);
            }
        }
        return body;
    }

    /** The whole body as text; the exchange is then finished. */
    public String readBody() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        getInputStream().transferTo(bytes);
        finish();
        // ISO-8859-1 maps each byte to one char, so this decoding never fails, and text in other
        // charsets comes out one char per byte.
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads and drops what is left of the body, so the connection can carry the next request.
     * When that fails the connection is closed.
     */
    public void finish() {
        try {
            // Draining leaves the stream at the next answer's status line.
            getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            request.getClient().exchangeDone(this);
        } catch (IOException e) {
            request.getClient().close();
        }
    }

    /** A line of the head, without its CR LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                if (line.size() == 0) return null;
                break;
            }
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The body on the connection: left bytes, or chunk after chunk when chunked. */
    private static class Body extends InputStream {
        private final InputStream in;
        private final boolean chunked;
        /**
         * The bytes remaining in the current chunk, or in the whole body when not chunked.
         */
        private long left;
        /**
         * Each chunk after the first is preceded by the CR LF that ended the previous chunk's
         * data, which the read skips.
         */
        private boolean firstChunk = true;
        private boolean done = false;

        Body(InputStream in, boolean chunked, long length) {
            this.in = in;
            this.chunked = chunked;
            // A chunked body starts with nothing left, so the first read fetches a size line.
            this.left = chunked ? 0 : length;
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking keeps byte 0xFF at 255 rather than -1.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (done) return -1;
            if (left == 0 && chunked) {
                if (!firstChunk) readLine(in);
                firstChunk = false;
                String size = readLine(in);
                if (size == null) throw new HttpException("Chunked body cut short.");
                int ext = size.indexOf(';');
                // Chunk extensions after ';' are dropped; "1a;x=y" gives 26.
                left = Long.parseLong((ext < 0 ? size : size.substring(0, ext)).trim(), 16);
                if (left == 0) {
                    // the trailer ends with an empty line
                    for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                    }
                }
            }
            // Once done, reads return -1 without touching the connection again.
            if (left == 0) {
                done = true;
                return -1;
            }
            // Capping at left means a read never takes bytes of the next answer; the min fits in
            // an int because len is one.
            int n = in.read(b, off, (int) Math.min(len, left));
            // A stream that ends early ends the body without an error.
            if (n < 0) {
                done = true;
                return -1;
            }
            left -= n;
            return n;
        }

        /** The connection stays open. */
        public void close() {
        }
    }
}
