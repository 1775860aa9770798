/*
 * Base for tests that drive the running API over HTTP. startOnce rebuilds MySQL from the schema,
 * empties Redis and Mongo and starts the server, and only the first call in a JVM does this. Every
 * test class therefore shares one server and one set of data, and subclasses keep their state
 * apart by using distinct SP ids. The static helpers send GET requests, insert SP rows, run SQL
 * and hand out Redis connections, and they all rely on startOnce having run first.
 */
package cn.com.talrolor.sms;

import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.util.MongoConnection;
import cn.com.talrolor.util.SystemMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;

import redis.clients.jedis.Jedis;

/**
 * Runs the program as a user does: once per test run the test database is made anew
 * from schema.sql, Redis and the Mongo test database are emptied, and SmsApiServer starts on
 * api_port. The services come from stubs/services.sh.
 */
public abstract class ApiTestBase {

    /**
     * Static and only touched inside the synchronized startOnce, so at most one class runs the
     * setup; it is set before the work begins.
     */
    private static boolean started;

    @BeforeClass
    public static synchronized void startOnce() throws Exception {
        if (started) {
            return;
        }
        started = true;
        String url = SystemMessage.getString("db_url");
        // Everything up to and including the last slash of db_url is the server URL and the rest
        // is the database name. Connecting without a database lets it be dropped and created
        // again.
        try (Connection conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1),
                SystemMessage.getString("db_user"), SystemMessage.getString("db_password", ""));
                Statement stmt = conn.createStatement()) {
            String db = url.substring(url.lastIndexOf('/') + 1);
            stmt.execute("DROP DATABASE IF EXISTS " + db);
            // Tables created afterwards from the schema take utf8mb4 as their default, which holds
            // the Chinese content the tests send.
            stmt.execute("CREATE DATABASE " + db + " DEFAULT CHARACTER SET utf8mb4");
        }
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8);
        try (Connection conn = DbUtil.getConnection(); Statement stmt = conn.createStatement()) {
            // Whole-line "--" comments are removed first. The text is then split at a semicolon
            // followed by optional whitespace and a newline, and empty pieces, such as the one
            // after the last statement, are skipped.
            for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                if (!sql.trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
        }
        try (Jedis jedis = JedisUtil.getJedis()) {
            // flushAll clears every Redis database, including database 3, which SmsApiServerTest
            // reads.
            jedis.flushAll();
        }
        // Dropping the Mongo database resets the same-content and same-number counters left by
        // earlier runs.
        MongoConnection.getDB().dropDatabase();
        SmsApiServer.start(SystemMessage.getInteger("api_port", 18080));
    }

    /** GET /sms/send with the given name/value pairs; returns the body. */
    protected static String send(String... nameValues) throws Exception {
        return sendTo(SystemMessage.getInteger("api_port", 18080), nameValues);
    }

    /** GET /sms/send of the program listening on port. */
    protected static String sendTo(int port, String... nameValues) throws Exception {
        StringBuilder query = new StringBuilder();
        // Arguments are taken as name/value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. Only the values are URL-encoded; names go in as given.
        for (int i = 0; i < nameValues.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        URL url = new URL("http://127.0.0.1:" + port + "/sms/send?" + query);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // HttpURLConnection throws IOException from getInputStream on an HTTP error status, so
        // callers only ever see bodies of successful responses.
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** An SP with the given sms_sp_info columns (name/value pairs) and one login of it. */
    protected static void sp(int spId, String loginName, String... columnValues) throws Exception {
        // Column names are backquoted and every value is bound as a String; only the id is bound
        // as an int. The matching login row gets role_id 1.
        StringBuilder columns = new StringBuilder("id");
        StringBuilder marks = new StringBuilder("?");
        List<Object> args = new ArrayList<Object>();
        args.add(spId);
        for (int i = 0; i < columnValues.length; i += 2) {
            columns.append(",`").append(columnValues[i]).append('`');
            marks.append(",?");
            args.add(columnValues[i + 1]);
        }
        update("insert into sms_sp_info (" + columns + ") values (" + marks + ")", args.toArray());
        update("insert into sms_sp_user_info (sp_id, role_id, username, createtime) values (?, 1, ?, now())", spId, loginName);
    }

    /**
     * Arguments are bound 1-based in order; the return value is the number of affected rows.
     */
    protected static int update(String sql, Object... args) throws Exception {
        try (Connection conn = DbUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            return stmt.executeUpdate();
        }
    }

    protected static List<Map<String, String>> query(String sql, Object... args) throws Exception {
        try (Connection conn = DbUtil.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            ResultSet rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            while (rs.next()) {
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Rows are keyed by column label, so SQL aliases become the keys; values come
                    // back as strings, and SQL NULL stays null.
                    row.put(meta.getColumnLabel(i), rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * The caller must close the returned connection, as the subclasses do with try-with-resources.
     */
    protected static Jedis redis() {
        return JedisUtil.getJedis();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // read returns -1 at end of stream; 0 can only come from an empty buffer, which the
        // 4096-byte array rules out.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
