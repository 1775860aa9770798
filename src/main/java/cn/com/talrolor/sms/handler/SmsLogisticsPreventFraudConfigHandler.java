package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsLogisticsPreventFraudBO;

// Placeholder until issue 5 lands.
public class SmsLogisticsPreventFraudConfigHandler {

    private static final SmsLogisticsPreventFraudConfigHandler instance = new SmsLogisticsPreventFraudConfigHandler();

    public static SmsLogisticsPreventFraudConfigHandler getInstance() {
        return instance;
    }

    public SmsLogisticsPreventFraudBO getLogisticsPreventFraudConfig(String spId) {
        return null;
    }
}
