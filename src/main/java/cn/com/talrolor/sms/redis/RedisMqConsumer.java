package cn.com.talrolor.sms.redis;

// Placeholder until issue 6 lands.
public class RedisMqConsumer {

    public RedisMqConsumer(String topic) {
        throw new UnsupportedOperationException("issue 6");
    }
}
