/*
 * Gives the same 32-character lower-case hex MD5 as MD5Util.getMD5.
 */
package cn.com.talrolor.util;

public class MD5PassWordUtil {

    public static String encodeByMD5(String s) {
        return MD5Util.getMD5(s);
    }
}
