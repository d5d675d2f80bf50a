/*
 * Drives FileCopier against a live Apache WebDAV server and checks the results both in the
 * server's files on disk and in its request log. Files are laid out through server.write, and
 * WebDavStore objects are connected with the shared SendFilesTask as their monitor. One server,
 * one main window and one task serve every test, so each test keeps to its own top folder (c1 to
 * c7, s1 to s3) and its files and request counts do not mix. Tests that raise a dialog start
 * Dialogs.answer first and join its thread afterwards. The sync tests go through
 * FileCopier.syncFileSystems with one timestamps file per target.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** FileCopier between WebDAV stores, with the program's task as the monitor. */
public class FileCopierTest {
    /**
     * Created once for the class and shared by every test; task is built on window, so the dialogs
     * raised during a copy show in that window, where Dialogs looks for their buttons.
     */
    static ApacheServer server;
    static MainWindow window;
    static SendFilesTask task;

    /**
     * Ends any test that runs past 60 seconds, for example one whose dialog is never clicked or
     * whose paused copy is never resumed.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void start() throws Exception {
        server = new ApacheServer();
        window = new MainWindow(null);
        task = new SendFilesTask(window, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        window.dispose();
        server.stop();
    }

    /**
     * Connects a new WebDavStore to the test server with its start path set to startPath. Each
     * call gives a separate store object, and the tests show this matters: a copy between two
     * store objects streams the data, while a copy within one object runs as a server-side COPY.
     */
    static WebDavStore store(String startPath) throws Exception {
        WebDavStore fs = new WebDavStore(server.attributes(ApacheServer.PASSWORD, "/"));
        fs.getAttributes().put(AttributeKeys.START_PATH, startPath);
        fs.connect(task);
        return fs;
    }

    /**
     * Names the item by its absolute path with no parent and loads its attributes, so the copier
     * sees its real size and kind.
     */
    static FileItem item(FileSystem fs, String path) throws Exception {
        FileItem item = fs.createItem(null, path);
        fs.loadAttributes(item, task);
        return item;
    }

    /**
     * Overwrite confirmation starts on: asksBeforeOverwriting sees confirmOverwrite() stay true
     * until a Yes All answer.
     */
    static CopyOptions confirming() {
        return new CopyOptions(0, false, false, true, false);
    }

    /**
     * Reads the file straight from the server's folder on disk, bypassing WebDAV.
     */
    static String text(String path) throws Exception {
        return Files.readString(server.file(path).toPath());
    }

    /**
     * The request log covers the whole class run, so every prefix names the calling test's own
     * folder.
     */
    static long count(String requestStart) throws Exception {
        return server.requests().stream().filter(r -> r.startsWith(requestStart)).count();
    }

    @Test
    public void copiesFilesAndTreesBetweenStores() throws Exception {
        server.write("c1/src/a.txt", "alpha".getBytes());
        server.write("c1/src/tree/b.txt", "beta".getBytes());
        server.write("c1/src/tree/deep/c.txt", "gamma".getBytes());
        server.file("c1/dst").mkdirs();
        server.write("c1/dst/.keep", new byte[0]);
        // Two separate store objects: each file travels by GET and PUT, so the target gets exactly
        // one PUT of a.txt and no COPY is sent.
        WebDavStore from = store("/"), to = store("/");
        FileItem target = item(to, "/c1/dst/");
        new FileCopier().copy(item(from, "/c1/src/a.txt"), target, confirming(), true, null, null, task);
        // Copying a folder item brings its whole tree, down to deep/c.txt, under the target as
        // tree/.
        new FileCopier().copy(item(from, "/c1/src/tree/"), target, confirming(), true, null, null, task);
        assertEquals("alpha", text("c1/dst/a.txt"));
        assertEquals("beta", text("c1/dst/tree/b.txt"));
        assertEquals("gamma", text("c1/dst/tree/deep/c.txt"));
        assertEquals(1, count("PUT /c1/dst/a.txt"));
        assertEquals(0, count("COPY /c1/"));
    }

