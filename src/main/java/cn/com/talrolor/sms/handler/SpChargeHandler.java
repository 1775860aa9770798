package cn.com.talrolor.sms.handler;

import java.util.Map;

// Placeholder until issue 4 lands.
public class SpChargeHandler {

    public static Map<String, Long> validDayMonthChargeOperate(String spId, String userId, Long allnumber, Long dayLimit, Long monthLimit, String dateStr, String subAccountBillingMode, String smsId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Map<String, Long> validDayMonthChargeMoney(String spId, long money, String userId, String subAccountBillingMode) {
        throw new UnsupportedOperationException("issue 4");
    }
}
