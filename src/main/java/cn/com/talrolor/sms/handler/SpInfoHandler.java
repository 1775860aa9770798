package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.dao.SpInfoDAO;
import cn.com.talrolor.util.SystemMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the SP/login settings maps, keyed SP_PREFIX + spId + "_" + loginName. An entry is
 * loaded through SpInfoDAO.getSpById on first use and again once it is older than cache_time
 * seconds; an unknown pair is not cached, so an account created later is found at once.
 */
public class SpInfoHandler {

    public static final String SP_PREFIX = "sp_";

    private static final long CACHE_MILLIS = SystemMessage.getInteger("cache_time", 30) * 1000L;

    private static final SpInfoHandler instance = new SpInfoHandler();

    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<String, Map<String, String>>();

    private final Map<String, Long> loadTime = new ConcurrentHashMap<String, Long>();

    public static SpInfoHandler getInstance() {
        return instance;
    }

    public Map<String, String> getSpInfoMap(String key) {
        Long loaded = loadTime.get(key);
        if (loaded != null && System.currentTimeMillis() - loaded < CACHE_MILLIS) {
            return cache.get(key);
        }
        String[] parts = key.substring(SP_PREFIX.length()).split("_", 2);
        Map<String, String> map = parts.length < 2 ? null : SpInfoDAO.getSpById(parts[0], parts[1]);
        if (map == null) {
            cache.remove(key);
            loadTime.remove(key);
            return null;
        }
        cache.put(key, map);
        loadTime.put(key, System.currentTimeMillis());
        return map;
    }
}
