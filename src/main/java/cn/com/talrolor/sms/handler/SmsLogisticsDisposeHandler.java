package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsLogisticsPreventFraudBO;

// Placeholder until issue 5 lands.
public class SmsLogisticsDisposeHandler {

    private static final SmsLogisticsDisposeHandler instance = new SmsLogisticsDisposeHandler();

    public static SmsLogisticsDisposeHandler getInstance() {
        return instance;
    }

    public int dispose(SmsLogisticsPreventFraudBO config, String content, String taskId, String mobiles) {
        throw new UnsupportedOperationException("issue 5");
    }
}
