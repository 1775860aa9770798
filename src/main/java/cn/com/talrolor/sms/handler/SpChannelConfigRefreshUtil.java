package cn.com.talrolor.sms.handler;

import java.util.List;
import java.util.Map;

// Placeholder until issue 5 lands.
public class SpChannelConfigRefreshUtil {

    public static List<Map<String, String>> getSpChannelConfigLocalCache(String spId) {
        return new java.util.ArrayList<Map<String, String>>();
    }
}
