import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Apache httpd with mod_dav, started for the tests on 127.0.0.1 with Basic auth for one user.
 * As root its workers run as www-data, which then owns the served folder.
 */
public class ApacheServer {
    static final String USER = "tester";
    static final String PASSWORD = "secret";
    static final String MODULES = "/usr/lib/apache2/modules/";

    final File dir;
    final File root;
    final int port;
    private final File conf;
    private final boolean asRoot = "root".equals(System.getProperty("user.name"));

    ApacheServer() throws Exception {
        dir = Files.createTempDirectory("dav").toFile();
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        root = new File(dir, "www");
        root.mkdir();
        new File(dir, "lock").mkdir();
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        String sha = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(new File(dir, "htpasswd").toPath(), USER + ":{SHA}" + sha + "\n");
        StringBuffer c = new StringBuffer();
        String[] modules = { "mpm_prefork", "authn_core", "authn_file", "authz_core", "authz_user",
                "auth_basic", "dav", "dav_fs", "dir", "alias" };
        for (int i = 0; i < modules.length; i++) {
            c.append("LoadModule ").append(modules[i]).append("_module ").append(MODULES)
             .append("mod_").append(modules[i]).append(".so\n");
        }
        if (asRoot) c.append("User www-data\nGroup www-data\n");
        c.append("ServerName 127.0.0.1\nListen 127.0.0.1:").append(port).append("\n")
         .append("ServerRoot ").append(dir).append("\nPidFile ").append(dir).append("/httpd.pid\n")
         .append("ErrorLog ").append(dir).append("/error.log\nLogLevel warn\n")
         .append("CustomLog ").append(dir).append("/access.log \"%r %>s\"\n")
         .append("DocumentRoot ").append(root).append("\nDAVLockDB ").append(dir).append("/lock/DAV\n")
         .append("<Directory ").append(root).append(">\n  Dav On\n  AuthType Basic\n  AuthName dav\n")
         .append("  AuthUserFile ").append(dir).append("/htpasswd\n  Require valid-user\n</Directory>\n")
         // redirects that are more than a trailing '/', and a folder whose server ignores Range
         .append("Redirect 302 /moved/ /elsewhere/\nRedirect 302 /fake/ /real/\n<Directory ").append(root).append("/norange>\n")
         .append("  MaxRanges none\n</Directory>\n");
        conf = new File(dir, "httpd.conf");
        Files.writeString(conf.toPath(), c.toString());
        own();
        run("apache2", "-f", conf.toString(), "-k", "start");
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Apache did not start: " + Files.readString(new File(dir, "error.log").toPath()));
    }

    void stop() throws Exception {
        run("apache2", "-f", conf.toString(), "-k", "stop");
        File pid = new File(dir, "httpd.pid");
        for (int i = 0; i < 100 && pid.exists(); i++) Thread.sleep(100);
        run("rm", "-rf", dir.toString());
    }

    /** The requests the server has answered, one "METHOD path HTTP/1.1 status" a line. */
    java.util.List<String> requests() throws Exception {
        Thread.sleep(300); // the server logs a request after it has answered it
        return Files.readAllLines(new File(dir, "access.log").toPath());
    }

    /** A file or folder below the served folder, as the server's disk holds it. */
    File file(String path) {
        return new File(root, path);
    }

    /** Writes a file straight into the served folder, for the server to own. */
    void write(String path, byte[] data) throws Exception {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), data);
        own();
    }

    /** The settings of a store that logs in with password, below basePath. */
    AttributeKeys attributes(String password, String basePath) {
        AttributeKeys attrs = new AttributeKeys(AttributeKeys.DEFAULTS);
        attrs.put(AttributeKeys.HOST, "127.0.0.1");
        attrs.put(AttributeKeys.PORT, String.valueOf(port));
        attrs.put(AttributeKeys.USER, USER);
        attrs.put(AttributeKeys.PASSWORD, password);
        attrs.put(AttributeKeys.BASE_DIR, basePath);
        attrs.put(AttributeKeys.START_PATH, basePath);
        return attrs;
    }

    String url(String path) {
        return "http://" + USER + ":" + PASSWORD + "@127.0.0.1:" + port + path;
    }

    private void own() throws Exception {
        if (asRoot) run("chown", "-R", "www-data:www-data", root.toString(), new File(dir, "lock").toString());
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }
}
