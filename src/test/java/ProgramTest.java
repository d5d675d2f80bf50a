/*
 * Runs the program as a whole against the test Apache server. It covers MainWindow.main with URLs,
 * the choice and input dialogs a SendFilesTask raises in the main window, event posting and
 * shutdown of an AbstractTask, and the checks SendFilesTask.execute makes before sending. Results
 * are read on the event thread from the shared Console's text area and status bar, and buttons are
 * found and clicked through Dialogs. The server and window are created once for the class.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The program from its start, its dialogs and its task events. */
public class ProgramTest {
    static ApacheServer server;
    static MainWindow window;

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void start() throws Exception {
        server = new ApacheServer();
        window = new MainWindow(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        window.dispose();
        server.stop();
    }

    /**
     * Returns the first component of the type anywhere below c, whatever it shows.
     */
    static <T extends Component> T find(Container c, Class<T> type) {
        return Dialogs.find(c, type, k -> true);
    }

    /**
     * Reads the console text on the event thread; the one-element array carries the value out of
     * the lambda.
     */
    static String console() throws Exception {
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = find(Console.getInstance(), JTextArea.class).getText());
        return text[0];
    }

    @Test
    public void sendsFilesFromTheCommandLine() throws Exception {
        server.write("p/src/a.txt", "alpha".getBytes());
        server.write("p/src/tree/b.txt", "beta".getBytes());
        server.write("p/in/.keep", new byte[0]);
        // The console keeps lines from earlier tests, so only the text after this length is
        // examined.
        int before = console().length();
        // The first URL is the target folder and the others are sent into it; the loop then polls
        // until message 212 appears in the new text.
        MainWindow.main(new String[] { server.url("/p/in/"), server.url("/p/src/a.txt"), server.url("/p/src/tree") });
        while (!console().substring(before).contains(Messages.getInstance().getString(212))) Thread.sleep(100);
        assertEquals("alpha", Files.readString(server.file("p/in/a.txt").toPath()));
        assertEquals("beta", Files.readString(server.file("p/in/tree/b.txt").toPath()));
        String lines = console().substring(before);
        assertTrue(lines, lines.contains("Sent /p/src/a.txt") && lines.contains("Sent /p/src/tree"));
        // Message 192 must not appear among this run's lines.
        assertFalse(lines, lines.contains(Messages.getInstance().getString(192)));
    }

    @Test
    public void asksThroughTheWindowsDialog() throws Exception {
        final SendFilesTask task = new SendFilesTask(window, null);
        // askChoice blocks until a button is clicked, so it runs on the common fork-join pool
        // while this thread does the clicking.
        CompletableFuture<String> choice = CompletableFuture.supplyAsync(
                () -> task.askChoice("Subject", "Which one?", new String[] { "One", "Two" }, 1));
        while (Dialogs.find(window.getContentPane(), "Two") == null) Thread.sleep(50);
        // The default choice, index 1, carries the window's default icon, and the other button has
        // none.
        assertSame(window.getDefaultIcon(), Dialogs.find(window.getContentPane(), "Two").getIcon());
        assertNull(Dialogs.find(window.getContentPane(), "One").getIcon());
        Dialogs.click(window, "Two");
        assertEquals("Two", choice.get());

        CompletableFuture<String> input = CompletableFuture.supplyAsync(() -> task.askInput("Header", "Your name?", false, "anon"));
        while (Dialogs.find(window.getContentPane(), "OK") == null) Thread.sleep(50);
        // Replaces the default "anon" in the text field, so clicking the message-30 button returns
        // "typed".
        SwingUtilities.invokeAndWait(() -> find(window.getContentPane(), JTextField.class).setText("typed"));
        Dialogs.click(window, Messages.getInstance().getString(30));
        assertEquals("typed", input.get());
        input = CompletableFuture.supplyAsync(() -> task.askInput("Header", "Your name?", false, null));
        // No wait comes before this click, because Dialogs.click itself polls until the message-27
        // button shows; clicking it yields null.
        Dialogs.click(window, Messages.getInstance().getString(27));
        assertNull(input.get());
    }

    @Test
    public void postsEventsAndShutsDown() throws Exception {
        final WebDavStore fs = new WebDavStore(server.attributes(ApacheServer.PASSWORD, "/"));
        fs.connect(null);
        // Two events must be handled. onEventThread is indexed by event id, so ids 1 and 2 need a
        // length of 3.
        final CountDownLatch handled = new CountDownLatch(2);
        final boolean[] onEventThread = new boolean[3];
        AbstractTask task = new AbstractTask(window) {
            public void execute() {
            }

            public void cleanup() {
            }

            public FileSystem[] getFileSystems() {
                return new FileSystem[] { fs, null };
            }

            public void handleEvent(int id, Object arg1, Object arg2) {
                // Records true only when the call runs on the event dispatch thread and arg1 is
                // the task itself.
                onEventThread[id] = SwingUtilities.isEventDispatchThread() && arg1 == this;
                handled.countDown();
            }
        };
        // Posted from the test thread, event 1 still reaches handleEvent on the event thread.
        task.postEvent(1, task, null);
        final boolean[] ranAtOnce = new boolean[1];
        // Posted from the event thread, event 2 is handled before postEvent returns, so ranAtOnce
        // already sees its flag set.
        SwingUtilities.invokeAndWait(() -> {
            task.postEvent(2, task, null);
            ranAtOnce[0] = onEventThread[2];
        });
        handled.await();
        assertTrue(onEventThread[1] && onEventThread[2] && ranAtOnce[0]);

        task.setMessage("working");
        // The second shutdown must add nothing. getFileSystems puts a null entry next to fs, and
        // fs ends up disconnected.
        task.shutdown();
        task.shutdown();
        task.setMessage("after the end");
        assertFalse(fs.isConnected());
        String text = console();
        // indexOf equal to lastIndexOf means messages 206 and 212 each show at most once, despite
        // the two shutdowns.
        assertEquals(text.indexOf(Messages.getInstance().getString(206)), text.lastIndexOf(Messages.getInstance().getString(206)));
        assertEquals(text.indexOf(Messages.getInstance().getString(212)), text.lastIndexOf(Messages.getInstance().getString(212)));
        final String[] status = new String[1];
        SwingUtilities.invokeAndWait(() -> status[0] = find(Console.getInstance().getStatusBar(), JLabel.class).getText());
        // The status bar still reads "working", so the setMessage after shutdown changed nothing
        // there.
        assertEquals("working", status[0]);
    }

    @Test
    public void refusesToSendWithoutSignInFilesOrRealFiles() throws Exception {
        WebDavStore fs = new WebDavStore(server.attributes(ApacheServer.PASSWORD, "/"));
        FileItem file = fs.createItem(null, "/x.txt");
        FileItem virtual = fs.createItem(null, "/v");
        virtual.setType(3);
        // A session built with false is not authorized, so execute fails with message 75. The
        // finally block puts back a signed-in session so later tests can send.
        AppContext.session = new Session(false);
        try {
            new SendFilesTask(window, new FileItem[] { file }).execute();
            fail("not signed in");
        } catch (CopyException e) {
            assertEquals(Messages.getInstance().getString(75), e.getMessage());
        } finally {
            AppContext.session = new Session(true);
        }
        try {
            // An empty file array is refused as null input.
            new SendFilesTask(window, new FileItem[0]).execute();
            fail("no files");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("Null input!"));
        }
        try {
            // One item of type 3 among the files makes the whole send fail.
            new SendFilesTask(window, new FileItem[] { file, virtual }).execute();
            fail("a virtual file");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("Can only send directory file type."));
        }
    }
}
