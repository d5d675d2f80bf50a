import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The texts the user sees, by number, from messages.properties beside the classes.
 */
public class Messages {
    private static final Messages INSTANCE = new Messages();

    private final Properties texts = new Properties();

    private Messages() {
        try (InputStream in = Messages.class.getResourceAsStream("/messages.properties")) {
            texts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("messages.properties cannot be read", e);
        }
    }

    public static Messages getInstance() {
        return INSTANCE;
    }

    /** An id without a text gives "#id". */
    public String getString(int id) {
        return texts.getProperty(String.valueOf(id), "#" + id);
    }

    public String getMessage(int id) {
        return getString(id);
    }
}
