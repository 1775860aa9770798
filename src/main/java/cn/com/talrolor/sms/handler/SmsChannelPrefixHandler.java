/*
 * Caches three prefix columns from sms_send_channel_info per channel id, reloading them from the
 * database every 60 seconds on its own thread. getInstance is synchronized, creates the instance
 * and starts the thread, so the first load runs asynchronously and getChannelPrefix can return an
 * empty map until it finishes. Each reload fills a new map and assigns the volatile reference only
 * when at least one row came back, so an empty table or a failed query keeps the previous cache.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道前缀缓存
 */
public class SmsChannelPrefixHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SmsChannelPrefixHandler.class);

    /**
     * Replaced whole on each successful reload, never modified in place, so a map a caller already
     * obtained stays unchanged.
     */
    private volatile Map<String, Map<String, String>> channelPrefix = new HashMap<>();

    private static SmsChannelPrefixHandler instance;

    public static synchronized SmsChannelPrefixHandler getInstance() {
        if (instance == null) {
            instance = new SmsChannelPrefixHandler();
            instance.start();
        }
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, Map<String, String>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select id,MOBILE_PREFIX,UNICOM_PREFIX,TELECOM_PREFIX from sms_send_channel_info";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Inner keys are mobilePrefix, unicomPrefix and telecomPrefix; a SQL NULL column
                // is stored as a null value.
                Map<String, String> item = new HashMap<>();
                String channelId = rs.getString(1);
                String mobilePrefix = rs.getString(2);
                String unicomPrefix = rs.getString(3);
                String telecomPrefix = rs.getString(4);
                item.put("mobilePrefix", mobilePrefix);
                item.put("unicomPrefix", unicomPrefix);
                item.put("telecomPrefix", telecomPrefix);
                // If two rows share an id, the later row overwrites the earlier one.
                map.put(channelId, item);
            }
            if (map.size() > 0) {
                channelPrefix = map;
            }
            log.info("sql:" + sql + ", success!,result size:" + map.size());

        } catch (Exception e) {
            log.error("SmsChannelPrefixHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SmsChannelPrefixHandler");
        }

    }

    public Map<String, Map<String, String>> getChannelPrefix() {
        return channelPrefix;
    }
}
