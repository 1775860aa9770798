/*
 * Reads rows from the key/value table sms_system_config for a caller-supplied list of keys and
 * returns them as a map. Keys missing from the table, and keys whose value is SQL NULL, are absent
 * from the result, so callers see them as null. A failed query returns null rather than an empty
 * map, which lets a caller tell "nothing set" apart from "could not read".
 */
package cn.com.talrolor.sms.dao;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System settings from the key/value table sms_system_config.
 */
public class SystemConfigDAO {

    private static final Logger logger = LoggerFactory.getLogger(SystemConfigDAO.class);

    /**
     * The values of the given keys that are set; null when the query fails.
     */
    public Map<String, String> getSystemConfig(List<String> keys) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // One "?" is appended per key, so three keys give "... in (?,?,?)". The values are
            // then bound by position rather than spliced into the text.
            StringBuilder sql = new StringBuilder("select config_key, config_value from sms_system_config where config_key in (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            stmt = conn.prepareStatement(sql.append(")").toString());
            for (int i = 0; i < keys.size(); i++) {
                // JDBC parameters are 1-based, so key i goes to placeholder i + 1.
                stmt.setString(i + 1, keys.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            Map<String, String> config = new HashMap<String, String>();
            while (rs.next()) {
                // A row with a NULL value is skipped, so it reads the same as a key that has no
                // row at all.
                if (rs.getString(2) != null) {
                    config.put(rs.getString(1), rs.getString(2));
                }
            }
            return config;
        } catch (Exception e) {
            logger.error("getSystemConfig " + keys + " error: " + e.getMessage(), e);
            return null;
        } finally {
            // Runs on success and failure alike, so the connection and statement are released even
            // when null is returned.
            DbUtil.closeConn(conn, stmt, "getSystemConfig");
        }
    }
}
