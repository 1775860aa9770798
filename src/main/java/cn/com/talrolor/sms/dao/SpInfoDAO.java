/*
 * Gives JDBC access for SP lookups and single-group inserts. Each method opens its own connection,
 * prepares a statement, and hands both to DbUtil.closeConn in finally, so they are passed back on
 * success, on an early return and on failure. Failures are logged and turned into a null or false
 * result rather than thrown.
 */
package cn.com.talrolor.sms.dao;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpInfoDAO {

    private static final Logger logger = LoggerFactory.getLogger(SpInfoDAO.class);

    /**
     * The SP's settings (sms_sp_info, "id" is the SP id) joined with the login's row of
     * sms_sp_user_info ("createid" is the user id). Null when the pair is unknown or the query
     * fails.
     */
    public static Map<String, String> getSpById(String spId, String loginName) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select s.*, u.id as createid, u.username, u.role_id, u.pawd"
                    + " from sms_sp_user_info u join sms_sp_info s on s.id = u.sp_id where u.sp_id = ? and u.username = ?");
            stmt.setString(1, spId);
            stmt.setString(2, loginName);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is read; any further rows for the same pair are ignored.
            if (!rs.next()) {
                return null;
            }
            ResultSetMetaData meta = rs.getMetaData();
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String value = rs.getString(i);
                // NULL columns are left out, so map.get gives null both for a NULL value and for a
                // column that does not exist.
                if (value != null) {
                    // Keys are column labels, so aliases such as createid appear as written; when
                    // two columns share a label, the later one in the select list wins.
                    map.put(meta.getColumnLabel(i), value);
                }
            }
            return map;
        } catch (Exception e) {
            logger.error("getSpById " + spId + "_" + loginName + " error: " + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeConn(conn, stmt, "getSpById");
        }
    }

    /**
     * Appends one "(?,?,...)" group for the parameters to sqlPrefix and returns the generated
     * ids; null when the insert fails.
     */
    public static List<Integer> batchInsert(List<Object> params, String sqlPrefix) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // group adds one placeholder per parameter, so sqlPrefix must end just where the
            // parenthesised values belong.
            stmt = conn.prepareStatement(sqlPrefix + group(params.size()), Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            stmt.executeUpdate();
            // A failure returns null, while a successful insert that yields no keys returns an
            // empty list, so callers can tell the two apart.
            List<Integer> ids = new ArrayList<Integer>();
            ResultSet rs = stmt.getGeneratedKeys();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            return ids;
        } catch (Exception e) {
            logger.error("batchInsert error: " + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeConn(conn, stmt, "batchInsert");
        }
    }

    public static Boolean batchInsertIs(List<Object> params, String sqlPrefix) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sqlPrefix + group(params.size()));
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            // True when at least one row was affected; failures give false, never null, despite
            // the Boolean type.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("batchInsertIs error: " + e.getMessage(), e);
            return false;
        } finally {
            DbUtil.closeConn(conn, stmt, "batchInsertIs");
        }
    }

    private static String group(int size) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < size; i++) {
            // Size 3 gives "(?,?,?)" and size 0 gives "()".
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }
}
