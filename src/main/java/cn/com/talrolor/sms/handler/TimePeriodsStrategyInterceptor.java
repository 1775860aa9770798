package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.TimePeriodStrategyBO;

// Placeholder until issue 5 lands.
public class TimePeriodsStrategyInterceptor {

    private static final TimePeriodsStrategyInterceptor instance = new TimePeriodsStrategyInterceptor();

    public static TimePeriodsStrategyInterceptor getInstance() {
        return instance;
    }

    public String validTimePeriodsStrategy(TimePeriodStrategyBO strategy, String spId, String mobiles) {
        throw new UnsupportedOperationException("issue 5");
    }
}
