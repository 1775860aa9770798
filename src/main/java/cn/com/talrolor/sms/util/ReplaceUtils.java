package cn.com.talrolor.sms.util;

import java.util.Map;

// Placeholder until issue 5 lands.
public class ReplaceUtils {

    public static String ReplaceStr(String template, Map<String, Object> params) {
        throw new UnsupportedOperationException("issue 5");
    }
}
