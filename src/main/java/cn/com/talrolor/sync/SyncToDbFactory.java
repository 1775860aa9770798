/*
 * Turns one map into a single parameterised INSERT on a fresh DbUtil connection, binding every
 * value as a string, and reports whether a row was written.
 */
package cn.com.talrolor.sync;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes record maps to MariaDB: the "table" entry names the table and every other entry is a
 * column.
 */
public class SyncToDbFactory {

    private static final Logger logger = LoggerFactory.getLogger(SyncToDbFactory.class);

    private static final SyncToDbFactory instance = new SyncToDbFactory();

    public static SyncToDbFactory getInstance() {
        return instance;
    }

    public boolean writeImTaskRecord(Map<String, String> record) {
        String table = record.get("table");
        // Without a table name no SQL is built and nothing is opened.
        if (table == null || "".equals(table)) {
            logger.error("record without table: " + record);
            return false;
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<String> values = new ArrayList<String>();
        for (Map.Entry<String, String> e : record.entrySet()) {
            if ("table".equals(e.getKey())) {
                continue;
            }
            // values doubles as the first-column flag, so commas go only between items. For
            // example, {table:t, a:1, b:2} gives insert into `t` (`a`,`b`) values (?,?), with 1
            // and 2 bound in the same map order.
            columns.append(values.isEmpty() ? "`" : ",`").append(e.getKey()).append("`");
            marks.append(values.isEmpty() ? "?" : ",?");
            values.add(e.getValue());
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        // A null connection, a bad column or a failed insert all end in the catch, which logs the
        // whole record and returns false. finally then closes whatever was opened.
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("insert into `" + table + "` (" + columns + ") values (" + marks + ")");
            for (int i = 0; i < values.size(); i++) {
                stmt.setString(i + 1, values.get(i));
            }
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("writeImTaskRecord " + table + " error: " + e.getMessage() + ", record: " + record, e);
            return false;
        } finally {
            DbUtil.closeConn(conn, stmt, "writeImTaskRecord");
        }
    }
}
