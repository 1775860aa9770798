/*
 * Static helpers for blank checks, stripping the 86 or +86 prefix from numbers with country code
 * CN, formatting dates as yyyy-MM-dd HH:mm:ss, making random digit codes, and testing whether the
 * current time of day falls inside a daily window.
 */
package cn.com.talrolor.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串通用工具类
 *
 */

public final class StringUtil {

    public static final String YYYYMMDDHHMMSS = "yyyy-MM-dd HH:mm:ss";

    /**
     * DateTimeFormatter is immutable, so one shared instance serves every call.
     */
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern(YYYYMMDDHHMMSS);

    /**
     * 判断是否为空白字符串
     * @param stringValue
     * @return 如果是null或者仅包含空白符，返回true; 否则返回false
     */
    public static boolean isEmpty(String stringValue) {
        // Trims first, so "  " counts as empty here but not in isNullOrEmpty below.
        return stringValue == null || stringValue.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(String stringValue) {
        if(stringValue == null || "".equals(stringValue)) {
        	return true;
        }
        
        return false;
    }

    /**
     * null字符串转成空字符串
     * @param nullString
     */
    public static String nullToEmpty(String nullString) {
        // Whitespace-only input also becomes "", since the check trims.
        if (isEmpty(nullString)) {
            return "";
        } else {
            return nullString;
        }
    }

    /**
     * 获取原始的号码，无前缀的11位数字
     * @param countryCode 国家代码
     * @param phoneNumber 数字
     * @return 返回原始无前缀的号码
     */
    public static String toRawNumber(String countryCode, String phoneNumber) {
        // Any country code other than CN yields "", whatever the number.
        String rawNumberValue = "";
        if ("CN".equals(countryCode)) {
            // The 86 check comes first; a +86 number fails it and is handled next, so 86123 and
            // +86123 both give 123.
            if (phoneNumber.startsWith("86")) {
                rawNumberValue = phoneNumber.substring(2);
            } else {
                if (phoneNumber.startsWith("+86")) {
                    rawNumberValue = phoneNumber.substring(3);
                } else {
                    rawNumberValue = phoneNumber;
                }
            }
        }

        return rawNumberValue;
    }

    /**
     * 转化日期为yyyy-MM-dd HH:mm:ss 范式
     */
    public static String date2Str(Date date) {
        return date2Str(date, YYYYMMDDHHMMSS);
    }

    public static String date2Str(LocalDateTime date) {
        return date.format(formatter);
    }

    public static String date2Str(Date date, String format) {
        if(date != null) {
            // A new SimpleDateFormat is built on each call because that class keeps mutable state
            // and is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        }
        return "";
    }

    public static String getRandomNum(int n){
        StringBuilder code = new StringBuilder();
        // Each digit is drawn separately from 0 to 9, so leading zeros are kept; n of zero or less
        // gives "".
        SecureRandom ran = new SecureRandom();
        int digit;
        for (int i = 0; i < n; i++) {
            digit = ran.nextInt(10);
            code.append(digit);
        }

        return code.toString();
    }

    /**
     * 时间段判断
     * @param beginTime 开始时间
     * @param endTime 结束时间
     */
    public static Boolean checkTimePeriod(String beginTime, String endTime) {

        // A blank time or one without a colon means no window, so the check passes.
        if(StringUtils.isNotBlank(beginTime) && beginTime.contains(":")
                && StringUtils.isNotBlank(endTime) && endTime.contains(":")) {
            LocalDateTime now = LocalDateTime.now();
            int hour = 0;
            int minute = 0;
            int second = 0;
            // 判断开始时间和结束时间
            String[] beginList = beginTime.split(":");
            // "9:" splits to one element, which also counts as no window.
            if (beginList.length < 2) {
                return true;
            }
            if (StringUtils.isNotBlank(beginList[0])) {
                hour = Integer.parseInt(beginList[0]);
            }
            if (StringUtils.isNotBlank(beginList[1])) {
                minute = Integer.parseInt(beginList[1]);
            }
            // Only hour, minute and second are replaced, so begin keeps today's date and the
            // current nanoseconds.
            LocalDateTime begin = now.withHour(hour).withMinute(minute).withSecond(second);

            String[] endList = endTime.split(":");
            if (endList.length < 2) {
                return true;
            }
            if (StringUtils.isNotBlank(endList[0])) {
                // A blank end hour, as in ":30", keeps the hour parsed from beginTime.
                hour = Integer.parseInt(endList[0]);
            }
            if (StringUtils.isNotBlank(endList[1])) {
                minute = Integer.parseInt(endList[1]);
            }
            LocalDateTime end = now.withHour(hour).withMinute(minute).withSecond(second);

            // Equal begin and end are treated as a window covering the whole day.
            if (end.isEqual(begin)) {
                return true;
            } else if (end.isBefore(begin)) {
                if (now.isAfter(begin) || now.isBefore(end)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Both bounds are exclusive: for 09:00 to 18:00, 12:00 passes and 19:00 fails.
                if (end.isAfter(now) && begin.isBefore(now)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

}
