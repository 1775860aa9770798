package cn.com.talrolor.sms.handler;

import java.util.List;

// Placeholder until issue 5 lands.
public class MdnSegmentInterceptConfigHandler {

    public static List<String> getMdnNumberList(String spId) {
        return null;
    }
}
