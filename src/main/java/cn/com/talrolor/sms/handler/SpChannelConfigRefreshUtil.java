package cn.com.talrolor.sms.handler;

import java.util.List;
import java.util.Map;

// Placeholder until issue 5 lands.
public class SpChannelConfigRefreshUtil {

    public static List<Map<String, String>> getSpChannelConfigLocalCache(String spId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
