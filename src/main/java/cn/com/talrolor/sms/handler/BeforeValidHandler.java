package cn.com.talrolor.sms.handler;

import java.util.Map;

// Placeholder until issue 4 lands.
public class BeforeValidHandler {

    private static final BeforeValidHandler instance = new BeforeValidHandler();

    public static BeforeValidHandler getInstance() {
        return instance;
    }

    public String beforeValid(String[] phoneNums, Map<String, String> map, String spId, int allnumber) {
        throw new UnsupportedOperationException("issue 4");
    }
}
