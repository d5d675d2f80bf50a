/** What a running operation reports to, and asks, the user through. */
public interface ProgressMonitor {
    String askChoice(String subject, String text, String[] choices, int defaultChoice);
    String askInput(String header, String subject, boolean saveenv, String defaultValue);
    void setMessage(String s);
    void setProgress(int percent);
    void setDetail(String s);
    void checkCancelled() throws CopyException;
    void checkPaused();
}
