import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What the whole program shares: its name and version, the session, the licence, the transfer
 * pause switch and the settings file (webdav-sender.properties in the working folder, or the
 * file the system property "settings" names).
 */
public class AppContext {
    public static final AppContext INSTANCE = new AppContext();

    public static Session session = new Session(true);
    public static License license = new License();
    public static TransferControl transferControl = new TransferControl();
    public static final Properties settings = new Properties();

    static {
        try (InputStream in = new FileInputStream(System.getProperty("settings", "webdav-sender.properties"))) {
            settings.load(in);
        } catch (IOException noFile) {
            // without a settings file every option is off
        }
    }

    public String getName() {
        return "WebDavSender";
    }

    public String getVersion() {
        return "1.0";
    }

    /** An option is on when the settings give it "1" or "true". */
    public static boolean isOptionEnabled(String id) {
        String value = settings.getProperty(id, "");
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** Pauses and resumes every transfer at its next check. */
    public static class TransferControl {
        private boolean paused = false;

        public synchronized void pause() {
            paused = true;
        }

        public synchronized void resume() {
            paused = false;
            notifyAll();
        }

        /** Waits while paused. */
        public synchronized void checkPaused() {
            while (paused) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
