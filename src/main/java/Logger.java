import java.util.logging.Level;

/**
 * The program's log, written through java.util.logging: trace is FINEST, debug FINE and warn
 * WARNING.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class type) {
        return new Logger(type.getName());
    }

    public boolean isTraceEnabled() { return logger.isLoggable(Level.FINEST); }
    public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
    public boolean isWarnEnabled() { return logger.isLoggable(Level.WARNING); }

    public void trace(String s) { logger.log(Level.FINEST, s); }
    public void debug(String s) { logger.log(Level.FINE, s); }
    public void debug(String s, Throwable t) { logger.log(Level.FINE, s, t); }
    /** A failure that only matters while debugging. */
    public void debugError(String s, Throwable t) { logger.log(Level.FINE, s, t); }
    public void warn(String s) { logger.log(Level.WARNING, s); }
    public void warn(String s, Throwable t) { logger.log(Level.WARNING, s, t); }
}
