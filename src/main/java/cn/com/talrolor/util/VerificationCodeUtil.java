/*
 * Caches a keyword list in a static volatile field and refreshes it every five minutes on its own
 * thread. It reads from Redis, falling back to SystemMessage with a built-in default when that is
 * blank. getInstance builds the single instance, which loads once and then starts the thread;
 * getV_code returns null until then.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.util.JedisUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于获取并定时刷新验证码关键字
 */
public class VerificationCodeUtil extends Thread{
	private static Logger log = LoggerFactory.getLogger(VerificationCodeUtil.class);
	private static final String REDIS_VERIFICATION_CODE = "verification_code";
	
	private static VerificationCodeUtil instance = null;

	/**
	 * Volatile so that callers of getV_code see the refresh thread's writes without locking.
	 */
	private static volatile String v_code = null;

	public static synchronized VerificationCodeUtil getInstance() {
		if (instance == null)
			instance = new VerificationCodeUtil();
		return instance;
	}

	private VerificationCodeUtil() {
		process();
		start();
	}

	public String getVerification_code() {
		String verification_code = JedisUtil.get(REDIS_VERIFICATION_CODE);
		if (StringUtils.isBlank(verification_code)) {
			log.info("get verification_code from config file");
			verification_code = SystemMessage.getString("verification_code",
					"验证,识别代码,动态码,动态密码,激活码,验证码,效验码,校验码,信息码,登陆码,动态登录码,确认码,认证码,注册码,驗證,识别码");
		}
		log.debug("verification_code: "+verification_code);
		return verification_code;
	}

	public void process() {
		try {
			// If this throws, v_code keeps its previous value.
			v_code = getVerification_code();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// Runs until the thread is interrupted.
		while (true) {
			process();
			try {
				// 每5分钟刷新一次
				Thread.sleep(300000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Breaking out means an interrupt stops all further refreshes.
				break;
			}
		}
	}

	public static String getV_code() {
		return v_code;
	}
	
}
