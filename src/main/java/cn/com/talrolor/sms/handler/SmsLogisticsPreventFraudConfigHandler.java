/*
 * Caches table sms_logistics_prevent_fraud as a map from sp id to one config object holding the
 * id, the logistics words and the fraud words. The static block loads the table while the class
 * initialises, so getInstance callers see data at once, and then starts the thread. The thread
 * reloads immediately and then every 60 seconds. Each load fills a new map and replaces the field
 * only after all rows are read, so a query error leaves the previous map in use.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsLogisticsPreventFraudBO;
import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物流反诈配置缓存(表 sms_logistics_prevent_fraud)：sp id -> 配置，每60秒刷新
 */
public class SmsLogisticsPreventFraudConfigHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SmsLogisticsPreventFraudConfigHandler.class);

    private static final SmsLogisticsPreventFraudConfigHandler instance = new SmsLogisticsPreventFraudConfigHandler();

    static {
        instance.process();
        instance.start();
    }

    private Map<String, SmsLogisticsPreventFraudBO> configMap = new HashMap<>();

    public static SmsLogisticsPreventFraudConfigHandler getInstance() {
        return instance;
    }

    /**
     * 没有配置时返回null
     */
    public SmsLogisticsPreventFraudBO getLogisticsPreventFraudConfig(String spId) {
        return configMap.get(spId);
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the refresh loop keeps running.
                log.error("SmsLogisticsPreventFraudConfigHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, SmsLogisticsPreventFraudBO> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select id,sp_id,logistics_words,fraud_words from sms_logistics_prevent_fraud";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                SmsLogisticsPreventFraudBO bo = new SmsLogisticsPreventFraudBO();
                bo.setId(rs.getString(1));
                bo.setLogisticsWords(rs.getString(3));
                bo.setFraudWords(rs.getString(4));
                // Entries are keyed on sp_id. When several rows share an sp id, the row read last
                // replaces the earlier ones, and the query has no order by.
                map.put(rs.getString(2), bo);
            }
            configMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("SmsLogisticsPreventFraudConfigHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SmsLogisticsPreventFraudConfigHandler");
        }
    }
}
