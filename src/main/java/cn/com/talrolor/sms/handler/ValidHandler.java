package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.ValidMdnResult;
import java.util.Date;
import java.util.Map;

// Placeholder until issue 3 lands.
public class ValidHandler {

    public static int isValid(String mdns) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int isValidMdn(String mdn) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String validSpStatus(Map<String, String> map) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String validSn(String inter, String sn, int length) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String addSpSign(String oldSign, String content, String sign, String site) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String validSendTime(String taskId, Date now, String beginTime, String endTime, String sendType, String planSendTime) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static boolean isCodeContent(String content) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static int getTaskStatus(String spAuditType, int numSize, String spAuditNumber, boolean isCodeContent, boolean isAudit) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static String validContent(String content, String isAuditWord, String type, String spId, String sensitiveWordType) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static ValidMdnResult getWhiteOrCommonMdn(String[] phoneNums, Long id, String network, int length, String isAuditBlack, String grade, String sendProvince, String unsendProvince, String content, Map<String, String> map, String beautyPhoneFlag, String contentType, String systemLimitFlag, String isBlack, String isBatchBlack, String taskId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
