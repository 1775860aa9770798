/*
 * Caches the ip_type table as a map from id to param. The constructor loads it once synchronously
 * and then starts a background thread that reloads it every 60 seconds. Readers call getParam or
 * getParams and get whichever snapshot was last published.
 */
package cn.com.talrolor.sms.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemCheckUtil {
    private static Logger logger = LoggerFactory.getLogger(SystemCheckUtil.class);
    private volatile Map<String, String> map = new ConcurrentHashMap<>();
    private static SystemCheckUtil systemCheckUtil = new SystemCheckUtil();

    public static SystemCheckUtil getInstance() {
        return systemCheckUtil;
    }

    private SystemCheckUtil() {
        init();
    }

    private void init() {
        getIpType();
        new GetIpTypeThread().start();
    }

    class GetIpTypeThread extends Thread {
        @Override
        public void run() {
            try {
                // The loop ends only on interrupt; an interrupt during sleep is logged, and the
                // cache is then no longer refreshed.
                while (true) {
                    getIpType();
                    Thread.sleep(60000);
                }
            } catch (InterruptedException e) {
                logger.error("更新ip_type配置异常！" + e.getMessage(), e);
            }
        }
    }

    private void getIpType() {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        // A new map is filled and only then assigned to the volatile field, so readers see either
        // the old table or the complete new one. On a null connection or any exception, the
        // previous map stays.
        Map<String, String> map = new HashMap<String, String>();
        try {
            String sql = "select id,param from ip_type";
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.info("查询ip_type表异常！连接为空！");
                return;
            }
            selectStatement = conn.prepareStatement(sql);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                // Ids become string keys: id 7 is stored under "7", the form getParam expects.
                map.put(rs.getInt("id") + "", rs.getString("param"));
            }
            this.map = map;
            logger.info("更新ip_type表缓存！" + map);
        } catch (Exception e) {
            logger.error("查询ip_type表异常！" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, selectStatement, "getIpType");
        }
    }

    public String getParam(String typeId) {
        return map.get(typeId);
    }

    /**
     * Returns the current map object itself; a caller that holds it keeps the old snapshot after
     * the next reload.
     */
    public Map<String, String> getParams() {
        return map;
    }

    public static void main(String[] args) {
        Map<String, String> map = getInstance().getParams();
        System.out.println(map);
    }
}
