/*
 * Caches international prices from sms_country_price as price group → country → price, keeping the
 * price as a string. The private constructor loads the table and then starts a thread that
 * refreshes it every 60 seconds. Each refresh builds a new nested map and swaps it in with a
 * single assignment. On failure the old map is kept.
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
 * 国际价格缓存(表sms_country_price)：价格组 -> 国家 -> 价格
 */
public class CountryPriceHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(CountryPriceHandler.class);

    /**
     * Declared after the logger, so logging inside the constructor's process call already has a
     * logger.
     */
    private static final CountryPriceHandler instance = new CountryPriceHandler();

    /**
     * 每次刷新整体替换
     */
    private Map<String, Map<String, String>> countryPriceMap = new HashMap<>();

    public static CountryPriceHandler getInstance() {
        return instance;
    }

    private CountryPriceHandler() {
        process();
        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process();
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<String, Map<String, String>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select price_group,country,price from sms_country_price";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // The inner map for a group is created the first time that group appears. Later
                // rows for the same group are added to it.
                Map<String, String> group = map.get(rs.getString(1));
                if (group == null) {
                    group = new HashMap<>();
                    map.put(rs.getString(1), group);
                }
                // If two rows have the same group and country, the later row's price replaces the
                // earlier one.
                group.put(rs.getString(2), rs.getString(3));
            }
            countryPriceMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("CountryPriceHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "CountryPriceHandler");
        }
    }

    /**
     * Returns the live map. Callers holding it keep the old data after a refresh replaces the
     * field.
     */
    public Map<String, Map<String, String>> getCountryPriceMap() {
        return countryPriceMap;
    }
}
