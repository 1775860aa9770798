package cn.com.talrolor.sms.handler;

import java.util.List;
import java.util.Map;

// Placeholder until issue 5 lands.
public class AuditTemplateHandler {

    public static Map<Long, List<Map<String, Object>>> getTemplate_map() {
        return new java.util.HashMap<Long, List<Map<String, Object>>>();
    }
}
