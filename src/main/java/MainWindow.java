/*
 * Builds a window with a dialog area above the console. Its showStatus, showDialog and closeDialog
 * queue their Swing changes through invokeLater. main turns each URL into an item, shares one
 * WebDavStore among URLs with the same scheme, user, host and port, and shows the window on the
 * event thread. A worker thread then connects every store, loads the attributes of the target and
 * the sources, and runs a SendFilesTask; a CopyException goes to the console, and shutdown runs
 * after either outcome.
 */
import java.awt.BorderLayout;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main window: the console with its status bar, and above it the one dialog shown at a time.
 */
public class MainWindow extends JFrame {
    private final FileSender fileSender;
    private final JPanel dialogArea = new JPanel(new BorderLayout());

    public MainWindow(FileSender fileSender) {
        super(AppContext.INSTANCE.getName());
        this.fileSender = fileSender;
        getContentPane().add(dialogArea, BorderLayout.NORTH);
        getContentPane().add(Console.getInstance(), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(720, 480);
    }

    public FileSender getFileSender() {
        return fileSender;
    }

    public Icon getDefaultIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }
    public Icon getOkIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }
    public Icon getCancelIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }

    public void showStatus(Icon icon, String text, boolean toFront) {
        Console.getInstance().getStatusBar().setIcon(icon);
        Console.getInstance().getStatusBar().setText(text);
        // toFront is queued too, so it runs after the queued icon and text updates.
        if (toFront) SwingUtilities.invokeLater(this::toFront);
    }

    /** Shows the dialog inside the window, in place of any other. */
    public void showDialog(final BaseDialog dialog) {
        SwingUtilities.invokeLater(() -> {
            // Removing everything first keeps at most one dialog in the area; revalidate lays it
            // out again after the change.
            dialogArea.removeAll();
            dialogArea.add(dialog, BorderLayout.CENTER);
            dialogArea.revalidate();
            dialogArea.repaint();
        });
    }

    public void closeDialog() {
        SwingUtilities.invokeLater(() -> {
            dialogArea.removeAll();
            dialogArea.revalidate();
            dialogArea.repaint();
        });
    }

    /**
     * java -jar webdav-sender.jar TARGET_FOLDER_URL SOURCE_URL...: sends the sources into the
     * target folder. URLs of the same scheme, host, port and user share one store.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the program exits with status 2; with only a target, sources is empty.
        if (args.length == 0) {
            System.err.println("usage: java -jar webdav-sender.jar TARGET_FOLDER_URL SOURCE_URL...");
            System.exit(2);
        }
        Map<String, FileSystem> stores = new HashMap<>();
        final FileItem target = itemFor(args[0], stores);
        target.setType(0);
        final FileItem[] sources = new FileItem[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            sources[i - 1] = itemFor(args[i], stores);
        }
        // A one-element array lets the lambda hand the window back to this thread.
        final MainWindow[] window = new MainWindow[1];
        // invokeAndWait blocks until the window exists, so window[0] is set before the task is
        // made.
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new MainWindow(new FileSender(target, new CopyOptions(0, false, false, true, false)));
            window[0].setVisible(true);
        });
        final SendFilesTask task = new SendFilesTask(window[0], sources);
        // The work runs off the event thread, so the window stays responsive while it connects and
        // copies.
        new Thread(() -> {
            try {
                for (FileSystem fs : stores.values()) fs.connect(task);
                target.getFileSystem().loadAttributes(target, task);
                for (int i = 0; i < sources.length; i++) sources[i].getFileSystem().loadAttributes(sources[i], task);
                task.execute();
            } catch (CopyException e) {
                task.report(e.getMessage());
            }
            task.shutdown();
        }).start();
    }

    private static FileItem itemFor(String url, Map<String, FileSystem> stores) throws Exception {
        URI uri = new URI(url);
        boolean ssl = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : (ssl ? 443 : 80);
        String userInfo = uri.getUserInfo();
        // The user is userInfo up to its first colon: "tester:secret" gives "tester".
        String user = userInfo == null ? null : userInfo.replaceFirst(":.*", "");
        // The password is not part of the key, so URLs that differ only in password share the
        // store made for the first one; a URL without a user gives "null" in the key.
        String key = uri.getScheme() + "://" + user + "@" + uri.getHost() + ":" + port;
        FileSystem fs = stores.get(key);
        if (fs == null) {
            AttributeKeys attrs = new AttributeKeys(AttributeKeys.DEFAULTS);
            attrs.put(AttributeKeys.HOST, uri.getHost());
            attrs.put(AttributeKeys.PORT, String.valueOf(port));
            attrs.put(AttributeKeys.USE_SSL, ssl ? "1" : "0");
            if (user != null) attrs.put(AttributeKeys.USER, user);
            if (userInfo != null && userInfo.indexOf(':') >= 0) {
                // The password is everything after the first colon, so it may itself contain
                // colons.
                attrs.put(AttributeKeys.PASSWORD, userInfo.substring(userInfo.indexOf(':') + 1));
            }
            // Resume and gzip settings override DEFAULTS only when the settings hold them.
            String[] fromSettings = { AttributeKeys.UPLOAD_RESUME, AttributeKeys.USE_GZIP };
            for (int i = 0; i < fromSettings.length; i++) {
                if (AppContext.settings.getProperty(fromSettings[i]) != null) {
                    attrs.put(fromSettings[i], AppContext.settings.getProperty(fromSettings[i]));
                }
            }
            fs = new WebDavStore(attrs);
            stores.put(key, fs);
        }
        // getPath gives the decoded path, and an empty path becomes the root "/".
        FileItem item = fs.createItem(null, uri.getPath().length() == 0 ? "/" : uri.getPath());
        fs.prepareItem(item);
        return item;
    }
}
