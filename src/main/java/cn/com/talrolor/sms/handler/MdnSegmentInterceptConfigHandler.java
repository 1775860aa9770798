/*
 * Caches the number prefixes to intercept per SP from sms_mdn_segment_intercept, grouped by sp_id.
 * The static block loads once and then starts the thread, which reloads every 60 seconds. Each
 * reload builds a new map and replaces the field only after every row is read. A failed reload
 * keeps the old data.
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
 * 号码段拦截配置(表 sms_mdn_segment_intercept)：sp id -> 拦截的号码前缀，每60秒刷新
 */
public class MdnSegmentInterceptConfigHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(MdnSegmentInterceptConfigHandler.class);

    private static final MdnSegmentInterceptConfigHandler instance = new MdnSegmentInterceptConfigHandler();

    static {
        // process runs synchronously here, so getMdnNumberList has data from its first call. The
        // thread's first pass then reloads straight away, because run calls process before it
        // sleeps.
        instance.process();
        instance.start();
    }

    private Map<String, List<String>> mdnSegmentMap = new HashMap<>();

    public static MdnSegmentInterceptConfigHandler getInstance() {
        return instance;
    }

    /**
     * 没有配置时返回null
     */
    public static List<String> getMdnNumberList(String spId) {
        // Returns the cached list itself, not a copy. An SP with no rows gets null rather than an
        // empty list.
        return instance.mdnSegmentMap.get(spId);
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                log.error("MdnSegmentInterceptConfigHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, List<String>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select sp_id,mdn_segment from sms_mdn_segment_intercept";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Prefixes are kept in row order; duplicate rows produce duplicate entries in the
                // list.
                map.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            // Swapped in as a whole, so callers see either the old map or the new one.
            mdnSegmentMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("MdnSegmentInterceptConfigHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "MdnSegmentInterceptConfigHandler");
        }
    }
}
