package cn.com.talrolor.sms.handler;

import java.util.Map;

// Placeholder until issue 6 lands.
public class WriterAPIRecordHandler {

    public void putQ(Map<String, Object> record) {
        throw new UnsupportedOperationException("issue 6");
    }
}
