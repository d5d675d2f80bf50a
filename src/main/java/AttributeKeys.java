import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one connection, key to value. Flags are "1" for on and "0" for off.
 */
public class AttributeKeys extends HashMap<String, String> {
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String USER = "USER";
    public static final String PASSWORD = "PASSWORD";
    public static final String USE_SSL = "USE_SSL";
    public static final String USE_GZIP = "USE_GZIP";
    public static final String BASE_DIR = "BASE_DIR";
    public static final String START_PATH = "START_PATH";
    public static final String UPLOAD_RESUME = "UPLOAD_RESUME";
    public static final String SKIP_SIZE_CHECK = "SKIP_SIZE_CHECK";
    public static final String PROTOCOL = "PROTOCOL";

    /** Protocol codes: WebDAV, and the lenient protocol whose sizes need not be exact. */
    public static final Byte WEBDAV_PROTOCOL = Byte.valueOf((byte) 1);
    public static final Byte LENIENT_PROTOCOL = Byte.valueOf((byte) 2);

    public static final AttributeKeys DEFAULTS = new AttributeKeys(Map.of(
            PORT, "80", USE_SSL, "0", USE_GZIP, "0", UPLOAD_RESUME, "0",
            SKIP_SIZE_CHECK, "0", PROTOCOL, WEBDAV_PROTOCOL.toString()));

    public AttributeKeys(Map<String, String> defaults) {
        super(defaults);
    }

    public Byte getProtocol() {
        return Byte.valueOf(get(PROTOCOL));
    }
}
