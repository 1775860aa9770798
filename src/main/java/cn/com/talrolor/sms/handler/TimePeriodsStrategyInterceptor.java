/*
 * Applies one sp's time-period strategy. When the current time falls inside the configured
 * begin-end window it logs and returns the stored strategy text unchanged; otherwise it returns
 * "pass". It holds no state.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.TimePeriodStrategyBO;
import cn.com.talrolor.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 时间段策略：当前时间在策略时间段内返回策略("reject"/"audit")，否则返回"pass"
 */
public class TimePeriodsStrategyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TimePeriodsStrategyInterceptor.class);

    private static final TimePeriodsStrategyInterceptor instance = new TimePeriodsStrategyInterceptor();

    public static TimePeriodsStrategyInterceptor getInstance() {
        return instance;
    }

    public String validTimePeriodsStrategy(TimePeriodStrategyBO strategy, String spId, String mobiles) {
        // strategy must not be null. Its strategy value is returned exactly as stored, so any
        // value other than the documented ones reaches the caller as it is.
        if (StringUtil.checkTimePeriod(strategy.getBeginTime(), strategy.getEndTime())) {
            log.info("spId:" + spId + ",时间段策略:" + strategy.getId() + "," + strategy.getBeginTime() + "-"
                    + strategy.getEndTime() + "," + strategy.getStrategy() + ",mobiles:" + mobiles);
            return strategy.getStrategy();
        }
        return "pass";
    }
}
