/*
 * Checks a per-number sending count against daily, three-day and N-day limits from a
 * SystemLimitConfig. Earlier days' counts are read through JedisUtil from keys "gl_" + yyyyMMdd +
 * "_" + mdn in database 2. The shared instance holds no per-call state, and val is the count
 * tested for today.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.bo.SystemLimitConfig;
import cn.com.talrolor.sms.util.JedisUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalLimitUtil {
	
	private static final Logger log = LoggerFactory.getLogger(GlobalLimitUtil.class);
	private static final Integer DEFAULT_DB_INDEX = 2;
	private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
	private static final GlobalLimitUtil INSTANCE = new GlobalLimitUtil();
	public static GlobalLimitUtil getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Checks run in order and return "oneDay_limit", "threeDay_limit" or "nDay_limit" for the
	 * first limit exceeded. The result is null when all pass, when a limit is blank, or when any
	 * exception (such as a non-numeric setting or stored count) is caught and logged.
	 */
	public String validSystemLimit(SystemLimitConfig systemLimitConfig, long val, String mdn) {
		try {
			String oneDay = systemLimitConfig.getOneDay();
			Long oneDayLimit = null;
			if (oneDay != null && oneDay.length() > 0) { oneDayLimit = Long.valueOf(oneDay); }
			String thirdDay = systemLimitConfig.getThirdDay();
			Long threeDayLimit = null;
			if (thirdDay != null && thirdDay.length() > 0) { threeDayLimit = Long.valueOf(thirdDay); }
			String customerDay = systemLimitConfig.getCustomerDay();
			Integer customerDayNum = null;
			if (customerDay != null && customerDay.length() > 0) { customerDayNum = Integer.valueOf(customerDay); }
			String customerTimes = systemLimitConfig.getCustomerTimes();
			Long customerDayLimit = null;
			if (customerTimes != null && customerTimes.length() > 0) { customerDayLimit = Long.valueOf(customerTimes); }

			// The one-day check compares val alone, without reading Redis.
			if (oneDayLimit != null && val > oneDayLimit) {
				return "oneDay_limit";
			}
			
			String time = "";
			Calendar threeDayAgo = null;
			Calendar nDayAgo = null;
			Date date = new Date();
			if (threeDayLimit != null) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_MONTH, -2);
				threeDayAgo = c;
				time = fdf_day.format(threeDayAgo);
				int total = 0;
				String today = fdf_day.format(date);
				// yyyyMMdd strings compare in date order, so the loop reads two days ago and
				// yesterday, then adds val; e.g. stored counts 3 and 4 with val 2 give 9, which is
				// rejected when threeDayLimit is 8.
				while (time.compareTo(today) < 0) {
					String key = "gl_" + time + "_" + mdn;
					String dayCount = JedisUtil.get(DEFAULT_DB_INDEX, key);
					if (dayCount == null || "".equals(dayCount)) { dayCount = "0"; }
					threeDayAgo.add(Calendar.DAY_OF_MONTH, 1);
					time = fdf_day.format(threeDayAgo.getTime());
					total += Integer.valueOf(dayCount);
				}
				total += (int) val;
				if (total > threeDayLimit) {
					return "threeDay_limit";
				}
			}
			if (customerDayNum != null && customerDayLimit != null) {
				Calendar c = Calendar.getInstance();
				// With customerDayNum=5 the loop sums four previous days and adds val; with 1 or
				// less only val is checked. The loop stops at today.
				c.add(Calendar.DAY_OF_MONTH, 1 - customerDayNum);
				int total = 0;
				nDayAgo = c;
				time = fdf_day.format(nDayAgo);
				String today = fdf_day.format(date);
				while (time.compareTo(today) < 0) {
					String key = "gl_" + time + "_" + mdn;
					String dayCount = JedisUtil.get(DEFAULT_DB_INDEX, key);
					if (dayCount == null || "".equals(dayCount)) { dayCount = "0"; }
					nDayAgo.add(Calendar.DAY_OF_MONTH, 1);
					time = fdf_day.format(nDayAgo.getTime());
					total += Integer.valueOf(dayCount);
				}
				total += (int) val;
				if (total > customerDayLimit) {
					return "nDay_limit";
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
}
