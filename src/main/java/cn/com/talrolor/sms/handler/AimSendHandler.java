package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsRequest;
import java.util.Map;

// Placeholder until issue 7 lands.
public class AimSendHandler {

    private static final AimSendHandler instance = new AimSendHandler();

    public static AimSendHandler getInstance() {
        return instance;
    }

    public String validAndBuildAimSmsSend(SmsRequest smsRequest, Map<String, String> map) {
        throw new UnsupportedOperationException("issue 7");
    }
}
