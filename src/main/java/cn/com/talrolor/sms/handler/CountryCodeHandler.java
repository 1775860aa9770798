package cn.com.talrolor.sms.handler;

// Placeholder until issue 3 lands.
public class CountryCodeHandler {

    public static String getMdnCountry(String mdn) {
        throw new UnsupportedOperationException("issue 3");
    }
}
