/*
 * Runs the "sxydkx" send check for one task. Configuration is read by type id, numbers are
 * gathered from the task map, and the request is built and AES-encrypted with a key taken from an
 * MD5 signature, then posted as JSON. If the response marks a number as rejected, a failure record
 * is written. The check runs only when the task holds at most one number. Any exception is logged
 * and the method returns false.
 */
package cn.com.talrolor.sms.systemCheck.SXYDKX;

import cn.com.talrolor.sms.bo.AuditTemplate;
import cn.com.talrolor.sms.handler.SendHandler;
import cn.com.talrolor.sms.systemCheck.SystemCheckBO;
import cn.com.talrolor.sms.systemCheck.SystemCheckHandler;
import cn.com.talrolor.sms.util.SystemCheckUtil;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.SmsNoAuditNew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SXYDKXCheckHandler extends SystemCheckHandler {

    /**
     * The logger is named after SendHandler, so these entries appear under that logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(SendHandler.class);

    /**
     * Matches the "sxydkx" case in SystemCheckFactory and the value getTYPE reports.
     */
    public final String TYPE = "sxydkx";

    @Override
    public Boolean sendCheck(SystemCheckBO systemCheckBO, String typeId) {
    	// Stays false when no request is sent, the response is blank, or an exception occurs
    	// before a rejection is found.
    	boolean rejected = false;
    	SXYDKXBO sxydkxbo =  (SXYDKXBO)systemCheckBO;
    	String mdn = "";
        long st = System.currentTimeMillis();
        try {
        	// The config JSON must supply sendUrl, apiId, secret and calling; limit is read only
        	// for logging.
        	String config = SystemCheckUtil.getInstance().getParam(typeId);
            JSONObject jsonObject = JSONObject.parseObject(config);
            String sendUrl = jsonObject.getString("sendUrl");
            String apiId = jsonObject.getString("apiId");
            String secret = jsonObject.getString("secret");
            String calling = jsonObject.getString("calling");
            String limit = jsonObject.getString("limit");
            //密钥不写入日志
            jsonObject.remove("secret");
            logger.info("config param:" + jsonObject.toJSONString());
            //时间戳
            String timesTamp = System.currentTimeMillis() + "";
            List<String> mobiles = new ArrayList<>();
            // The three comma-separated lists are joined in the order unicom, mobile, telecom;
            // blank entries are skipped.
            String unicomMdns = sxydkxbo.getTaskmap().get("unicomMdns");
            String mobileMdns = sxydkxbo.getTaskmap().get("mobileMdns");
            String telcomMdns = sxydkxbo.getTaskmap().get("telcomMdns");
            if(StringUtils.isNotBlank(unicomMdns)) {
            	List<String> list = Arrays.asList(unicomMdns.split(","));
                mobiles.addAll(list);
            }
            if(StringUtils.isNotBlank(mobileMdns)) {
            	List<String> list = Arrays.asList(mobileMdns.split(","));
                mobiles.addAll(list);
            }
            if(StringUtils.isNotBlank(telcomMdns)) {
            	List<String> list = Arrays.asList(telcomMdns.split(","));
                mobiles.addAll(list);
            }
            // With zero numbers the loop does nothing, and with two or more nothing is sent; both
            // cases return false.
            if (mobiles.size()<= 1) {
            	for (String mobile: mobiles) {
            		mdn = mobile;
            		//单个请求参数
                    List<Map<String, Object>> askList = new ArrayList<>();
					Map<String, Object> askMap = new HashMap<>();
					sxydkxbo.getSpId().longValue();
					String content = sxydkxbo.getTaskmap().get("content");
					// Each request carries a one-element ask list with id 0 for the single number.
					askMap.put("id", 0);
					askMap.put("mobiles", mobile);
					askMap.put("calling", calling);
					askMap.put("smsContent", content);
					askList.add(askMap);
					String askJson = JSONObject.toJSONString(askList);

					//签名
					String sign = MD5Util.getMD5(apiId + secret + timesTamp).substring(16);
					// The signature is never sent; it becomes the AES key. For a 32-character hex
					// digest, substring(16) keeps the last 16 characters, which give a 16-byte
					// AES-128 key.
					JSONObject param_map = new JSONObject();
					param_map.put("apiId", apiId);
					param_map.put("timesTamp", timesTamp);
					// aesEncrypt returns null on failure, and the request is still posted with
					// that value.
					param_map.put("ask", aesEncrypt(askJson, sign));

					String resp = HttpClientUtil.post(sendUrl, param_map.toJSONString());
					long et = System.currentTimeMillis();
					logger.info("sendUrl:" + sendUrl +
							",ask param:" + askJson +
							",request param:" + param_map.toJSONString() +
							",response:" + resp +
							",limit:" + limit +
							",t:" + (et - st) + "ms");
					// A blank response leaves the check passed.
					if (StringUtils.isNotBlank(resp)) {
						JSONObject res = JSONObject.parseObject(resp);
						// A missing status makes code.equals throw; the outer catch logs it and
						// the method returns false.
						String code = res.getString("status");
						//请求成功
						if (code.equals("0")) {
							JSONArray result = res.getJSONArray("result");
							for (Object resultItem : result) {
								JSONObject resultMap = (JSONObject)resultItem;
								String smsStatus = resultMap.getString("smsStatus");
								resultMap.getJSONArray("allows");
								JSONArray deays = resultMap.getJSONArray("deays");
								resultMap.getString("adlevel");
								//状态为1且有延迟号码时视为不通过
								if (smsStatus.equals("1") && deays.size() > 0) {
									rejected = true;
								}
							}
						}
					}
					//异常处理
					if(rejected) {
						String failDesc = "SXYDKX" + sxydkxbo.getType();
						SendHandler.createFailRecord(sxydkxbo.getSmsRequest(), sxydkxbo.getLength(), mobile, failDesc, sxydkxbo.getUserId(), sxydkxbo.getMap(), null);
					}
				}
            }
        } catch (Exception e) {
        	long et = System.currentTimeMillis();
            logger.error("SXYDKXCheckHandler Exception!t:" + (et - st) + "ms,error:" + e.getMessage(), e);
        }
        return rejected;
    }

    @Override
    public String getTYPE() {
        return TYPE;
    }

    /**
     * AES加密
     * @param content 明文
     * @param secret 密钥
     * @return Base64编码的密文，失败时为null
     */
    private String aesEncrypt(String content, String secret){
        // 创建AES密钥
        Key key = new SecretKeySpec(secret.getBytes(), "AES");
        // ECB mode uses no IV, so the same plaintext and key always give the same ciphertext. A
        // key that is not 16, 24 or 32 bytes makes init throw, which is logged and yields null.
        try {
            // 利用创建 Cipher用来进行实际的加密操作
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // 初始加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // 加密
            byte[] result = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));

            return Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            logger.error("加密异常！" + e.getMessage(), e);
        }
        return null;
    }

    /**
	 * 
	 * @param spId
	 * @param smsContent
	 * @return templateId
	 */
	private static String checkTemplate(Long spId, String smsContent) {
		// Tries the SP's own templates first, then those stored under SP id 0. It returns an empty
		// string when neither matches.
		String templateId = "";
		AuditTemplate template = SmsNoAuditNew.matchTemplate(spId, smsContent);
		if (template == null) {
			template = SmsNoAuditNew.matchTemplate(0L, smsContent);
			if (template != null) {
				templateId = template.getId();
			}
		} else{
			templateId = template.getId();
		}
		logger.info("checkTemplate spid:" + spId + ",templateId:" + templateId + ",content:" + smsContent);
		return templateId;
	}
	/**
	 * For a 32-character digest, both substrings print the same last 16 characters, the part used
	 * as the AES key in sendCheck.
	 */
	public static void main(String[] args) {
		try {
			String li = MD5Util.getMD5("123223321").substring(16);
			String li2 = MD5Util.getMD5("123223321").substring(16,32);
			System.out.println(li);
			System.out.println(li2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
