import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs J6 to J9: WebDavStore against Apache httpd with mod_dav. */
public class WebDavStoreTest {
    static ApacheServer server;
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
        Arrays.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
        assertEquals(2, entries.length);
        assertEquals("/browse/a b.txt", entries[0].getPath());
        assertTrue(entries[0].isFile());
        assertEquals(3, entries[0].getSize());
        long mtime = server.file("browse/a b.txt").lastModified();
        assertEquals(mtime / 1000, entries[0].getLastModified() / 1000);
        assertEquals("sub/", entries[1].getName());
        assertTrue(entries[1].isDirectory());
    }
}
