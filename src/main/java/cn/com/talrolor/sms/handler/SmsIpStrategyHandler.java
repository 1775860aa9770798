package cn.com.talrolor.sms.handler;

import com.alibaba.fastjson.JSONObject;

// Placeholder until issue 7 lands.
public class SmsIpStrategyHandler {

    private static final SmsIpStrategyHandler instance = new SmsIpStrategyHandler();

    public static SmsIpStrategyHandler getInstance() {
        return instance;
    }

    public JSONObject getSmsIpStrategyJson() {
        throw new UnsupportedOperationException("issue 7");
    }
}
