/*
 * Caches table sms_sp_sign_extend in two maps of config lists, keyed by concatenated strings: one
 * map for rows with a sign group and one for rows without. The static block loads the table during
 * class initialisation and starts the thread, which reloads at once and then every 60 seconds.
 * Both maps are built in full and then assigned one after the other, only when the query succeeds.
 * A failed load therefore keeps both old maps.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SpSignExtendCacheBO;
import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名库(签名扩展配置)缓存，表 sms_sp_sign_extend，每60秒刷新。
 * 主通道: key = sp_id + 签名 (sp_id 为 0 时对所有sp生效)；子通道: key = gid + 签名。
 */
public class SpSignExtendConfigNewHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SpSignExtendConfigNewHandler.class);

    private static final SpSignExtendConfigNewHandler instance = new SpSignExtendConfigNewHandler();

    static {
        instance.process();
        instance.start();
    }

    private Map<String, List<SpSignExtendCacheBO>> spSignExtendMap = new HashMap<>();

    private Map<String, List<SpSignExtendCacheBO>> spSignExtendSubMap = new HashMap<>();

    public static SpSignExtendConfigNewHandler getInstance() {
        return instance;
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                log.error("SpSignExtendConfigNewHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, List<SpSignExtendCacheBO>> map = new HashMap<>();
        Map<String, List<SpSignExtendCacheBO>> subMap = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select sp_id,gid,sign,domain,ext_code,ext_mode,phones,template from sms_sp_sign_extend";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns are read by label, so the names here must match the select list.
                SpSignExtendCacheBO bo = new SpSignExtendCacheBO();
                bo.setDomain(rs.getString("domain"));
                bo.setExtCode(rs.getString("ext_code"));
                bo.setMode(rs.getString("ext_mode"));
                bo.setPhones(rs.getString("phones"));
                bo.setTemplate(rs.getString("template"));
                // isNotBlank treats a whitespace-only gid as absent, so such rows go to the main
                // map.
                String gid = rs.getString("gid");
                String sign = rs.getString("sign");
                // 有签名组的是子通道配置
                if (StringUtils.isNotBlank(gid)) {
                    // The key is gid and sign joined with no separator: gid "g1" with sign "【A】"
                    // gives "g1【A】". A null sign is appended as the text "null". Rows with the
                    // same key share one list, in result-set order.
                    subMap.computeIfAbsent(gid + sign, k -> new ArrayList<>()).add(bo);
                } else {
                    // Example: sp_id "1001" with sign "【A】" gives the key "1001【A】".
                    map.computeIfAbsent(rs.getString("sp_id") + sign, k -> new ArrayList<>()).add(bo);
                }
            }
            spSignExtendMap = map;
            spSignExtendSubMap = subMap;
            log.info("sql:" + sql + ", success!,main size:" + map.size() + ",sub size:" + subMap.size());
        } catch (Exception e) {
            log.error("SpSignExtendConfigNewHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SpSignExtendConfigNewHandler");
        }
    }

    /**
     * Returns the live map reference. A refresh replaces the map rather than changing it, so
     * callers should not modify it.
     */
    public Map<String, List<SpSignExtendCacheBO>> getSpSignExtendMap() {
        return spSignExtendMap;
    }

    public Map<String, List<SpSignExtendCacheBO>> getSpSignExtendSubMap() {
        return spSignExtendSubMap;
    }
}
