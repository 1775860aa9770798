/*
 * Keeps three compiled phone-number patterns current. Each regex text is read from Redis under a
 * fixed key, or from a config entry when Redis returns a blank value, and is then compiled into a
 * volatile field. The single instance runs process once in its constructor, so the patterns are
 * filled before getInstance returns. It then starts itself as a thread whose run loop repeats
 * process every five minutes. Callers read the latest patterns through the getters, and a setter's
 * value lasts only until the next refresh.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.util.JedisUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 三大运营商的正则表达式
 */
public class MdnRegexUtil extends Thread{

	private static Logger log = LoggerFactory.getLogger(MdnRegexUtil.class);
	private static final String REDIS_UNICOM_SEGMENT_NUMBER = "unicom_segment_number";
	private static final String REDIS_MOBILE_SEGMENT_NUMBER = "mobile_segment_number";
	private static final String REDIS_TELECOM_SEGMENT_NUMBER = "telecom_segment_number";
	private static MdnRegexUtil instance = null;
	private static String lt_regexp = null;
	private static String dx_regexp = null;
	private static String yd_regexp = null;

	/**
	 * Volatile so that patterns written by the background thread are seen by threads calling the
	 * getters, without locking.
	 */
	private volatile Pattern lt = null;//联通

	private volatile Pattern dx = null;//电信

	private volatile Pattern yd = null;//移动

	/** 实例 */
	public static synchronized MdnRegexUtil getInstance() {
		if (instance == null) {
			instance = new MdnRegexUtil();
		}
		return instance;
	}
	
	private MdnRegexUtil(){
		//初始化
		process();
		//每5分钟刷新一次
		this.start();
	}
	
	/**
	 * 获取联通正则表达式
	 * @return
	 */
	public String getUnicomRegex(){
    	String unicomRegex = JedisUtil.get(REDIS_UNICOM_SEGMENT_NUMBER);
    	// isBlank treats null, empty and whitespace-only values alike, so a missing Redis key and
    	// an empty one both fall back to the config entry.
    	if (StringUtils.isBlank(unicomRegex)) {
    		log.info("get lt_regexp from config file");
			unicomRegex = SystemMessage.getString("lt_regexp");
		}
    	log.debug("lt_regexp: " + unicomRegex);
    	return unicomRegex;
	}
	
	/**
	 * 获取移动正则表达式
	 * @return
	 */
	public String getMobileRegex(){
		String mobileRegex = JedisUtil.get(REDIS_MOBILE_SEGMENT_NUMBER);
		if (StringUtils.isBlank(mobileRegex)) {
			log.info("get yd_regexp from config file");
			mobileRegex = SystemMessage.getString("yd_regexp");
		}
		log.debug("yd_regexp: " + mobileRegex);
		return mobileRegex;
	}
	
	/**
	 * 获取电信正则表达式
	 * @return
	 */
	public String getTelecomRegex(){
    	String telecomRegex = JedisUtil.get(REDIS_TELECOM_SEGMENT_NUMBER);
    	if (StringUtils.isBlank(telecomRegex)) {
    		log.info("get dx_regexp from config file");
			telecomRegex = SystemMessage.getString("dx_regexp");
		}
    	log.debug("dx_regexp: " + telecomRegex);
    	return telecomRegex;
	}

	/** 初始化 */
	public void process() {
		try {
			
			lt_regexp = getUnicomRegex();
			dx_regexp = getTelecomRegex();
			yd_regexp = getMobileRegex();
			
			// Compiles in order; an invalid regex throws here, the patterns compiled before it are
			// already replaced, and the rest keep their previous values (null on the first run).
			lt = Pattern.compile(lt_regexp);
			dx = Pattern.compile(dx_regexp);
			yd = Pattern.compile(yd_regexp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		// Loops until the thread is interrupted.
		while(true){
			process();
			try {
				// 300000 ms is the five-minute refresh interval; an interrupt during the sleep
				// breaks the loop and ends the thread.
				Thread.sleep(300000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	public Pattern getLt() {
		return lt;
	}

	public void setLt(Pattern lt) {
		this.lt = lt;
	}

	public Pattern getDx() {
		return dx;
	}

	public void setDx(Pattern dx) {
		this.dx = dx;
	}

	public Pattern getYd() {
		return yd;
	}

	public void setYd(Pattern yd) {
		this.yd = yd;
	}



}
