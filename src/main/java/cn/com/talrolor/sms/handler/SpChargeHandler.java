/*
 * Charges an SP in Redis by sending a Lua script with EVAL, so no other Redis command runs between
 * the balance and limit checks and the decrements. Each public method builds the key and argument
 * lists in the order its script reads them, passes them to charge, and gets back the flag and the
 * balance in a map. The key helpers build the names used by both methods. Only the count mode
 * reads and increments the day and month counters.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.util.Const;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 企业扣费: balances and day/month counts in Redis. The balance is the string key bl_<spId> (set by
 * the operator: parts for the count mode, money in price units for the money mode); with
 * sub-account billing mode "1" it is the user's key bl_<spId>_<userId>. The parts charged per SP
 * are counted in bl_day_<spId>_<yyyy-MM-dd> and bl_month_<spId>_<yyyy-MM>. A limit of 0 or less
 * means no limit. Both methods answer {"flag": 0 charged / 1 refused, "value": balance left}.
 */
public class SpChargeHandler {

    private static final Logger logger = LoggerFactory.getLogger(SpChargeHandler.class);

    // 校验余额和日/月上限, 通过则扣减余额并累加日/月条数 (一次原子执行)
    private static final String CHARGE_OPERATE_SCRIPT = "local n = tonumber(ARGV[1])\n"
            + "local balance = tonumber(redis.call('get', KEYS[1]) or '0')\n"
            + "local day = tonumber(redis.call('get', KEYS[2]) or '0')\n"
            + "local month = tonumber(redis.call('get', KEYS[3]) or '0')\n"
            + "local dayLimit = tonumber(ARGV[2])\n"
            + "local monthLimit = tonumber(ARGV[3])\n"
            + "if balance < n or (dayLimit > 0 and day + n > dayLimit) or (monthLimit > 0 and month + n > monthLimit) then\n"
            + "  return {1, balance}\n"
            + "end\n"
            + "redis.call('incrby', KEYS[2], n)\n"
            + "redis.call('expire', KEYS[2], 172800)\n"
            + "redis.call('incrby', KEYS[3], n)\n"
            + "redis.call('expire', KEYS[3], 2764800)\n"
            + "return {0, redis.call('decrby', KEYS[1], n)}";

    // 校验金额, 通过则扣减
    private static final String CHARGE_MONEY_SCRIPT = "local n = tonumber(ARGV[1])\n"
            + "local balance = tonumber(redis.call('get', KEYS[1]) or '0')\n"
            + "if balance < n then\n"
            + "  return {1, balance}\n"
            + "end\n"
            + "return {0, redis.call('decrby', KEYS[1], n)}";

    /**
     * 按条数扣费, 校验日/月发送上限. dateStr is yyyy-MM-dd.
     */
    public static Map<String, Long> validDayMonthChargeOperate(String spId, String userId, Long allnumber, Long dayLimit, Long monthLimit, String dateStr, String subAccountBillingMode, String smsId) {
        // The key order must match KEYS[1], KEYS[2] and KEYS[3] in the script: balance, then day,
        // then month.
        List<String> keys = Arrays.asList(getBalanceKey(spId, userId, subAccountBillingMode), getDayKey(spId, dateStr),
                getMonthKey(spId, dateStr));
        // Missing keys read as 0. Example: balance 100, n 5, dayLimit 10 and a day count of 8 give
        // 8+5=13, which is over 10, so the script returns {1, 100} and changes nothing. With a day
        // count of 4 it adds 5 to both counters, sets their expiry to 2 days and 32 days, and
        // returns {0, 95}.
        Map<String, Long> result = charge(CHARGE_OPERATE_SCRIPT, keys,
                Arrays.asList(String.valueOf(allnumber), String.valueOf(dayLimit), String.valueOf(monthLimit)));
        logger.info(smsId + ",spId:" + spId + ",userId:" + userId + ",allnumber:" + allnumber + ",dayLimit:" + dayLimit
                + ",monthLimit:" + monthLimit + ",charge:" + result);
        return result;
    }

    /**
     * 按金额扣费
     */
    public static Map<String, Long> validDayMonthChargeMoney(String spId, long money, String userId, String subAccountBillingMode) {
        // Only the balance is checked. Example: with balance 30 and money 50 the script returns
        // {1, 30}; with balance 80 it returns {0, 30}.
        Map<String, Long> result = charge(CHARGE_MONEY_SCRIPT,
                Arrays.asList(getBalanceKey(spId, userId, subAccountBillingMode)), Arrays.asList(String.valueOf(money)));
        logger.info("spId:" + spId + ",userId:" + userId + ",money:" + money + ",charge:" + result);
        return result;
    }

    public static String getBalanceKey(String spId, String userId, String subAccountBillingMode) {
        if ("1".equals(subAccountBillingMode)) {
            return Const.BILL_KEY_PREFIX + spId + "_" + userId;
        }
        return Const.BILL_KEY_PREFIX + spId;
    }

    public static String getDayKey(String spId, String dateStr) {
        return Const.BILL_KEY_PREFIX + "day_" + spId + "_" + dateStr;
    }

    public static String getMonthKey(String spId, String dateStr) {
        // The month key takes the first seven characters of dateStr, the yyyy-MM part, so dateStr
        // must be at least that long.
        return Const.BILL_KEY_PREFIX + "month_" + spId + "_" + dateStr.substring(0, 7);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Long> charge(String script, List<String> keys, List<String> args) {
        // try-with-resources closes the connection even when eval throws, and the exception goes
        // to the caller. The script's integer reply comes back as Long values in the order flag,
        // balance.
        try (Jedis jedis = JedisUtil.getJedis()) {
            List<Long> answer = (List<Long>) jedis.eval(script, keys, args);
            Map<String, Long> result = new HashMap<String, Long>();
            result.put("flag", answer.get(0));
            result.put("value", answer.get(1));
            return result;
        }
    }
}
