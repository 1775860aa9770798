/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as hex.
 */
package cn.com.talrolor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String getMD5(String s) {
        return digest("MD5", s);
    }

    public static String digest(String algorithm, String s) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff drops the sign and %02x keeps leading zeros, so byte -1 gives "ff" and
                // 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown algorithm name comes out as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
