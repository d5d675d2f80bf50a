import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.1 client over one kept-alive connection to one server. A request that finds an
 * unfinished exchange, or a connection the server has closed, starts a new connection. Once the
 * server has answered 401, Basic credentials go with every request.
 */
public class HttpClient {
    private final String host;
    private final int port;
    private final Connector connector;
    private String username = null;
    private String password = null;
    private boolean sendCredentials = false;
    private Connection connection = null;
    /** The exchange whose answer has not been read to its end. */
    private HttpResponse current = null;
    /** Set when the server ends the connection after the current answer. */
    boolean closeAfter = false;

    public HttpClient(String host, int port, Connector connector) {
        this.host = host;
        this.port = port;
        this.connector = connector;
    }

    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public String getPassword() { return password; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public Connection getConnection() { return connection; }
    /** What readStatus and readHeaders record the connection's state in. */
    public HttpClient getOptions() { return this; }

    public HttpRequest createRequest(String method, String path) {
        return new HttpRequest(this, method, path);
    }

    /** Sends the request with its body and reads the status and headers of the answer. */
    public HttpResponse execute(HttpRequest request, ProgressMonitor m) throws IOException {
        HttpResponse response = executeStreaming(request, false, m);
        if (request.getBody() != null) connection.getOutputStream().write(request.getBody());
        connection.getOutputStream().flush();
        do {
            response.readStatus(connection.getInputStream(), this, m);
            response.readHeaders(connection.getInputStream(), this, m);
        } while (response.getStatusCode() < 200);
        if (response.getStatusCode() == 401 && !sendCredentials && username != null) {
            // the caller repeats the request, which now carries the credentials
            sendCredentials = true;
            response.finish();
        }
        return response;
    }

    /**
     * Sends the request's head only, flushed when flush is set. The caller writes the body and
     * reads the answer with the response's readStatus and readHeaders.
     */
    public HttpResponse executeStreaming(HttpRequest request, boolean flush, ProgressMonitor m) throws IOException {
        if (connection != null && (current != null || connection.isClosedByServer())) {
            close();
        }
        if (connection == null) {
            connection = new Connection(connector.connect(host, port));
        }
        StringBuffer head = new StringBuffer();
        head.append(request.getMethod()).append(' ').append(request.getPath()).append(" HTTP/1.1\r\n");
        for (Iterator it = request.getHeaders().entrySet().iterator(); it.hasNext();) {
            Map.Entry header = (Map.Entry) it.next();
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (sendCredentials) {
            String pair = username + ":" + (password == null ? "" : password);
            head.append("Authorization: Basic ")
                .append(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        if (request.getBody() != null && request.getHeaders().get("Content-Length") == null) {
            head.append("Content-Length: ").append(request.getBody().length).append("\r\n");
        }
        head.append("\r\n");
        connection.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (flush) connection.getOutputStream().flush();
        current = new HttpResponse(request, connection.getInputStream());
        return current;
    }

    /** Ends the exchange of response, dropping any unread body. */
    public void complete(HttpResponse response) {
        response.finish();
    }

    /** Called by a response whose body has been read to its end. */
    void exchangeDone(HttpResponse response) {
        if (current == response) current = null;
        if (closeAfter) close();
    }

    public void close() {
        if (connection != null) {
            try {
                connection.socket.close();
            } catch (IOException ignore) {
            }
        }
        connection = null;
        current = null;
        closeAfter = false;
    }

    /** Percent-escapes every char of path but '/', letters, digits and the URL-safe marks. */
    public static String escapeUrl(String path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || "/-._~!$&'()*+,;=:@".indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
                  .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.toString();
    }

    /** One socket with its buffered streams. */
    public static class Connection {
        private final Socket socket;
        private final InputStream in;
        private final ChunkedOutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = new ChunkedOutputStream(socket.getOutputStream());
        }

        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }

        /** True when the idle connection has been closed, or holds bytes nobody asked for. */
        boolean isClosedByServer() {
            try {
                if (in.available() > 0) return true;
                socket.setSoTimeout(1);
                try {
                    // the end of the stream and a stray byte alike leave it unusable
                    in.read();
                    return true;
                } finally {
                    socket.setSoTimeout(0);
                }
            } catch (SocketTimeoutException alive) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }
    }

    /** Header names compare without regard to case. */
    public static class Headers extends TreeMap<String, String> {
        public Headers() {
            super(String.CASE_INSENSITIVE_ORDER);
        }

        public void set(String name, String value) {
            put(name, value);
        }
    }
}
