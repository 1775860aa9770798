package cn.com.talrolor.sms.handler;

import java.util.List;
import java.util.Map;

// Placeholder until issue 5 lands.
public class ChannelWordLimitHandler {

    private static final ChannelWordLimitHandler instance = new ChannelWordLimitHandler();

    public static ChannelWordLimitHandler getInstance() {
        return instance;
    }

    public Map<String, List<String>> getChannelWordMap() {
        return new java.util.HashMap<String, List<String>>();
    }
}
