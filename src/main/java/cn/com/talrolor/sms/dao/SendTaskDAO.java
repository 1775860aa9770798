package cn.com.talrolor.sms.dao;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Builds the record maps of API tasks; SyncToDbFactory writes them to the table named by
 * "table".
 */
public class SendTaskDAO {

    private static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * A rejected submission, for sms_api_reject_log.
     */
    public static Map<String, String> CreateRejectLogToMap(String spId, String mobiles, String content, String resp) {
        Map<String, String> record = new HashMap<String, String>();
        record.put("table", "sms_api_reject_log");
        record.put("sp_id", spId);
        record.put("mobiles", mobiles);
        record.put("content", content);
        record.put("resp", resp);
        record.put("create_time", TIME_FORMAT.format(System.currentTimeMillis()));
        return record;
    }

    /**
     * The same record with the submitting user taken from the SP map.
     */
    public static Map<String, String> CreateRejectLogToMap(String spId, String mobiles, String content, String resp,
            Map<String, String> map) {
        Map<String, String> record = CreateRejectLogToMap(spId, mobiles, content, resp);
        record.put("user_id", map.get("createid"));
        return record;
    }

    // Placeholder until issue 6 lands.
    public static Map<String, String> createSendTaskToMap(String groupid, String feeType, Long spId, String content,
            int length, Long taskId, Integer unicomMdn, Integer otherMdn, int numSize, Integer mobileMdn,
            Integer telecomMdn, int status, String extendAccessNum, String userId, String taskType,
            Integer internationalMdn) {
        throw new UnsupportedOperationException("issue 6");
    }
}
