package cn.com.talrolor.sms.dao;

import cn.com.talrolor.util.ValidMdnResult;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Placeholder until issue 6 lands.
public class SendApiCrontabTaskDao {

    public static List<Map<String, String>> createSmsApiCronTaskToMap(Set set, Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, int numSize, String sendType, String taskType, String auditReason, String userId, String internationalMdns, Integer internationalMdn, ValidMdnResult result, String reserve, boolean isWhite) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static List<Map<String, String>> createSmsApiAuditTaskToMap(Set set, Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, int numSize, String sendType, String taskType, String auditReason, String userId, String internationalMdns, Integer internationalMdn, ValidMdnResult result, String reserve) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static List<Map<String, String>> createInterSmsApiAuditTask(Long spId, Long taskId, String extendAccessNum, String sn, String msgFmt, String content, String sendType, String taskType, String auditReason, String userId, String internationalMdns, int length) {
        throw new UnsupportedOperationException("issue 6");
    }
}
