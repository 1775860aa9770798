package cn.com.talrolor.util;

import java.util.Map;
import java.util.Set;

// Placeholder until issue 3 lands.
public class ValidSameMdnDays {

    public static void addSameMdnDaysNum(Set<String> set, Map<String, String> map, String type) {
    }
}
