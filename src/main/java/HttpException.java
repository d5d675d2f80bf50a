import java.io.IOException;

/** An answer that does not follow HTTP. */
public class HttpException extends IOException {
    public HttpException(String msg) {
        super(msg);
    }
}
