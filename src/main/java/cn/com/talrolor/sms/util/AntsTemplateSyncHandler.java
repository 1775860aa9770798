package cn.com.talrolor.sms.util;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

// Placeholder until issue 5 lands.
public class AntsTemplateSyncHandler {

    private static final AntsTemplateSyncHandler instance = new AntsTemplateSyncHandler();

    public static AntsTemplateSyncHandler getInstance() {
        return instance;
    }

    public Map<String, JSONObject> getSendTemplateCacheMap() {
        return new java.util.HashMap<String, JSONObject>();
    }
}
