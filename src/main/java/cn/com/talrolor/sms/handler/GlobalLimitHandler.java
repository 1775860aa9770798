/*
 * Holds the system-wide limits and the oppo/xiaomi channel settings, taken from sms_system_config
 * through SystemConfigDAO as a fixed list of keys. The private constructor loads the settings and
 * then starts a thread that reloads them every 60 seconds. Each reload builds a new
 * SystemLimitConfig and swaps it in whole, so readers never see a mix of old and new values.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SystemLimitConfig;
import cn.com.talrolor.sms.dao.SystemConfigDAO;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统级配置缓存(表sms_system_config)：号码全局频次限制和oppo/小米通道
 */
public class GlobalLimitHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(GlobalLimitHandler.class);

    /**
     * Must be declared before the instance. The constructor calls process, which passes KEYS to
     * the DAO, and KEYS would still be null if it were initialised later.
     */
    private static final List<String> KEYS = Arrays.asList("gl_one_day", "gl_three_day", "gl_customer_day",
            "gl_customer_times", "oppo_sp_id", "oppo_channel_id", "yx_oppo_channel_id", "oppo_callmdn",
            "yx_xiaomi_channel_id");

    private static final GlobalLimitHandler instance = new GlobalLimitHandler();

    /**
     * 每次刷新整体替换；未配置的项为null
     */
    private SystemLimitConfig systemLimitConfig = new SystemLimitConfig();

    public static GlobalLimitHandler getInstance() {
        return instance;
    }

    private GlobalLimitHandler() {
        process();
        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process();
        }
    }

    public void process() {
        Map<String, String> config = new SystemConfigDAO().getSystemConfig(KEYS);
        // 查询失败时保留原配置
        if (config == null) {
            log.error("GlobalLimitHandler get system config failed, keys: " + KEYS);
            return;
        }
        // Any key missing from the table or holding NULL becomes a null property here, rather than
        // keeping its previous value.
        SystemLimitConfig limitConfig = new SystemLimitConfig();
        limitConfig.setOneDay(config.get("gl_one_day"));
        limitConfig.setThirdDay(config.get("gl_three_day"));
        limitConfig.setCustomerDay(config.get("gl_customer_day"));
        limitConfig.setCustomerTimes(config.get("gl_customer_times"));
        limitConfig.setOppoSpId(config.get("oppo_sp_id"));
        limitConfig.setOppoChanneld(config.get("oppo_channel_id"));
        limitConfig.setYxOppoChanneld(config.get("yx_oppo_channel_id"));
        limitConfig.setOppoCallmdn(config.get("oppo_callmdn"));
        limitConfig.setYxXiaoMiChannelId(config.get("yx_xiaomi_channel_id"));
        // A single assignment publishes all nine values at once.
        systemLimitConfig = limitConfig;
        log.info("GlobalLimitHandler load success, config: " + config);
    }

    public SystemLimitConfig getSystemLimitConfig() {
        return systemLimitConfig;
    }
}
