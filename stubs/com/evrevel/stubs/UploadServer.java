// The upload server's stand-in for this project. MysqDatabase posts each SQL statement as the
// raw UTF-8 body; this runs it on a private MariaDB (data under target/mariadb, schema from
// stubs/ht471memory.sql) and answers "success" when it ran, or the error text when it failed.
package com.evrevel.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class UploadServer {
    /** TCP port of the private MariaDB on 127.0.0.1. */
    public static final int DB_PORT = 3399;
    /** JDBC URL of the private MariaDB (root without password, as mariadb-install-db leaves it). */
    public static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:" + DB_PORT + "/ht471memory?user=root";

    private static final File BASE = new File(System.getProperty("basedir", System.getProperty("user.dir")));
    private static final File DIR = new File(BASE, "target/mariadb");
    private static HttpServer server;

    private UploadServer() {}

    /** Starts MariaDB if needed, then the server on 127.0.0.1:port (0 = any free port); returns the URL for MysqDatabase.ip. */
    public static synchronized String start(int port) throws Exception {
        startMariaDb();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/exsql", ex -> {
            String sql = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            try (Connection c = connect(JDBC_URL); Statement st = c.createStatement()) {
                st.execute(sql);
                reply = "success";
            } catch (SQLException e) {
                reply = e.getMessage();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/exsql";
    }

    /** Stops the HTTP server (MariaDB keeps running for the next start; see stopMariaDb). */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Makes sure our MariaDB runs (initialising target/mariadb on first use) and loads ht471memory.sql. */
    public static synchronized void startMariaDb() throws Exception {
        if (!accepts()) {
            File data = new File(DIR, "data");
            DIR.mkdirs();
            String user = "--user=" + System.getProperty("user.name"); // mariadbd needs it when run as root
            if (!new File(data, "mysql").isDirectory()) {
                Process p = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, user,
                        "--auth-root-authentication-method=normal", "--skip-test-db")
                        .redirectErrorStream(true).redirectOutput(new File(DIR, "install.log")).start();
                if (p.waitFor() != 0) throw new IllegalStateException("mariadb-install-db failed, see " + DIR + "/install.log");
            }
            String mariadbd = new File("/usr/sbin/mariadbd").exists() ? "/usr/sbin/mariadbd" : "mariadbd";
            new ProcessBuilder(mariadbd, "--no-defaults", "--datadir=" + data, user,
                    "--socket=" + new File(DIR, "mysqld.sock"), "--pid-file=" + new File(DIR, "mysqld.pid"),
                    "--bind-address=127.0.0.1", "--port=" + DB_PORT, "--character-set-server=utf8mb4",
                    "--log-error=" + new File(DIR, "error.log"))
                    .redirectInput(new File("/dev/null")).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DIR, "mariadbd.out"))).start();
            for (long end = System.currentTimeMillis() + 30_000; !accepts(); Thread.sleep(100)) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("MariaDB did not come up, see " + DIR + "/error.log");
            }
        }
        String schema = Files.readString(new File(BASE, "stubs/ht471memory.sql").toPath());
        try (Connection c = connect("jdbc:mariadb://127.0.0.1:" + DB_PORT + "/?user=root&allowMultiQueries=true");
             Statement st = c.createStatement()) {
            st.execute(schema);
        }
    }

    /** Stops our MariaDB (the one whose pid is in target/mariadb/mysqld.pid) and waits until it is gone. */
    public static synchronized void stopMariaDb() throws Exception {
        File pidFile = new File(DIR, "mysqld.pid");
        if (!pidFile.exists()) return;
        long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
        ProcessHandle p = ProcessHandle.of(pid).orElse(null);
        if (p == null) return;
        p.destroy(); // SIGTERM: a clean shutdown
        p.onExit().get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static boolean accepts() {
        try (Connection c = connect("jdbc:mariadb://127.0.0.1:" + DB_PORT + "/?user=root&connectTimeout=1000")) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    // The driver is used directly rather than through DriverManager, which may refuse it when
    // the caller's class loader differs (as under Robolectric).
    private static Connection connect(String url) throws SQLException {
        return new org.mariadb.jdbc.Driver().connect(url, new Properties());
    }
}
