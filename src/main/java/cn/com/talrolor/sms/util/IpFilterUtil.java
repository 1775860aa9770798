package cn.com.talrolor.sms.util;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.util.ValidMdnResult;
import java.util.Map;
import java.util.Set;

// Placeholder until issue 7 lands.
public class IpFilterUtil {

    public static boolean sendBloomIp(Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type, String typeName) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean xiaomi(Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static boolean sendKxcheck(Set set, Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, String extendAccessNum, String taskType, String auditReason, ValidMdnResult result) {
        throw new UnsupportedOperationException("issue 7");
    }
}
