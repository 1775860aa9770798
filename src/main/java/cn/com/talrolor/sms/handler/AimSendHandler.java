/*
 * Prepares an SMS request for the AIM (阅信) vendor and returns either Const.AIM_SUCCESS or a
 * ResponseCode string whose fail list names the affected numbers. validAndBuildAimSmsSend first
 * checks the SP's account, the template and the system URL, and requires "{url}" in the content.
 * It then calls the vendor twice through request, in a fixed order: "/check" returns the numbers
 * the vendor can serve, and only after that "/link" issues the short link. The short link replaces
 * "{url}" in the content. The request's content is changed only when every check passes.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.util.Const;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.ResponseCode;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阅信(AIM)直发: 校验配置, 向阅信厂商撞库并申请短链, 短链替换内容中的 {url}
 */
public class AimSendHandler {

    private static final Logger logger = LoggerFactory.getLogger(AimSendHandler.class);

    /** 内容中短链的位置 */
    private static final String URL_VAR = "{url}";

    /**
     * A single stateless instance; it holds no fields, so concurrent callers do not affect one
     * another.
     */
    private static final AimSendHandler instance = new AimSendHandler();

    public static AimSendHandler getInstance() {
        return instance;
    }

    /**
     * SP settings: aim_app_id/aim_app_key (vendor account), aim_tmpl_id (vendor template),
     * aim_sms_type (Const.AIM_UN_SUPPORT_REJECT rejects numbers the vendor cannot serve). The
     * vendor answers code "0" on success, "2" for an unknown template.
     */
    public String validAndBuildAimSmsSend(SmsRequest smsRequest, Map<String, String> map) {
        String mobiles = smsRequest.getMobiles();
        String appId = map.get("aim_app_id");
        String appKey = map.get("aim_app_key");
        String tmplId = map.get("aim_tmpl_id");
        String aimUrl = SystemMessage.getString("aim_url");
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(appKey)) {
            // Most failures return the response code with "#FALLLIST" replaced by the whole
            // comma-separated batch, so every number in the batch is reported as failed.
            return ResponseCode.AIM_NO_ACCOUNT.replace("#FALLLIST", mobiles);
        }
        if (StringUtils.isBlank(tmplId)) {
            return ResponseCode.AIM_CONFIG_ERROR.replace("#FALLLIST", mobiles);
        }
        if (StringUtils.isBlank(aimUrl)) {
            return ResponseCode.URL_NOT_CONFIG.replace("#FALLLIST", mobiles);
        }
        String content = smsRequest.getContent();
        if (content == null || !content.contains(URL_VAR)) {
            return ResponseCode.AIM_SHORT_URL_ERROR.replace("#FALLLIST", mobiles);
        }
        // 撞库: 厂商返回支持阅信的号码
        JSONObject check = request(aimUrl + "/check", appId, appKey, tmplId, mobiles);
        // A null result covers both an empty HTTP answer and any code other than "0".
        if (check == null || !"0".equals(check.getString("code"))) {
            return ResponseCode.AIM_ZHUANGKU_FAIL.replace("#FALLLIST", mobiles);
        }
        JSONArray data = check.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            // This is the only failure returned without a fail list, because no number in the
            // batch is supported.
            return ResponseCode.AIM_MDN_NULL;
        }
        List<String> unSupport = new ArrayList<String>();
        // Compares each submitted number with the vendor's list. For mobiles "m1,m2,m3" and data
        // ["m1","m3"], unSupport becomes ["m2"].
        for (String mdn : mobiles.split(",")) {
            if (!data.contains(mdn)) {
                unSupport.add(mdn);
            }
        }
        // Only the reject mode stops the batch, and it lists just the unsupported numbers ("m2" in
        // the example above). In any other mode the whole batch, including unsupported numbers,
        // goes on to "/link".
        if (unSupport.size() > 0 && Const.AIM_UN_SUPPORT_REJECT.equals(map.get("aim_sms_type"))) {
            return ResponseCode.AIM_UN_SUPPORT.replace("#FALLLIST", StringUtils.join(unSupport, ","));
        }
        // 短链申请
        JSONObject link = request(aimUrl + "/link", appId, appKey, tmplId, mobiles);
        // Code "2" must be tested before the general non-"0" test below; otherwise an unknown
        // template would be reported as a generic short-link failure.
        if (link != null && "2".equals(link.getString("code"))) {
            return ResponseCode.AIM_NO_REMOTE_TEMPLATE.replace("#FALLLIST", mobiles);
        }
        if (link == null || !"0".equals(link.getString("code")) || StringUtils.isBlank(link.getString("url"))) {
            return ResponseCode.AIM_GET_SHORT_UTL_FAIL.replace("#FALLLIST", mobiles);
        }
        String aimContent = content.replace(URL_VAR, link.getString("url"));
        // The limit is applied after substitution, so it counts the characters of the real link.
        // It counts Java chars, so 60 chars of text plus an 11-char link gives 71 and the request
        // is rejected.
        if (aimContent.length() > 70) {
            return ResponseCode.AIM_CONTENT_LEN_OVER_70.replace("#FALLLIST", mobiles);
        }
        // The request's content is overwritten only on success, so earlier failures leave the
        // original "{url}" content in place.
        smsRequest.setContent(aimContent);
        return Const.AIM_SUCCESS;
    }

    /**
     * Posts appId, timestamp, sign (MD5 of appId, appKey and timestamp), tmplId and mobiles; the
     * parsed answer, or null.
     */
    private JSONObject request(String url, String appId, String appKey, String tmplId, String mobiles) {
        // The timestamp is in milliseconds since the epoch, and the same string feeds both the
        // "timestamp" field and the signature. The two must match for the vendor to recompute the
        // sign.
        String timestamp = System.currentTimeMillis() + "";
        JSONObject param = new JSONObject();
        param.put("appId", appId);
        param.put("timestamp", timestamp);
        param.put("sign", MD5Util.getMD5(appId + appKey + timestamp));
        param.put("tmplId", tmplId);
        param.put("mobiles", mobiles);
        long begin = System.currentTimeMillis();
        String resp = HttpClientUtil.post(url, param, "utf-8");
        logger.info("aim url:" + url + ",param:" + param + ",resp:" + resp + ",t:" + (System.currentTimeMillis() - begin) + "ms");
        // An empty or blank HTTP body is turned into null, which the callers treat as a failed
        // vendor call.
        if (StringUtils.isBlank(resp)) {
            return null;
        }
        return JSONObject.parseObject(resp);
    }
}
