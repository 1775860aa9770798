/*
 * Checks text against the GSM 7-bit base and extension tables, held as two strings, and counts its
 * length in 7-bit codes.
 */
package cn.com.talrolor.util;

/**
 * GSM 03.38 默认字符集校验：基本表每个字符占1个7位码，扩展表(前缀ESC)占2个
 */
public class Gsm7BitCharsetValidUtil {

    private static final Gsm7BitCharsetValidUtil instance = new Gsm7BitCharsetValidUtil();

    // 基本表(不含ESC 0x1B)
    private static final String BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    // 扩展表
    private static final String EXTENSION = "\f^{}\\[~]|€";

    public static Gsm7BitCharsetValidUtil getInstance() {
        return instance;
    }

    /**
     * 内容的每个字符都在基本表或扩展表中时返回true
     */
    public boolean validString(String content) {
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // A character in neither table fails at once. An empty string passes.
            if (BASIC.indexOf(c) < 0 && EXTENSION.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按7位码计数的长度，扩展表字符算2个
     */
    public int getGsm7BitLength(String content) {
        int length = 0;
        for (int i = 0; i < content.length(); i++) {
            // Characters outside both tables still count 1, so call validString first. For
            // example, "a{b" gives 1 + 2 + 1 = 4.
            length += EXTENSION.indexOf(content.charAt(i)) >= 0 ? 2 : 1;
        }
        return length;
    }
}
