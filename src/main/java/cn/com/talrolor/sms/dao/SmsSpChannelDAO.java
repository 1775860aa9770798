package cn.com.talrolor.sms.dao;

import java.util.Map;

// Placeholder until issue 6 lands.
public class SmsSpChannelDAO {

    public static Map<String, String> getGroupChannelsAndWeightFromDB(Integer groupId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
