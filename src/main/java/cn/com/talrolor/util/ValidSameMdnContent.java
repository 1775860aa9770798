package cn.com.talrolor.util;

import java.util.Map;
import java.util.Set;

// Placeholder until issue 3 lands.
public class ValidSameMdnContent {

    public static String validSameContentFromMongo(String content, Map<String, String> map) {
        return null;
    }

    public static String validLoopSms(String content, String mdns, Map<String, String> map) {
        return null;
    }

    public static void addSameContentMdnNum(Set<String> set, String content, Map<String, String> map) {
    }
}
