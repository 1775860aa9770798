package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SystemLimitConfig;

// Placeholder until issue 3 lands.
public class GlobalLimitHandler {

    private static final GlobalLimitHandler instance = new GlobalLimitHandler();

    public static GlobalLimitHandler getInstance() {
        return instance;
    }

    public SystemLimitConfig getSystemLimitConfig() {
        throw new UnsupportedOperationException("issue 3");
    }
}
