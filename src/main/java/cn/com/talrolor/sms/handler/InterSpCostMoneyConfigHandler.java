/*
 * Caches which SP is charged for another SP's international messages (sms_inter_sp_cost_config:
 * sp_id → convert_sp_id). The private constructor loads the table and then starts a thread that
 * reloads it every 60 seconds. Each reload builds a new map and swaps it in only after reading
 * every row, so a failed reload leaves the previous mapping in use.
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
 * 国际短信扣费转换sp缓存(表sms_inter_sp_cost_config)：sp -> 代为扣费的sp
 */
public class InterSpCostMoneyConfigHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(InterSpCostMoneyConfigHandler.class);

    /**
     * Declared after the logger so that the constructor's process call can log.
     */
    private static final InterSpCostMoneyConfigHandler instance = new InterSpCostMoneyConfigHandler();

    private Map<String, String> costMoneyConvertMap = new HashMap<>();

    public static InterSpCostMoneyConfigHandler getInstance() {
        return instance;
    }

    private InterSpCostMoneyConfigHandler() {
        process();
        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Sleeps before reloading, because the constructor has already loaded the table
                // once.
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
            String sql = "select sp_id,convert_sp_id from sms_inter_sp_cost_config";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // If sp_id appears more than once, the last row read wins.
                map.put(rs.getString(1), rs.getString(2));
            }
            costMoneyConvertMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            log.error("InterSpCostMoneyConfigHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "InterSpCostMoneyConfigHandler");
        }
    }

    /**
     * 未配置时返回null
     */
    public String getCostMoneyConvertSp(String spId) {
        // The lookup goes through the field each time, so it always sees the most recently
        // swapped-in map.
        return costMoneyConvertMap.get(spId);
    }
}
