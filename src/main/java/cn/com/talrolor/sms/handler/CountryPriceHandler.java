package cn.com.talrolor.sms.handler;

import java.util.Map;

// Placeholder until issue 3 lands.
public class CountryPriceHandler {

    private static final CountryPriceHandler instance = new CountryPriceHandler();

    public static CountryPriceHandler getInstance() {
        return instance;
    }

    public Map<String, Map<String, String>> getCountryPriceMap() {
        throw new UnsupportedOperationException("issue 3");
    }
}
