package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.SystemCheckUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ip_type 类型: id -> 类型名(sxydkx, oppo, vivo, honor, xiaomi, kxcheck)
 */
public class IpTypeHandler {

    private static final Logger logger = LoggerFactory.getLogger(IpTypeHandler.class);

    /**
     * The type name is the "type" entry of the row's param JSON, read from SystemCheckUtil's
     * ip_type cache. A row without a readable param is left out.
     */
    public static Map<String, String> getSpInfoMap() {
        Map<String, String> typeMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : SystemCheckUtil.getInstance().getParams().entrySet()) {
            try {
                JSONObject param = JSONObject.parseObject(entry.getValue());
                if (param != null && param.getString("type") != null) {
                    typeMap.put(entry.getKey(), param.getString("type"));
                }
            } catch (Exception e) {
                logger.error("ip_type " + entry.getKey() + " param error: " + e.getMessage());
            }
        }
        return typeMap;
    }
}