    @Test
    public void copiesWithinOneStoreOnTheServer() throws Exception {
        server.write("c2/src/tree/b.txt", "beta".getBytes());
        server.write("c2/src/a.txt", "alpha".getBytes());
        server.write("c2/dst/.keep", new byte[0]);
        // Source and target come from one store object, so the copier asks the server to COPY:
        // once for the tree and once for the file, giving two COPY requests under /c2/src/.
        WebDavStore fs = store("/");
        FileItem target = item(fs, "/c2/dst/");
        new FileCopier().copy(item(fs, "/c2/src/tree/"), target, confirming(), true, null, null, task);
        new FileCopier().copy(item(fs, "/c2/src/a.txt"), target, confirming(), true, null, null, task);
        assertEquals("beta", text("c2/dst/tree/b.txt"));
        assertEquals("alpha", text("c2/dst/a.txt"));
        assertEquals(2, count("COPY /c2/src/"));
    }

    @Test
    public void asksBeforeOverwriting() throws Exception {
        server.write("c3/src/a.txt", "new".getBytes());
        server.write("c3/src/b.txt", "new".getBytes());
        server.write("c3/dst/a.txt", "old".getBytes());
        server.write("c3/dst/b.txt", "old".getBytes());
        WebDavStore from = store("/"), to = store("/");
        FileItem target = item(to, "/c3/dst/");
        CopyOptions options = confirming();
        // The clicker thread waits for the overwrite dialog and presses No; the copy then fails
        // with message 230, and a.txt keeps its old text.
        Thread clicks = Dialogs.answer(window, "No");
        try {
            new FileCopier().copy(item(from, "/c3/src/a.txt"), target, options, true, null, null, task);
            fail("No must stop the copy");
        } catch (CopyException e) {
            assertEquals(Messages.getInstance().getString(230), e.getMessage());
        }
        // Each clicker is joined before the next one starts, so two threads never hunt for buttons
        // in the same dialog.
        clicks.join();
        assertEquals("old", text("c3/dst/a.txt"));
        clicks = Dialogs.answer(window, "Yes");
        new FileCopier().copy(item(from, "/c3/src/a.txt"), target, options, true, null, null, task);
        clicks.join();
        assertEquals("new", text("c3/dst/a.txt"));
        // Yes overwrites this one file and leaves confirmation on. Yes All overwrites and turns
        // confirmation off in this same options object, so later copies that use options would not
        // ask.
        assertTrue(options.confirmOverwrite());
        clicks = Dialogs.answer(window, "Yes All");
        new FileCopier().copy(item(from, "/c3/src/b.txt"), target, options, true, null, null, task);
        clicks.join();
        assertEquals("new", text("c3/dst/b.txt"));
        assertFalse(options.confirmOverwrite());
    }

