package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.OverSpeedResult;
import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.util.JedisUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 超速策略: the numbers an SP submits are counted per second in Redis (os_<spId>_<epochSecond>).
 * Past its speed (SP column over_speed_limit, numbers per second) the batch gets the SP's
 * over_speed_strategy ("audit" or "intercept") with the batch's numbers as fail list.
 */
public class OverSpeedStrategyHandler {

    private static final Logger logger = LoggerFactory.getLogger(OverSpeedStrategyHandler.class);

    private static final OverSpeedStrategyHandler instance = new OverSpeedStrategyHandler();

    public static OverSpeedStrategyHandler getInstance() {
        return instance;
    }

    /**
     * Null when the SP has no speed (blank or 0) or strategy set, or is within its speed.
     */
    public OverSpeedResult executeOverSpeedStrategy(SmsRequest smsRequest, Map<String, String> map) {
        String limit = map.get("over_speed_limit");
        String strategy = map.get("over_speed_strategy");
        if (StringUtils.isBlank(limit) || StringUtils.isBlank(strategy)) {
            return null;
        }
        long max = Long.parseLong(limit.trim());
        if (max <= 0) {
            return null;
        }
        String mobiles = smsRequest.getMobiles();
        int count = mobiles.split(",").length;
        String key = "os_" + smsRequest.getSpId() + "_" + System.currentTimeMillis() / 1000;
        long speed = JedisUtil.incrBy(key, count);
        if (speed == count) {
            JedisUtil.expire(key, 2);
        }
        logger.info(smsRequest.getSmsId() + ",spId:" + smsRequest.getSpId() + ",speed:" + speed + ",limit:" + limit);
        if (speed <= max) {
            return null;
        }
        OverSpeedResult result = new OverSpeedResult();
        result.setResult(strategy);
        result.setFailList(mobiles);
        return result;
    }
}
