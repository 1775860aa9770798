package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.OverSpeedResult;
import cn.com.talrolor.sms.bo.SmsRequest;
import java.util.Map;

// Placeholder until issue 4 lands.
public class OverSpeedStrategyHandler {

    private static final OverSpeedStrategyHandler instance = new OverSpeedStrategyHandler();

    public static OverSpeedStrategyHandler getInstance() {
        return instance;
    }

    public OverSpeedResult executeOverSpeedStrategy(SmsRequest smsRequest, Map<String, String> map) {
        throw new UnsupportedOperationException("issue 4");
    }
}
