/*
 * Routes a send of exactly one number to a dedicated channel when that number is listed in a Mongo
 * collection, and packs the inputs for the SXYDKX check. sendBloomIp reads the type's param
 * through SystemCheckUtil and hashes the number with SecuritySHA1Utils. It looks the hash up
 * through MongoDBManager and, on a hit, pushes a JSON message onto a Redis list through JedisUtil.
 * xiaomi is sendBloomIp with a fixed collection name. sendKxcheck returns SXYDKXCheckHandler's
 * answer.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.handler.SendHandler;
import cn.com.talrolor.sms.handler.SmsSendHandler;
import cn.com.talrolor.sms.systemCheck.SXYDKX.SXYDKXBO;
import cn.com.talrolor.sms.systemCheck.SXYDKX.SXYDKXCheckHandler;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.ValidMdnResult;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ip_type 类型的号码过滤: 命中的号码发往该类型配置的通道
 */
public class IpFilterUtil {

    private static final Logger logger = LoggerFactory.getLogger(IpFilterUtil.class);

    /**
     * Single number only. A hit is a document {m: shaEncode(mobile)} in Mongo t_<typeName>; the
     * number is then pushed to pm_<channelId> of the type's ip_type param (a "g" channel is a
     * weight group) with the param's calling as caller, and true is returned.
     */
    public static boolean sendBloomIp(Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type, String typeName) {
        boolean flag = false;
        try {
            // Numbers come from the comma-separated lists unicomMdns, mobileMdns and telcomMdns in
            // taskmap. A blank or missing list adds nothing.
            List<String> mobiles = new ArrayList<String>();
            String unicomMdns = taskmap.get("unicomMdns");
            String mobileMdns = taskmap.get("mobileMdns");
            String telcomMdns = taskmap.get("telcomMdns");
            if (StringUtils.isNotBlank(unicomMdns)) {
                mobiles.addAll(Arrays.asList(unicomMdns.split(",")));
            }
            if (StringUtils.isNotBlank(mobileMdns)) {
                mobiles.addAll(Arrays.asList(mobileMdns.split(",")));
            }
            if (StringUtils.isNotBlank(telcomMdns)) {
                mobiles.addAll(Arrays.asList(telcomMdns.split(",")));
            }
            // No number at all, or more than one (e.g. "a,b" in mobileMdns), is a miss, so batches
            // never take this route.
            if (mobiles.size() != 1) {
                return false;
            }
            String mobile = mobiles.get(0);
            // A missing or malformed param makes this line or getString throw, which the catch
            // turns into false.
            JSONObject param = JSONObject.parseObject(SystemCheckUtil.getInstance().getParam(type));
            String channelId = param.getString("channelId");
            if (StringUtils.isBlank(channelId)) {
                return false;
            }
            DBObject dbObject = new BasicDBObject();
            String mdnsec = SecuritySHA1Utils.shaEncode(mobile);
            dbObject.put("m", mdnsec);
            DBObject obj = MongoDBManager.getInstance().findOne("t_" + typeName, dbObject);
            logger.info(typeName + "," + channelId + ",mdnsec:" + mdnsec + ",mobile:" + mobile + ",task_id:" + taskId + ",obj:" + obj);
            // No matching document means the number is not listed, so the caller keeps its normal
            // route.
            if (obj == null) {
                return false;
            }
            if (channelId.startsWith("g")) {
                // The "g" is dropped and the rest passed on, e.g. "g12" asks SmsSendHandler for
                // one channel of group 12.
                channelId = SmsSendHandler.getSpGroupWeightOneChannel(channelId.substring(1));
            }
            int size = 1;
            // Up to 70 characters is one part, longer text counts 67 per part. For example, 140
            // characters gives 139 / 67 + 1 = 3, and 71 gives 2.
            if (content.length() > 70) {
                size = (content.length() - 1) / 67 + 1;
            }
            String sn = smsRequest.getSn();
            JSONObject send_json = new JSONObject();
            // Only an sn beginning with "aimapi:" marks the source as aimapi. A null or empty sn
            // falls through to api.
            if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {//aim直发
                send_json.put("source", "aimapi");
            } else {
                send_json.put("source", "api");
            }
            send_json.put("mdn", mobile);
            send_json.put("spId", spId.toString());
            send_json.put("content", content);
            send_json.put("taskId", String.valueOf(taskId));
            send_json.put("callMdn", param.getString("calling"));
            send_json.put("size", size);
            send_json.put("uId", userId);
            send_json.put("version", "smsapp");
            send_json.put("sn", sn);
            send_json.put("inter", smsRequest.getInter());
            // The push goes to a list in Redis database SendHandler.CHANNEL_QUEUE_INDEX. The
            // returned list length is only logged.
            Long queue_size = JedisUtil.lpush(SendHandler.CHANNEL_QUEUE_INDEX, "pm_" + channelId, send_json.toJSONString());
            logger.info(typeName + "," + channelId + ",len:" + queue_size + ",lpush:" + send_json.toJSONString());
            // flag turns true only after the push returned. Any earlier exception leaves it false.
            flag = true;
        } catch (Exception e) {
            logger.error("sendBloomIp " + typeName + " error!" + e.getMessage(), e);
        }
        return flag;
    }

    public static boolean xiaomi(Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type) {
        // Looks the number up in the Mongo collection t_xiaomi and logs under the xiaomi name.
        return sendBloomIp(spId, taskId, respStr, content, userId, taskmap, spType, smsRequest, length, map, type, "xiaomi");
    }

    /**
     * The SXYDKX check with the given type's ip_type param; true when it fails the number.
     */
    public static boolean sendKxcheck(Set set, Long spId, Long taskId, String respStr, String content, String userId, Map<String, String> taskmap, String spType, SmsRequest smsRequest, int length, Map<String, String> map, String type, Integer unicomMdn, Integer mobileMdn, Integer telecomMdn, String extendAccessNum, String taskType, String auditReason, ValidMdnResult result) {
        SXYDKXBO sxydkxbo = new SXYDKXBO();
        sxydkxbo.setTaskmap(taskmap);
        sxydkxbo.setType(type);
        sxydkxbo.setLength(length);
        sxydkxbo.setUserId(userId);
        sxydkxbo.setMap(map);
        sxydkxbo.setSpId(spId);
        sxydkxbo.setTaskId(taskId);
        sxydkxbo.setSmsRequest(smsRequest);
        sxydkxbo.setUnicomMdn(unicomMdn);
        sxydkxbo.setMobileMdn(mobileMdn);
        sxydkxbo.setTelecomMdn(telecomMdn);
        sxydkxbo.setSet(set);
        sxydkxbo.setExtendAccessNum(extendAccessNum);
        sxydkxbo.setTaskType(taskType);
        sxydkxbo.setAuditReason(auditReason);
        sxydkxbo.setResult(result);
        // A new handler is built for each call, and its result is returned unchanged.
        return new SXYDKXCheckHandler().sendCheck(sxydkxbo, type);
    }
}
