/*
 * Exercises WebDavStore directly against the test Apache server: listing, file management,
 * uploads, downloads, refusals and the PROPFIND body it sends. Each test writes its files into the
 * server folder, connects a new store, and compares what the store reports with the files on disk
 * or the server's request log. A SendFilesTask with no window serves as the progress monitor for
 * every call. Random data comes from a generator seeded with its length, so each size always gives
 * the same bytes.
 */
import static org.junit.Assert.*;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WebDavStore against Apache httpd with mod_dav. */
public class WebDavStoreTest {
    static ApacheServer server;
    /**
     * Built without a window or files, and used only as the monitor argument.
     */
    final ProgressMonitor monitor = new SendFilesTask(null, null);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApacheServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    WebDavStore store(String password) throws Exception {
        return new WebDavStore(server.attributes(password, "/"));
    }

    /**
     * The item that connect returns serves as the parent of path.
     */
    FileItem connected(WebDavStore fs, String path) throws Exception {
        return fs.createItem(fs.connect(monitor), path);
    }

    @Test
    public void browsesFolder() throws Exception {
        server.write("browse/a b.txt", "abc".getBytes());
        server.write("browse/sub/x", new byte[0]);
        WebDavStore fs = store(ApacheServer.PASSWORD);
        FileItem dir = connected(fs, "browse/");
        FileItem[] entries = fs.list(dir, true, monitor);
        // The test does not rely on the listing order, so it sorts the entries by name before
        // checking.
        Arrays.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
        assertEquals(2, entries.length);
        // The space in "a b.txt" comes back decoded in the path, and the folder keeps a trailing
        // '/' in its name.
        assertEquals("/browse/a b.txt", entries[0].getPath());
        assertTrue(entries[0].isFile());
        assertEquals(3, entries[0].getSize());
        long mtime = server.file("browse/a b.txt").lastModified();
        // Compared in whole seconds, since WebDAV's getlastmodified date carries no milliseconds.
        assertEquals(mtime / 1000, entries[0].getLastModified() / 1000);
        assertEquals("sub/", entries[1].getName());
        assertTrue(entries[1].isDirectory());
    }

    @Test
    public void managesFiles() throws Exception {
        server.write("manage/f.txt", "hello".getBytes());
        WebDavStore fs = store(ApacheServer.PASSWORD);
        FileItem dir = connected(fs, "manage/");
        FileItem made = fs.createDirectory(dir, "new dir", monitor);
        assertTrue(server.file("manage/new dir").isDirectory());
        FileItem f = fs.createItem(dir, "f.txt");
        fs.loadAttributes(f, monitor);
        fs.copy(f, made, monitor);
        assertEquals("hello", Files.readString(server.file("manage/new dir/f.txt").toPath()));
        // The new name holds a non-ASCII letter, a space and a '%' sign. The old name then no
        // longer loads, and the new one has the file's 5 bytes.
        fs.rename(f, "\u00fcber 100%.txt", monitor);
        assertFalse(fs.loadAttributesIfExists(fs.createItem(dir, "f.txt"), monitor));
        FileItem renamed = fs.createItem(dir, "\u00fcber 100%.txt");
        assertTrue(fs.loadAttributesIfExists(renamed, monitor));
        assertEquals(5, renamed.getSize());
        fs.delete(renamed, monitor);
        assertFalse(fs.loadAttributesIfExists(renamed, monitor));
        fs.delete(made, monitor);
        assertFalse(server.file("manage/new dir").exists());
    }

    @Test
    public void uploadsInOnePut() throws Exception {
        byte[] data = bytes(5000);
        WebDavStore fs = store(ApacheServer.PASSWORD);
        FileItem dir = fs.createDirectory(fs.connect(monitor), "up", monitor);
        FileItem exact = fs.createItem(dir, "exact.bin");
        // With the last flag true, all 5000 bytes go in one write. With it false, they arrive as
        // 3000 and then 2000 bytes, and both ways give the same file.
        fs.openWrite(exact, false, false, monitor, data.length, true);
        fs.write(data, data.length, monitor);
        fs.finishWrite(monitor);
        assertArrayEquals(data, Files.readAllBytes(server.file("up/exact.bin").toPath()));
        FileItem chunked = fs.createItem(dir, "chunked.bin");
        fs.openWrite(chunked, false, false, monitor, data.length, false);
        fs.write(data, 3000, monitor);
        fs.write(Arrays.copyOfRange(data, 3000, 5000), 2000, monitor);
        fs.finishWrite(monitor);
        assertArrayEquals(data, Files.readAllBytes(server.file("up/chunked.bin").toPath()));
    }

