import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLSocketFactory;

/** Opens the socket of an HTTP connection: plain, or SSL. */
public class Connector {
    private final boolean ssl;

    public Connector(boolean ssl) {
        this.ssl = ssl;
    }

    public Socket connect(String host, int port) throws IOException {
        return ssl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
    }
}
