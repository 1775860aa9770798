/*
 * Builds plain String maps, one per record, each tagged with its target table under "table" and
 * stamped with the build time as create_time. No database access happens here; the maps only
 * describe rows.
 */
package cn.com.talrolor.sms.dao;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Builds the record maps of API tasks; SyncToDbFactory writes them to the table named by
 * "table".
 */
public class SendTaskDAO {

    /**
     * FastDateFormat is thread-safe, so the one instance is shared by all callers.
     */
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
        // Reuses the plain record and adds user_id from createid, the key under which
        // SpInfoDAO.getSpById stores the user id. A null map throws, and a map without createid
        // gives a null user_id.
        Map<String, String> record = CreateRejectLogToMap(spId, mobiles, content, resp);
        record.put("user_id", map.get("createid"));
        return record;
    }

    /**
     * The task of an accepted batch, for sms_send_task_api. The per-operator counts are numbers
     * times parts; num_size is the number count.
     */
    public static Map<String, String> createSendTaskToMap(String groupid, String feeType, Long spId, String content,
            int length, Long taskId, Integer unicomMdn, Integer otherMdn, int numSize, Integer mobileMdn,
            Integer telecomMdn, int status, String extendAccessNum, String userId, String taskType,
            Integer internationalMdn) {
        Map<String, String> record = new HashMap<String, String>();
        record.put("table", "sms_send_task_api");
        record.put("task_id", String.valueOf(taskId));
        record.put("sp_id", String.valueOf(spId));
        record.put("group_id", groupid);
        record.put("fee_type", feeType);
        record.put("content", content);
        record.put("length", String.valueOf(length));
        record.put("num_size", String.valueOf(numSize));
        // String.valueOf on a null Integer count stores the text "null", not an empty value; as an
        // example of the count itself, 3 unicom numbers of 2 parts each are passed as 6.
        record.put("unicom_num", String.valueOf(unicomMdn));
        record.put("mobile_num", String.valueOf(mobileMdn));
        record.put("telecom_num", String.valueOf(telecomMdn));
        record.put("other_num", String.valueOf(otherMdn));
        record.put("international_num", String.valueOf(internationalMdn));
        // status is stored as given; nothing here restricts its values.
        record.put("status", String.valueOf(status));
        record.put("extend_access_num", extendAccessNum);
        record.put("user_id", userId);
        record.put("task_type", taskType);
        record.put("create_time", TIME_FORMAT.format(System.currentTimeMillis()));
        return record;
    }
}
