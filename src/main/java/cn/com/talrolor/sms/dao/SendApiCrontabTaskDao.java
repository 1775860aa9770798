/*
 * Turns one batch into record maps, at most one per operator, for later writing. Each public
 * builder picks the number list and send count for lt, yd, dx and gj and hands them to addTask,
 * which drops operators with no numbers or zero sends and stamps the creation time. The domestic
 * builders take their lists from the ValidMdnResult, the crontab builder from its white lists when
 * isWhite; the international builder counts its numbers itself.
 */
package cn.com.talrolor.sms.dao;

import cn.com.talrolor.util.ValidMdnResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * 定时任务（sms_api_crontab_task）和审核任务（sms_api_audit_task）记录：每个运营商的号码一条，
 * 由 SyncToDbFactory 按 "table" 写库
 */
public class SendApiCrontabTaskDao {

    /**
     * Thread-safe, so one formatter serves all callers; create_time is the build time, not the
     * write time.
     */
    private static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Booked send: the numbers of the batch (the white lists when isWhite), reserve is the
     * booked time.
     */
    public static List<Map<String, String>> createSmsApiCronTaskToMap(Set set, Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, int numSize, String sendType, String taskType, String auditReason, String userId, String internationalMdns, Integer internationalMdn, ValidMdnResult result, String reserve, boolean isWhite) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // isWhite switches only the three domestic lists; the international list and every count
        // come from the arguments unchanged.
        String unicomMdns = isWhite ? result.getWhiteUnicomMdns() : result.getUnicomMdns();
        String mobileMdns = isWhite ? result.getWhiteMobileMdns() : result.getMobileMdns();
        String telcomMdns = isWhite ? result.getWhiteTelcomMdns() : result.getTelcomMdns();
        // These arrays are matched to OPERATORS by index, so their order must stay unicom, mobile,
        // telecom, international.
        String[] mdns = {unicomMdns, mobileMdns, telcomMdns, internationalMdns};
        Integer[] nums = {unicomMdn, mobileMdn, telecomMdn, internationalMdn};
        for (int i = 0; i < OPERATORS.length; i++) {
            addTask(list, "sms_api_crontab_task", OPERATORS[i], mdns[i], nums[i], spId, taskId, extendAccessNum, sn, msgFmt, content, numSize, sendType, taskType, auditReason, userId, reserve);
        }
        return list;
    }

    /**
     * Domestic audit: one record per operator with numbers.
     */
    public static List<Map<String, String>> createSmsApiAuditTaskToMap(Set set, Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, int numSize, String sendType, String taskType, String auditReason, String userId, String internationalMdns, Integer internationalMdn, ValidMdnResult result, String reserve) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // result must not be null; its three domestic lists are read without a check.
        String[] mdns = {result.getUnicomMdns(), result.getMobileMdns(), result.getTelcomMdns(), internationalMdns};
        Integer[] nums = {unicomMdn, mobileMdn, telecomMdn, internationalMdn};
        for (int i = 0; i < OPERATORS.length; i++) {
            addTask(list, "sms_api_audit_task", OPERATORS[i], mdns[i], nums[i], spId, taskId, extendAccessNum, sn, msgFmt, content, numSize, sendType, taskType, auditReason, userId, reserve);
        }
        return list;
    }

    /**
     * International audit: the international numbers, length parts each.
     */
    public static List<Map<String, String>> createInterSmsApiAuditTask(Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, String sendType, String taskType, String auditReason, String userId, String internationalMdns, int length) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // numSize and send_num are derived here: 4 numbers with length 2 give send_num 8 and, in
        // addTask, length 8 / 4 = 2; length 0 makes send_num 0, so no record.
        int numSize = count(internationalMdns);
        addTask(list, "sms_api_audit_task", "gj", internationalMdns, numSize * length, spId, taskId, extendAccessNum, sn, msgFmt, content, numSize, sendType, taskType, auditReason, userId, "");
        return list;
    }

    // 联通、移动、电信、国际
    private static final String[] OPERATORS = {"lt", "yd", "dx", "gj"};

    /**
     * Adds a record when mdns holds numbers; sendNum is numbers times parts.
     */
    private static void addTask(List<Map<String, String>> list, String table, String operator, String mdns, Integer sendNum, Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, int numSize, String sendType, String taskType, String auditReason, String userId, String reserve) {
        int mdnNum = count(mdns);
        // Skips an operator with no non-blank numbers or a null or zero send count, so a builder
        // returns an empty list when every operator is skipped.
        if (mdnNum == 0 || sendNum == null || sendNum == 0) {
            return;
        }
        Map<String, String> record = new HashMap<String, String>();
        record.put("table", table);
        // String.valueOf turns a null taskId or spId into the text "null", while a null userId or
        // content stays a null entry.
        record.put("task_id", String.valueOf(taskId));
        record.put("sp_id", String.valueOf(spId));
        record.put("user_id", userId);
        record.put("extend_access_num", extendAccessNum);
        record.put("sn", sn);
        record.put("msg_fmt", msgFmt);
        record.put("content", content);
        record.put("operator", operator);
        record.put("mdns", mdns);
        record.put("mdn_num", String.valueOf(mdnNum));
        record.put("send_num", String.valueOf(sendNum));
        // Parts per number by integer division: 3 numbers with send_num 6 give 2, and a send_num
        // that does not divide evenly rounds down, e.g. 7 / 3 gives 2.
        record.put("length", String.valueOf(sendNum / mdnNum));
        // Passed through unchanged, so in the domestic builders it is the caller's count, not this
        // operator's mdn_num.
        record.put("num_size", String.valueOf(numSize));
        record.put("send_type", sendType);
        record.put("task_type", taskType);
        record.put("audit_reason", auditReason);
        record.put("reserve", reserve);
        record.put("create_time", TIME_FORMAT.format(System.currentTimeMillis()));
        list.add(record);
    }

    private static int count(String mdns) {
        int n = 0;
        // Counts only non-blank comma-separated entries: "a,,b, " counts 2, and null or blank
        // gives 0.
        if (StringUtils.isNotBlank(mdns)) {
            for (String mdn : mdns.split(",")) {
                if (StringUtils.isNotBlank(mdn)) {
                    n++;
                }
            }
        }
        return n;
    }
}
