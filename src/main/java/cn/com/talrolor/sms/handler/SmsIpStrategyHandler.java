/*
 * Keeps an in-memory copy of table sms_ip_strategy, grouped by sp id, where each sp maps to a JSON
 * array of rule objects in id order. getInstance builds the single instance on its first call,
 * loads the table once before returning and then starts the thread, whose loop reloads it every 60
 * seconds. Each load fills a fresh object and assigns the field only after every row has been
 * parsed. Readers therefore see either the old map or the new one whole, and a failed load leaves
 * the previous map in use.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.DbUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP短信策略缓存: sp id -> 规则数组(channelId, factory, sign[], template[])
 */
public class SmsIpStrategyHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SmsIpStrategyHandler.class);

    /**
     * Replaced as a whole on each refresh.
     */
    private JSONObject smsIpStrategyJson = new JSONObject();

    private static SmsIpStrategyHandler instance;

    /**
     * The first call loads the data before it returns. The started thread then reloads at once, so
     * the table is read twice at start-up, and after that once a minute.
     */
    public static SmsIpStrategyHandler getInstance() {
        if (instance == null) {
            instance = new SmsIpStrategyHandler();
            instance.process();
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
        JSONObject json = new JSONObject();
        try {
            conn = DbUtil.getConnection();
            // sign 和 template 列存 JSON 数组文本
            String sql = "select sp_id,channel_id,factory,sign,template from sms_ip_strategy order by id";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String spId = rs.getString(1);
                JSONObject item = new JSONObject();
                item.put("channelId", rs.getString(2));
                item.put("factory", rs.getString(3));
                String sign = rs.getString(4);
                String template = rs.getString(5);
                // Null or empty text becomes an empty array. Any other text must be a JSON array;
                // otherwise parseArray throws, the whole refresh is abandoned and the old map
                // stays.
                item.put("sign", (sign == null || "".equals(sign)) ? new JSONArray() : JSONArray.parseArray(sign));
                item.put("template", (template == null || "".equals(template)) ? new JSONArray() : JSONArray.parseArray(template));
                // Rows that share an sp id are appended to that sp's array, so rule order inside
                // an sp follows the id column of the query.
                JSONArray rules = json.getJSONArray(spId);
                if (rules == null) {
                    rules = new JSONArray();
                    json.put(spId, rules);
                }
                rules.add(item);
            }
            smsIpStrategyJson = json;
            log.info("sql:" + sql + ", success!,result size:" + json.size());
        } catch (Exception e) {
            log.error("SmsIpStrategyHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "SmsIpStrategyHandler");
        }
    }

    public JSONObject getSmsIpStrategyJson() {
        return smsIpStrategyJson;
    }
}
