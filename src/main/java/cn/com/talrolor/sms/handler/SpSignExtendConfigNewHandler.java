package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SpSignExtendCacheBO;
import java.util.List;
import java.util.Map;

// Placeholder until issue 5 lands.
public class SpSignExtendConfigNewHandler {

    private static final SpSignExtendConfigNewHandler instance = new SpSignExtendConfigNewHandler();

    public static SpSignExtendConfigNewHandler getInstance() {
        return instance;
    }

    public Map<String, List<SpSignExtendCacheBO>> getSpSignExtendMap() {
        return new java.util.HashMap<String, List<SpSignExtendCacheBO>>();
    }

    public Map<String, List<SpSignExtendCacheBO>> getSpSignExtendSubMap() {
        return new java.util.HashMap<String, List<SpSignExtendCacheBO>>();
    }
}
