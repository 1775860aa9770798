/*
 * Maps an sp to its direct channel using table sms_sp_direct_channel. The table is loaded during
 * class initialisation, and the thread reloads it at once and then every 60 seconds by building a
 * new map and swapping it in. getSpDirectChannelMap joins that channel id with the mobile prefix
 * held by SmsChannelPrefixHandler, which is read at call time. A prefix change therefore shows up
 * without waiting for this cache's own refresh. Each call returns a new JSON object.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 企业直连通道(表 sms_sp_direct_channel)：sp id -> 通道id，每60秒刷新；
 * 通道的移动前缀取自 SmsChannelPrefixHandler。
 */
public class SpDirectChannelMappingHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SpDirectChannelMappingHandler.class);

    private static final SpDirectChannelMappingHandler instance = new SpDirectChannelMappingHandler();

    static {
        instance.process();
        instance.start();
    }

    private Map<String, String> spChannelMap = new HashMap<>();

    public static SpDirectChannelMappingHandler getInstance() {
        return instance;
    }

    /**
     * 没有直连通道时返回null，否则返回 channelId 和 mobilePrefix(通道没有前缀时为空)
     */
    public JSONObject getSpDirectChannelMap(String spId) {
        String channelId = spChannelMap.get(spId);
        if (channelId == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("channelId", channelId);
        // The prefix handler's map is looked up by channel id. A channel with no entry there
        // leaves mobilePrefix out of the result.
        Map<String, String> prefix = SmsChannelPrefixHandler.getInstance().getChannelPrefix().get(channelId);
        if (prefix != null) {
            json.put("mobilePrefix", prefix.get("mobilePrefix"));
        }
        return json;
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the refresh loop keeps running.
                log.error("SpDirectChannelMappingHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, String> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select sp_id,channel_id from sms_sp_direct_channel";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Each sp has one channel: a later row for the same sp id replaces an earlier one.
                map.put(rs.getString(1), rs.getString(2));
            }
            spChannelMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("SpDirectChannelMappingHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SpDirectChannelMappingHandler");
        }
    }
}
