package cn.com.talrolor.sms.handler;

import com.alibaba.fastjson.JSONObject;

// Placeholder until issue 5 lands.
public class SpDirectChannelMappingHandler {

    private static final SpDirectChannelMappingHandler instance = new SpDirectChannelMappingHandler();

    public static SpDirectChannelMappingHandler getInstance() {
        return instance;
    }

    public JSONObject getSpDirectChannelMap(String spId) {
        return null;
    }
}
