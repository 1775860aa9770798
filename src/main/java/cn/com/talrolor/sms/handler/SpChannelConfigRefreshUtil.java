/*
 * Caches table sms_sp_channel_config as a map from sp id to a list of string maps, one per row,
 * each holding channelid and opertorType. The static block loads the table once during class
 * initialisation and starts the refresh thread, which reloads at once and then every 60 seconds. A
 * load builds a new map and swaps it in only after the query finishes, so a failed load keeps the
 * previous data. getSpChannelConfigLocalCache is static and reads through the single instance.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sp的通道配置缓存(表 sms_sp_channel_config)：每个sp的通道id(channelid)及其运营商(opertorType: 1联通 2电信 3移动)，每60秒刷新
 */
public class SpChannelConfigRefreshUtil extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SpChannelConfigRefreshUtil.class);

    private static final SpChannelConfigRefreshUtil instance = new SpChannelConfigRefreshUtil();

    static {
        instance.process();
        instance.start();
    }

    private Map<String, List<Map<String, String>>> spChannelConfig = new HashMap<>();

    public static SpChannelConfigRefreshUtil getInstance() {
        return instance;
    }

    /**
     * 没有配置时返回空列表
     */
    public static List<Map<String, String>> getSpChannelConfigLocalCache(String spId) {
        // A miss creates a fresh list on each call, so a caller that adds to it does not change
        // the cache. A hit, however, returns the cached list itself.
        return instance.spChannelConfig.getOrDefault(spId, new ArrayList<>());
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                log.error("SpChannelConfigRefreshUtil sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, List<Map<String, String>>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select sp_id,channel_id,opertor_type from sms_sp_channel_config";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> item = new HashMap<>();
                item.put("channelid", rs.getString(2));
                item.put("opertorType", rs.getString(3));
                // computeIfAbsent starts a list for a new sp id, and further rows for the same sp
                // are appended in result-set order.
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(item);
            }
            spChannelConfig = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("SpChannelConfigRefreshUtil process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SpChannelConfigRefreshUtil");
        }
    }
}
