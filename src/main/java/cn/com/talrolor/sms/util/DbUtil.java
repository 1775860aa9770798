/*
 * Opens JDBC connections from settings and closes a statement and connection pair. Failures are
 * logged, not thrown, so callers get null or simply carry on.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.util.SystemMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MariaDB connections from db_url, db_user and db_password.
 */
public class DbUtil {

    private static final Logger logger = LoggerFactory.getLogger(DbUtil.class);

    /**
     * Returns null when no connection can be made; the error is logged.
     */
    public static Connection getConnection() {
        try {
            // A missing db_password falls back to an empty password. A missing db_url makes
            // DriverManager throw, which ends in the catch below.
            return DriverManager.getConnection(SystemMessage.getString("db_url"),
                    SystemMessage.getString("db_user"), SystemMessage.getString("db_password", ""));
        } catch (Exception e) {
            logger.error("get db connection error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Closes the statement before its connection, each in its own try, so a failed statement close
     * still lets the connection close. Null arguments are skipped.
     */
    public static void closeConn(Connection conn, Statement stmt, String tag) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            logger.error(tag + " close statement error", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            logger.error(tag + " close connection error", e);
        }
    }
}
