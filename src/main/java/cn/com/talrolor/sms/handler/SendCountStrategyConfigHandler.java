package cn.com.talrolor.sms.handler;

// Placeholder until issue 4 lands.
public class SendCountStrategyConfigHandler {

    private static final SendCountStrategyConfigHandler instance = new SendCountStrategyConfigHandler();

    public static SendCountStrategyConfigHandler getInstance() {
        return instance;
    }

    public boolean getSendCountStrategyIsEnable(String spId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public String getCacheKey(String spId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
