package cn.com.talrolor.sms.handler;

import com.alibaba.fastjson.JSONObject;

// Placeholder until issue 5 lands.
public class SpWhiteWordCacheSyncHandler {

    private static final SpWhiteWordCacheSyncHandler instance = new SpWhiteWordCacheSyncHandler();

    public static SpWhiteWordCacheSyncHandler getInstance() {
        return instance;
    }

    public JSONObject getSpWhiteWords(String spId) {
        return null;
    }
}
