package cn.com.talrolor.util;

import cn.com.talrolor.sms.util.JedisUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UID发送频次限制: each user (createid) of an SP may send at most uid_day_limit parts a day and
 * uid_month_limit parts a month (SP columns; blank or 0 is no limit). Parts that pass are counted
 * in uid_day_<userId>_<yyyyMMdd> and uid_month_<userId>_<yyyyMM>.
 */
public class UserSendLimitValidUtil {

    private static final Logger logger = LoggerFactory.getLogger(UserSendLimitValidUtil.class);

    private static final UserSendLimitValidUtil instance = new UserSendLimitValidUtil();

    private static final FastDateFormat DAY_FORMAT = FastDateFormat.getInstance("yyyyMMdd");

    public static UserSendLimitValidUtil getInstance() {
        return instance;
    }

    /**
     * "uDayLimit" or "uMonthLimit" when total would pass a limit (nothing is counted then), else "".
     */
    public String validUserSendLimit(Map<String, String> map, String spId, String userId, int total) {
        String dayLimit = map.get("uid_day_limit");
        String monthLimit = map.get("uid_month_limit");
        String day = DAY_FORMAT.format(System.currentTimeMillis());
        String dayKey = "uid_day_" + userId + "_" + day;
        String monthKey = "uid_month_" + userId + "_" + day.substring(0, 6);
        long dayCount = JedisUtil.incrBy(dayKey, total);
        if (dayCount == total) {
            JedisUtil.expire(dayKey, 2 * 24 * 60 * 60);
        }
        if (isOver(dayCount, dayLimit)) {
            JedisUtil.incrBy(dayKey, -total);
            logger.info("spId:" + spId + ",userId:" + userId + ",uid day limit " + dayLimit + ":" + dayCount);
            return "uDayLimit";
        }
        long monthCount = JedisUtil.incrBy(monthKey, total);
        if (monthCount == total) {
            JedisUtil.expire(monthKey, 32 * 24 * 60 * 60);
        }
        if (isOver(monthCount, monthLimit)) {
            JedisUtil.incrBy(dayKey, -total);
            JedisUtil.incrBy(monthKey, -total);
            logger.info("spId:" + spId + ",userId:" + userId + ",uid month limit " + monthLimit + ":" + monthCount);
            return "uMonthLimit";
        }
        return "";
    }

    private static boolean isOver(long count, String limit) {
        if (StringUtils.isBlank(limit)) {
            return false;
        }
        long max = Long.parseLong(limit.trim());
        return max > 0 && count > max;
    }
}
