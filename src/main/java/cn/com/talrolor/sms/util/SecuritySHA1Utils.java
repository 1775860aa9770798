package cn.com.talrolor.sms.util;

import cn.com.talrolor.util.MD5Util;

public class SecuritySHA1Utils {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes.
     */
    public static String shaEncode(String s) {
        return MD5Util.digest("SHA-1", s);
    }
}