    @Test
    public void uploadsInRangedPutsAndResumes() throws Exception {
        byte[] data = bytes(300000);
        AttributeKeys attrs = server.attributes(ApacheServer.PASSWORD, "/");
        // With UPLOAD_RESUME set, the store reports isResumeSupported() as true once the write is
        // open.
        attrs.put(AttributeKeys.UPLOAD_RESUME, "1");
        WebDavStore fs = new WebDavStore(attrs);
        FileItem dir = fs.createDirectory(fs.connect(monitor), "ranged", monitor);
        FileItem big = fs.createItem(dir, "big.bin");
        fs.openWrite(big, false, false, monitor, data.length, true);
        assertTrue(fs.isResumeSupported());
        // 300000 bytes go in 16384-byte writes, 18 full ones and a last of 5088, and they end up
        // as three PUT requests for big.bin.
        for (int off = 0; off < data.length; off += 16384) {
            int len = Math.min(16384, data.length - off);
            fs.write(Arrays.copyOfRange(data, off, off + len), len, monitor);
        }
        fs.finishWrite(monitor);
        assertArrayEquals(data, Files.readAllBytes(server.file("ranged/big.bin").toPath()));
        assertEquals(3, server.requests().stream().filter(r -> r.startsWith("PUT /ranged/big.bin")).count());
        // No file whose name starts with resume_test_file_ is left in the folder.
        assertEquals(0, server.file("ranged").list((d, n) -> n.startsWith("resume_test_file_")).length);

        // part.bin already holds the first 200000 bytes; opening it with both flags true needs
        // only the last 100000 to complete it.
        server.write("ranged/part.bin", Arrays.copyOf(data, 200000));
        FileItem part = fs.createItem(dir, "part.bin");
        fs.loadAttributes(part, monitor);
        fs.openWrite(part, true, true, monitor, data.length, true);
        fs.write(Arrays.copyOfRange(data, 200000, 300000), 100000, monitor);
        fs.finishWrite(monitor);
        assertArrayEquals(data, Files.readAllBytes(server.file("ranged/part.bin").toPath()));
    }

    /**
     * The 30-second limit fails the test if finishRead on the terabyte file takes long.
     */
    @Test(timeout = 30000)
    public void downloadsWholeAndFromOffset() throws Exception {
        byte[] data = bytes(10000);
        server.write("down/d.bin", data);
        WebDavStore fs = store(ApacheServer.PASSWORD);
        FileItem f = connected(fs, "down/d.bin");
        fs.openRead(f, 0, monitor);
        assertEquals(10000, fs.getContentLength());
        assertArrayEquals(data, readAll(fs, 10000));
        // Reading from offset 4000 yields the last 6000 bytes.
        fs.openRead(f, 4000, monitor);
        assertArrayEquals(Arrays.copyOfRange(data, 4000, 10000), readAll(fs, 6000));
        assertArrayEquals(data, HashUtil.readFully(fs.openInputStream(f, monitor)));

        server.write("down/huge.bin", new byte[0]);
        try (RandomAccessFile huge = new RandomAccessFile(server.file("down/huge.bin"), "rw")) {
            huge.setLength(1L << 40); // sparse: a terabyte that takes no room on the disk
        }
        FileItem h = connected(fs, "down/huge.bin");
        fs.openRead(h, 0, monitor);
        // The reported length, 1099511627776, fits only in a long.
        assertEquals(1L << 40, fs.getContentLength());
        fs.finishRead(monitor); // stopped early: the connection is dropped, not drained
        // The same store still reads d.bin whole afterwards.
        assertArrayEquals(data, HashUtil.readFully(fs.openInputStream(f, monitor)));
    }

