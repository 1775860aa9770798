/*
 * Maps a check type string to a new handler instance, returning null for any type other than
 * "sxydkx".
 */
package cn.com.talrolor.sms.systemCheck;

import cn.com.talrolor.sms.systemCheck.SXYDKX.SXYDKXCheckHandler;

public class SystemCheckFactory {

    public static SystemCheckHandler getHandler(String type) {
        switch (type) {
            case "sxydkx":
                return new SXYDKXCheckHandler();
            default:
                return null;
        }
    }
}
