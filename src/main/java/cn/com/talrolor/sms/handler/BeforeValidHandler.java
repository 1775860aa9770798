package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.util.ResponseCode;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送前置校验: would this batch pass the SP's day/month limit (day_limit_num / month_limit_num)
 * on top of what SpChargeHandler has counted today and this month? Nothing is counted here.
 */
public class BeforeValidHandler {

    private static final Logger logger = LoggerFactory.getLogger(BeforeValidHandler.class);

    private static final BeforeValidHandler instance = new BeforeValidHandler();

    private static final FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");

    public static BeforeValidHandler getInstance() {
        return instance;
    }

    /**
     * "" when the batch fits, else DAY_SEND_BEFORE_LIMIT_UP or MONTH_SEND_BEFORE_LIMIT_UP with the
     * batch's numbers as fail list.
     */
    public String beforeValid(String[] phoneNums, Map<String, String> map, String spId, int allnumber) {
        String dateStr = fdf.format(System.currentTimeMillis());
        long dayLimit = toLong(map.get("day_limit_num"));
        long monthLimit = toLong(map.get("month_limit_num"));
        long day = toLong(JedisUtil.get(SpChargeHandler.getDayKey(spId, dateStr)));
        long month = toLong(JedisUtil.get(SpChargeHandler.getMonthKey(spId, dateStr)));
        logger.info("spId:" + spId + ",allnumber:" + allnumber + ",day:" + day + "/" + dayLimit + ",month:" + month
                + "/" + monthLimit);
        if (dayLimit > 0 && day + allnumber > dayLimit) {
            return ResponseCode.DAY_SEND_BEFORE_LIMIT_UP.replace("#FALLLIST", StringUtils.join(phoneNums, ","));
        }
        if (monthLimit > 0 && month + allnumber > monthLimit) {
            return ResponseCode.MONTH_SEND_BEFORE_LIMIT_UP.replace("#FALLLIST", StringUtils.join(phoneNums, ","));
        }
        return "";
    }

    private static long toLong(String value) {
        return StringUtils.isBlank(value) ? 0 : Long.parseLong(value.trim());
    }
}