    @Test
    public void refusesWhatTheServerRefuses() throws Exception {
        server.write("err/full/x", "x".getBytes());
        server.write("err/x", "x".getBytes());
        // Connecting with the wrong password does not throw; the listing does, with 401 in its
        // message.
        WebDavStore wrong = store("wrong");
        FileItem item = connected(wrong, "err/");
        try {
            wrong.list(item, true, monitor);
            fail("a wrong password must fail");
        } catch (CopyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }

        WebDavStore fs = store(ApacheServer.PASSWORD);
        FileItem dir = connected(fs, "err");
        fs.loadAttributes(dir, monitor);
        assertTrue("a folder named without its '/' is found after the redirect", dir.isDirectory());
        FileItem missing = fs.createItem(dir, "missing");
        // For a missing item, loadAttributesIfExists returns false where loadAttributes throws.
        assertFalse(fs.loadAttributesIfExists(missing, monitor));
        try {
            fs.loadAttributes(missing, monitor);
            fail("loading a missing item must fail");
        } catch (CopyException expected) {
        }
        FileItem full = fs.createItem(null, "/err/full/");
        try {
            fs.deleteDirectory(full, monitor);
            fail("a folder that is not empty must stay");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains("Directory not empty"));
        }
        FileItem x = fs.createItem(null, "/err/full/x");
        fs.loadAttributes(x, monitor);
        try {
            // Copying x into /err/, which already holds an x, fails with message 224.
            fs.copy(x, fs.createItem(null, "/err/"), monitor);
            fail("COPY onto an existing item must fail");
        } catch (CopyException e) {
            assertTrue(e.getMessage().contains(Messages.getInstance().getString(224)));
        }
        // Once emptied, the folder can be deleted.
        fs.delete(x, monitor);
        fs.deleteDirectory(full, monitor);
        assertFalse(server.file("err/full").exists());
        String[] redirected = { "/moved/", "/fake/" }; // to a longer path, and to one of the same length
        for (int i = 0; i < redirected.length; i++) {
            try {
                fs.loadAttributes(fs.createItem(null, redirected[i]), monitor);
                fail("a redirect to another path is refused");
            } catch (CopyException e) {
                // Both redirects are refused with the hint to adjust the base directory.
                assertTrue(e.getMessage().contains("You may have to adjust your base directory."));
            }
        }
        server.write("norange/n.bin", bytes(100));
        FileItem n = fs.createItem(null, "/norange/n.bin");
        try {
            // Asking for offset 10 on norange fails in a way marked retryable and turns download
            // resume off for the store, while a read from 0 still returns all 100 bytes.
            fs.openRead(n, 10, monitor);
            fail("a server that ignores Range cannot resume");
        } catch (CopyException e) {
            assertTrue(e.isRetryable());
        }
        assertFalse(fs.isDownloadResumeSupported());
        fs.openRead(n, 0, monitor);
        assertEquals(100, readAll(fs, 100).length);
    }

    @Test
    public void buildsThePropfindBodyOfItsComment() throws Exception {
        // Reads the private propfindBody through reflection. store("x") needs no connection, and
        // the expected XML asks for five properties.
        java.lang.reflect.Field body = WebDavStore.class.getDeclaredField("propfindBody");
        body.setAccessible(true);
        assertEquals("<?xml version='1.0' encoding='utf-8' ?><D:propfind xmlns:D=\"DAV:\"><D:prop>"
                + "<D:getcontentlength /><D:getlastmodified /><D:resourcetype /><D:displayname />"
                + "<D:current-user-privilege-set /></D:prop></D:propfind>",
                new String((byte[]) body.get(store("x")), StandardCharsets.UTF_8));
    }

    /**
     * Reads into a 4096-byte buffer until size bytes have arrived or read returns a negative
     * count, copying each chunk to its offset. It then finishes the read and checks the total;
     * 10000 bytes take three reads when each one fills the buffer.
     */
    byte[] readAll(WebDavStore fs, int size) throws Exception {
        byte[] all = new byte[size];
        byte[] buf = new byte[4096];
        int got = 0;
        for (int n; got < size && (n = fs.read(buf, buf.length, monitor)) >= 0; got += n) {
            System.arraycopy(buf, 0, all, got, n);
        }
        fs.finishRead(monitor);
        assertEquals(size, got);
        return all;
    }

    /**
     * Seeding with n makes bytes(5000) give the same data in every run.
     */
    static byte[] bytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }
}
