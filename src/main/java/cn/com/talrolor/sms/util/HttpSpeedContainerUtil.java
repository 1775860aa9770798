package cn.com.talrolor.sms.util;

// Placeholder until issue 4 lands.
public class HttpSpeedContainerUtil {

    private static final HttpSpeedContainerUtil instance = new HttpSpeedContainerUtil();

    public static HttpSpeedContainerUtil getInstance() {
        return instance;
    }

    public void httpRequestSpeedSummary(String spId, int allnumber) {
        throw new UnsupportedOperationException("issue 4");
    }
}