    @Test
    public void refusesWhatCannotBeCopied() throws Exception {
        server.write("c4/a.txt", "a".getBytes());
        server.write("c4/b.txt", "b".getBytes());
        // 5121 bytes is one more than the 5120-byte limit that applies when License.isValid
        // returns false, which it always does.
        server.write("c4/big.bin", new byte[5121]);
        server.write("c4/dst/.keep", new byte[0]);
        WebDavStore from = store("/"), to = store("/");
        FileItem a = item(from, "/c4/a.txt");
        try {
            // A target that is a file rather than a folder is refused with message 175.
            new FileCopier().copy(a, item(to, "/c4/b.txt"), confirming(), true, null, null, task);
            fail("a file onto a file");
        } catch (CopyException e) {
            assertEquals(Messages.getInstance().getString(175), e.getMessage());
        }
        try {
            new FileCopier().copy(a, a, confirming(), true, null, null, task);
            fail("an item onto itself");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("Source and target match!"));
        }
        try {
            new FileCopier().copy(item(from, "/c4/big.bin"), item(to, "/c4/dst/"), confirming(), true, null, null, task);
            fail("no licence, no file over 5120 bytes");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("No valid license."));
        }
        // The refused big file leaves nothing behind in the target folder.
        assertFalse(server.file("c4/dst/big.bin").exists());
    }

    @Test
    public void failureBeforeTheFirstByteIsNotRetried() throws Exception {
        server.write("c5/dst/.keep", new byte[0]);
        WebDavStore from = store("/"), to = store("/");
        // gone.txt never exists on the server. The item gets a size of 10 and is marked as loaded
        // by hand, because loadAttributes throws on a missing item; this way the copier goes
        // straight to reading it.
        FileItem gone = from.createItem(null, "/c5/gone.txt");
        gone.setSize(10);
        gone.setAttributesLoaded(true);
        long start = System.currentTimeMillis();
        try {
            new FileCopier().copy(gone, item(to, "/c5/dst/"), confirming(), true, null, null, task);
            fail("a missing source");
        } catch (CopyException e) {
            assertFalse(e.isRetryable());
        }
        // The copy ends in under a second with exactly one 404 GET, so the failure was not
        // retried, which matches isRetryable() being false.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(1, count("GET /c5/gone.txt HTTP/1.1 404"));
        // The source folder still lists only dst/ and the target lists only .keep, so the failed
        // copy left no partial file behind.
        assertEquals(1, from.list(item(from, "/c5/"), true, task).length);
        assertEquals(1, to.list(item(to, "/c5/dst/"), true, task).length);
    }

    @Test
    public void verifiesChecksumsWhenAsked() throws Exception {
        server.write("c6/a.txt", "check me".getBytes());
        server.write("c6/dst/.keep", new byte[0]);
        WebDavStore from = store("/"), to = store("/");
        // With the setting _69 at "1", the copy reads the source twice and the written target
        // once, as the counts below check. The finally block removes the setting so later tests
        // copy without it.
        AppContext.settings.setProperty("_69", "1");
        try {
            new FileCopier().copy(item(from, "/c6/a.txt"), item(to, "/c6/dst/"), confirming(), true, null, null, task);
        } finally {
            AppContext.settings.remove("_69");
        }
        assertEquals("check me", text("c6/dst/a.txt"));
        assertEquals(2, count("GET /c6/a.txt"));
        assertEquals(1, count("GET /c6/dst/a.txt"));
    }

    @Test
    public void pausesAndResumes() throws Exception {
        server.write("c7/a.txt", "paused".getBytes());
        server.write("c7/dst/.keep", new byte[0]);
        WebDavStore from = store("/"), to = store("/");
        FileItem source = item(from, "/c7/a.txt"), target = item(to, "/c7/dst/");
        // pause() is static, so it holds back any FileCopier. The copy runs in its own thread
        // because it blocks until resume().
        FileCopier.pause();
        Thread copy = new Thread(() -> {
            try {
                new FileCopier().copy(source, target, confirming(), true, null, null, task);
            } catch (CopyException e) {
                throw new IllegalStateException(e);
            }
        });
        copy.start();
        // After a second the copy thread is still alive and no target file exists, so the copy is
        // waiting rather than finished.
        copy.join(1000);
        assertTrue(copy.isAlive());
        assertFalse(server.file("c7/dst/a.txt").exists());
        // Without resume(), the join below would wait until the 60-second timeout.
        FileCopier.resume();
        copy.join();
        assertEquals("paused", text("c7/dst/a.txt"));
    }

    /**
     * Syncs store src into store dst, keeping a timestamps file named after dst in the server
     * folder: for example "/s1/dst/" gives _s1_dst_.timestamps. Syncs into the same dst share that
     * file.
     */
    static String sync(String src, String dst, CopyOptions options, Object notifier, FileFilter filter, long lifetime) throws Exception {
        ConnectionParams params = new ConnectionParams(new File(server.dir, dst.replace('/', '_') + ".timestamps"));
        return new FileCopier().syncFileSystems(store(src), store(dst), options, notifier, params, filter, lifetime, true, null, null, task);
    }

    /**
     * Unlike confirming(), the fourth flag is false and the fifth true; move and deleteOrphans
     * come from the caller.
     */
    static CopyOptions syncing(boolean move, boolean deleteOrphans) {
        return new CopyOptions(0, move, deleteOrphans, false, true);
    }

    @Test
    public void syncsWhatChanged() throws Exception {
        server.write("s1/src/a.txt", "a".getBytes());
        server.write("s1/src/sub/b.txt", "b".getBytes());
        // The first sync copies both files, including the one in sub/, and the second finds
        // nothing to update.
        assertEquals("2 files updated.", sync("/s1/src/", "/s1/dst/", syncing(false, false), null, null, 0));
        assertEquals("a", text("s1/dst/a.txt"));
        assertEquals("b", text("s1/dst/sub/b.txt"));
        assertEquals("0 files updated.", sync("/s1/src/", "/s1/dst/", syncing(false, false), null, null, 0));
        server.write("s1/src/a.txt", "A".getBytes());
        // Setting the modification time 5 seconds ahead makes the change newer than the earlier
        // syncs, even if the rewrite lands in the same second as them.
        server.file("s1/src/a.txt").setLastModified(System.currentTimeMillis() + 5000);
        assertEquals("1 files updated.", sync("/s1/src/", "/s1/dst/", syncing(false, false), null, null, 0));
        assertEquals("A", text("s1/dst/a.txt"));
    }

    @Test
    public void syncMovesFiltersDeletesOrphansAndStopsInTime() throws Exception {
        server.write("s2/src/a.txt", "a".getBytes());
        server.write("s2/src/skip.tmp", "t".getBytes());
        server.write("s2/dst/orphan.txt", "o".getBytes());
        // The filter returns 1 for names ending in .tmp and 0 otherwise, and skip.tmp is never
        // copied.
        FileFilter noTmp = file -> file.getName().endsWith(".tmp") ? 1 : 0;
        // This move-and-delete sync shows one dialog, which the clicker answers with Yes.
        Thread clicks = Dialogs.answer(window, "Yes");
        assertEquals("1 files updated.", sync("/s2/src/", "/s2/dst/", syncing(true, true), null, noTmp, 0));
        clicks.join();
        assertEquals("a", text("s2/dst/a.txt"));
        // Moving removes the source a.txt, and deleting orphans removes orphan.txt, which has no
        // source.
        assertFalse(server.file("s2/src/a.txt").exists());
        assertFalse(server.file("s2/dst/skip.tmp").exists());
        assertFalse(server.file("s2/dst/orphan.txt").exists());

        server.write("s2/deep/one/two/c.txt", "c".getBytes());
        try {
            // The three-level tree with a lifetime of 1 stops with the lifetime message, while the
            // other syncs pass 0 and run to the end.
            sync("/s2/deep/", "/s2/deepcopy/", syncing(false, false), null, null, 1);
            fail("a sync that runs longer than its lifetime stops");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("Lifetime of sync operation exceeded"));
        }
    }

    @Test
    public void syncSkipsFilesStillGrowing() throws Exception {
        server.write("s3/src/done.txt", "done".getBytes());
        server.write("s3/src/growing.txt", "1".getBytes());
        server.write("s3/dst/growing.txt", "old".getBytes());
        // The writer rewrites growing.txt 1.5 seconds in, from 1 byte to 2, while the sync runs.
        // The sync, given a notifier object, counts only done.txt as updated.
        Thread writer = new Thread(() -> {
            try {
                Thread.sleep(1500);
                server.write("s3/src/growing.txt", "12".getBytes());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        writer.start();
        CopyOptions deletingOrphans = new CopyOptions(0, false, true, false, false);
        assertEquals("1 files updated.", sync("/s3/src/", "/s3/dst/", deletingOrphans, new Object(), null, 0));
        writer.join();
        assertTrue(server.file("s3/dst/done.txt").exists());
        assertEquals("a skipped file's old copy is no orphan", "old", text("s3/dst/growing.txt"));
    }
}
