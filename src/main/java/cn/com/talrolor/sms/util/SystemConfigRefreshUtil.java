/*
 * Reloads system configuration from the database each minute on a HookThread and publishes two
 * snapshots. One is the raw key/value map; the other is a map of compiled regexes keyed "domain",
 * "mobile" and "tel", which SpSignWithNumberValidHandler matches content against. Each snapshot is
 * built first and then assigned to a volatile field in one step, so readers never see a half-built
 * pattern map.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.sms.dao.SystemConfigDAO;
import cn.com.talrolor.sms.redis.HookThread;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigRefreshUtil extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(SystemConfigRefreshUtil.class);

    private static final SystemConfigRefreshUtil instance = new SystemConfigRefreshUtil();
    private volatile Map<String, String> configMap = new ConcurrentHashMap<>();
    private volatile Map<String, Pattern> domainPatternMap = new ConcurrentHashMap<>();

    private SystemConfigRefreshUtil(){}

    public static SystemConfigRefreshUtil getInstance(){
        return instance;
    }

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    public Map<String, Pattern> getDomainPatternMap() {
        return domainPatternMap;
    }

    @Override
    public void run() {
        logger.info("AutoRemoveSignConfigRefreshUtil thread start");
        // Runs until the inherited stop flag is set. A failed sleep is only logged and the loop
        // goes on, so the next pass follows at once.
        while(!stop){
            process();
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            } catch (Exception e) {
                logger.error("AutoRemoveSignConfigRefreshUtil thread exception:" + e.getMessage(), e);
            }
        }
        logger.error("AutoRemoveSignConfigRefreshUtil thread end");
    }

    public void process(){
        List<String> keyArray2Store = Arrays.asList("reply_mdn_uniq_spid", "extract_domain_pattern", "extract_mobile_pattern", "extract_tel_pattern", "sign_limit");
        SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
        Map<String, String> config = systemConfigDAO.getSystemConfig(keyArray2Store);
        // A null result keeps both previous snapshots.
        if (config == null) {
            logger.error("get system config db failed or is null, configKey: " + keyArray2Store);
            return;
        }

        try {
            
            String domainValue = config.get("extract_domain_pattern");
            String mobileValue = config.get("extract_mobile_pattern");
            String telValue = config.get("extract_tel_pattern");
            
            Map<String, Pattern> tempMap = new ConcurrentHashMap<>();
            // Blank values are left out, so a key with no database value simply has no pattern.
            if(StringUtils.isNotBlank(domainValue)) {
                tempMap.put("domain", Pattern.compile(domainValue));
            }
            if(StringUtils.isNotBlank(mobileValue)) {
                tempMap.put("mobile", Pattern.compile(mobileValue));
            }
            if(StringUtils.isNotBlank(telValue)) {
                tempMap.put("tel", Pattern.compile(telValue));
            }

            // If all three values are blank, the old pattern map is kept rather than replaced by
            // an empty one. An invalid regex throws during compile and also keeps the old map, yet
            // configMap below is still replaced.
            if (tempMap != null && tempMap.size() > 0) {
                logger.info("DisableWithNumberConfigSyncHandler configSync success, size:" + tempMap.size());
                domainPatternMap = tempMap;
            }
            
        }catch(Exception e){
            logger.error("DisableWithNumberConfigSyncHandler run error", e);
        }

        // Runs whenever config was non-null, whether or not the patterns compiled.
        configMap = config;
    }
}
