package cn.com.talrolor.sms.handler;

import java.util.Map;

// Placeholder until issue 7 lands.
public class IpTypeHandler {

    public static Map<String, String> getSpInfoMap() {
        throw new UnsupportedOperationException("issue 7");
    }
}
