package cn.com.talrolor.util;

import java.util.Map;

// Placeholder until issue 4 lands.
public class UserSendLimitValidUtil {

    private static final UserSendLimitValidUtil instance = new UserSendLimitValidUtil();

    public static UserSendLimitValidUtil getInstance() {
        return instance;
    }

    public String validUserSendLimit(Map<String, String> map, String spId, String userId, int total) {
        throw new UnsupportedOperationException("issue 4");
    }
}
