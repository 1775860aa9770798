/*
 * Caches the sensitive words per channel from sms_channel_word, refreshed every 60 seconds by this
 * thread. The static block loads once before the thread starts, so getChannelWordMap returns data
 * from the first call. Each refresh builds a new map and replaces the field in one assignment. A
 * failed refresh keeps the previous map.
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
 * 通道敏感词缓存(表 sms_channel_word)：通道id -> 敏感词列表("a%;%b"为词组)，每60秒刷新
 */
public class ChannelWordLimitHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(ChannelWordLimitHandler.class);

    /**
     * The logger is declared above the instance so that it is already set when the static block
     * below runs process.
     */
    private static final ChannelWordLimitHandler instance = new ChannelWordLimitHandler();

    static {
        instance.process();
        instance.start();
    }

    /**
     * Callers receive this map itself, not a copy.
     */
    private Map<String, List<String>> channelWordMap = new HashMap<>();

    public static ChannelWordLimitHandler getInstance() {
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                log.error("ChannelWordLimitHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, List<String>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select channel_id,word from sms_channel_word";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Words are kept in row order, and duplicate rows for a channel are kept as
                // duplicate entries.
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            // The swap happens only after the whole result set has been read, so a half-built map
            // is never seen.
            channelWordMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("ChannelWordLimitHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "ChannelWordLimitHandler");
        }
    }

    public Map<String, List<String>> getChannelWordMap() {
        return channelWordMap;
    }
}
