/*
 * Maps international numbers ("00" + country code + number) to a country name using codes loaded
 * from sms_country_code. The private constructor loads the table and starts a thread that
 * refreshes it every 60 seconds. getMdnCountry finds the longest configured code that prefixes the
 * number. The map and the longest code length are static and are replaced together on each
 * successful refresh.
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
 * 国家码缓存(表sms_country_code)：国际号码为"00"+国家码+号码，按最长前缀找国家
 */
public class CountryCodeHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(CountryCodeHandler.class);

    /**
     * 国家码(不带00) -> 国家名称，每次刷新整体替换
     */
    private static Map<String, String> countryCodeMap = new HashMap<>();

    /**
     * Limits the prefix search to the longest configured code, so a lookup tries at most this many
     * prefixes.
     */
    private static int maxCodeLength = 0;

    /**
     * Must stay below countryCodeMap and maxCodeLength. Static fields initialise in textual order,
     * so declaring the instance first would let those initialisers wipe out what the constructor's
     * process loaded.
     */
    private static CountryCodeHandler instance = new CountryCodeHandler();

    public static CountryCodeHandler getInstance() {
        return instance;
    }

    private CountryCodeHandler() {
        process();
        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeps before reloading, because the constructor has already done the first
                // load.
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
        Map<String, String> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select country_code,country from sms_country_code";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            int max = 0;
            while (rs.next()) {
                String code = rs.getString(1);
                // Blank or NULL codes are skipped, and codes are trimmed, so " 44 " is stored as
                // "44".
                if (code != null && !"".equals(code.trim())) {
                    map.put(code.trim(), rs.getString(2));
                    max = Math.max(max, code.trim().length());
                }
            }
            countryCodeMap = map;
            maxCodeLength = max;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("CountryCodeHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "CountryCodeHandler");
        }
    }

    /**
     * 号码所属国家；不以00开头或国家码未配置时返回null
     */
    public static String getMdnCountry(String mdn) {
        if (mdn == null || !mdn.startsWith("00")) {
            return null;
        }
        // A local copy keeps the whole loop on one map even if a refresh swaps the field in the
        // meantime.
        Map<String, String> map = countryCodeMap;
        String number = mdn.substring(2);
        // Tries the longest prefix first. With codes "4", "44" and "441" (maximum length 3),
        // "00441234" tries "441" first and returns its country. "00449" tries "449", then "44",
        // and stops there.
        for (int len = Math.min(maxCodeLength, number.length()); len > 0; len--) {
            String country = map.get(number.substring(0, len));
            if (country != null) {
                return country;
            }
        }
        return null;
    }
}
