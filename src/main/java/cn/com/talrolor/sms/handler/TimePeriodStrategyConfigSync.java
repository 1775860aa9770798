package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.TimePeriodStrategyBO;

// Placeholder until issue 5 lands.
public class TimePeriodStrategyConfigSync {

    private static final TimePeriodStrategyConfigSync instance = new TimePeriodStrategyConfigSync();

    public static TimePeriodStrategyConfigSync getInstance() {
        return instance;
    }

    public TimePeriodStrategyBO getTimePeriodStrategyConfigSync(String spId) {
        return null;
    }
}
