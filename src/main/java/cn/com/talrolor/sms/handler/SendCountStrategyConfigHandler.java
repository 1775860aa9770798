/*
 * Tracks which SPs have the send-count strategy turned on and builds the hourly Redis key under
 * which their numbers are counted. The instance is created lazily by the synchronized getInstance.
 * That call loads the SP ids before returning and starts a daemon thread that reloads them every
 * Const.CACHE_15_SEC seconds. Each reload replaces the set as a whole, so
 * getSendCountStrategyIsEnable always checks one complete snapshot.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.util.Const;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送量统计策略: the SPs whose send_count_strategy column is "1", reloaded every CACHE_15_SEC
 * seconds. Their submitted numbers are counted under send_count_<spId>_<yyyyMMddHH>.
 */
public class SendCountStrategyConfigHandler extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(SendCountStrategyConfigHandler.class);

    /**
     * Not final: it stays null until the first getInstance call creates it under the class lock.
     */
    private static SendCountStrategyConfigHandler instance;

    private static final FastDateFormat HOUR_FORMAT = FastDateFormat.getInstance("yyyyMMddHH");

    /**
     * Replaced as a whole on each refresh.
     */
    private Set<String> enableSpIds = new HashSet<String>();

    /**
     * The first call loads the config before returning, then starts the thread.
     */
    public static synchronized SendCountStrategyConfigHandler getInstance() {
        if (instance == null) {
            instance = new SendCountStrategyConfigHandler();
            instance.process();
            // As a daemon thread, the refresh loop does not keep the JVM running once the other
            // threads have ended.
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The multiplication is done in long arithmetic, giving the sleep time in
                // milliseconds.
                Thread.sleep(Const.CACHE_15_SEC * 1000L);
            } catch (InterruptedException e) {
                logger.error("SendCountStrategyConfigHandler sleep error", e);
            }
            process();
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Set<String> spIds = new HashSet<String>();
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select id from sms_sp_info where send_count_strategy = ?");
            // The flag is bound as the string "1", so only rows whose send_count_strategy equals
            // "1" are enabled.
            stmt.setString(1, "1");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                spIds.add(rs.getString(1));
            }
            // Assigned only after every row has been read; a failed query keeps the previous set.
            enableSpIds = spIds;
            logger.info("send count strategy sp: " + spIds);
        } catch (Exception e) {
            logger.error("SendCountStrategyConfigHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SendCountStrategyConfigHandler");
        }
    }

    public boolean getSendCountStrategyIsEnable(String spId) {
        return enableSpIds.contains(spId);
    }

    public String getCacheKey(String spId) {
        // The key changes every hour. For SP "12" it is "send_count_12_" followed by the ten
        // digits of the current yyyyMMddHH, so each SP gets a separate counter for each hour.
        return "send_count_" + spId + "_" + HOUR_FORMAT.format(System.currentTimeMillis());
    }
}
