/**
 * A failed file operation. msg says what failed, detail names the item or the reason, and
 * retryable tells whether the same operation may succeed when tried again.
 */
public class CopyException extends Exception {
    private final String detail;
    private final boolean retryable;

    public CopyException(String msg) { this(msg, null, null, false); }
    public CopyException(String msg, String detail) { this(msg, detail, null, false); }
    public CopyException(String msg, String detail, boolean retryable) { this(msg, detail, null, retryable); }
    public CopyException(String msg, Throwable cause) { this(msg, null, cause, false); }
    public CopyException(String msg, String detail, Throwable cause) { this(msg, detail, cause, false); }
    public CopyException(String msg, Throwable cause, boolean retryable) { this(msg, null, cause, retryable); }

    public CopyException(String msg, String detail, Throwable cause, boolean retryable) {
        super(msg, cause);
        this.detail = detail;
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /** msg, then the detail, then the cause's message in brackets. */
    public String getMessage() {
        StringBuffer sb = new StringBuffer(String.valueOf(super.getMessage()));
        if (detail != null) sb.append(" ").append(detail);
        if (getCause() != null && getCause().getMessage() != null) {
            sb.append(" (").append(getCause().getMessage()).append(")");
        }
        return sb.toString();
    }
}
