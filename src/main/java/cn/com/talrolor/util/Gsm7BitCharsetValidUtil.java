package cn.com.talrolor.util;

// Placeholder until issue 3 lands.
public class Gsm7BitCharsetValidUtil {

    private static final Gsm7BitCharsetValidUtil instance = new Gsm7BitCharsetValidUtil();

    public static Gsm7BitCharsetValidUtil getInstance() {
        return instance;
    }

    public boolean validString(String content) {
        throw new UnsupportedOperationException("issue 3");
    }

    public int getGsm7BitLength(String content) {
        throw new UnsupportedOperationException("issue 3");
    }
}
