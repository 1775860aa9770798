package cn.com.talrolor.sms.handler;

// Placeholder until issue 3 lands.
public class InterSpCostMoneyConfigHandler {

    private static final InterSpCostMoneyConfigHandler instance = new InterSpCostMoneyConfigHandler();

    public static InterSpCostMoneyConfigHandler getInstance() {
        return instance;
    }

    public String getCostMoneyConvertSp(String spId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
