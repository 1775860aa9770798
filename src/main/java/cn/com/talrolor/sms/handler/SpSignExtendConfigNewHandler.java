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
        throw new UnsupportedOperationException("issue 5");
    }

    public Map<String, List<SpSignExtendCacheBO>> getSpSignExtendSubMap() {
        throw new UnsupportedOperationException("issue 5");
    }
}
