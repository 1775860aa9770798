/*
 * The constructor starts a thread that drains one Redis list, named by the topic, and is named
 * after it. Each popped item points to a cached payload under a bk_ key. consume reads that
 * payload and looks up the SP's black grades for the number. A blacklisted number becomes a
 * "black" failure record through SendHandler. Any other number is routed by the payload's sy field
 * to a pm_ channel list, the task sync writer, or SendHandler.send. Once the list stays empty past
 * the idle time, the loop ends and the thread removes its topic from SendHandler.
 */
package cn.com.talrolor.sms.redis;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.handler.SendHandler;
import cn.com.talrolor.sms.handler.SpInfoHandler;
import cn.com.talrolor.sms.handler.ValidHandler;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sync.SyncToDbFactory;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ValidMdnResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 黑名单汇聚消费：取 black_batch_<spId> 中的 spId_taskId_mdn_loginName，读 bk_ 缓存的短信，
 * 黑名单号码写失败记录，其余按 sy 发送（ip 进通道队列，audit 写审核/定时任务，其他进发送队列）。
 * 队列空闲 black_batch_idle_time 秒后线程结束并从 SendHandler 中移除。
 */
public class RedisMqConsumer extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RedisMqConsumer.class);

    private static int idle_time = SystemMessage.getInteger("black_batch_idle_time", 5);

    private String topic;

    public RedisMqConsumer(String topic) {
        this.topic = topic;
        this.setName(topic);
        this.start();
    }

    @Override
    public void run() {
        // last starts when the thread starts, so a list that is empty from the outset still ends
        // the thread after idle_time seconds.
        long last = System.currentTimeMillis();
        while (true) {
            String item = null;
            // Each pop opens its own connection, and try-with-resources closes it before the item
            // is handled. No connection is held during the sleeps or while consuming.
            try (Jedis jedis = JedisUtil.getJedis()) {
                item = jedis.rpop(topic);
            } catch (Exception e) {
                // A failed pop leaves item null and counts as an empty list, so pop errors that
                // last past the idle time also end the thread.
                logger.error(topic + " rpop error: " + e.getMessage(), e);
            }
            if (item == null) {
                // With the default of 5, the thread exits once more than 5000 ms have passed since
                // the last item, or since start.
                if (System.currentTimeMillis() - last > idle_time * 1000L) {
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop the same way idleness does, including the removal
                    // from SendHandler below.
                    break;
                }
                continue;
            }
            // last is set before consume runs. If consume takes longer than the idle time, the
            // next empty pop ends the thread at once.
            last = System.currentTimeMillis();
            try {
                consume(item);
            } catch (Exception e) {
                // The item has already been popped, so an item whose consume throws is logged and
                // not retried.
                logger.error(topic + " consume " + item + " error: " + e.getMessage(), e);
            }
        }
        logger.info(topic + " idle, consumer stops");
        SendHandler.removeRedisMqConsumerMap(topic);
    }

    private void consume(String item) throws Exception {
        // spId_taskId_mdn_loginName，登录名可含 "_"
        String[] parts = item.split("_", 4);
        // With limit 4, "7_99_13800000000_a_b" gives spId 7, taskId 99, mdn 13800000000 and
        // loginName a_b. An item with fewer than three underscores throws
        // ArrayIndexOutOfBoundsException, which run logs.
        String spId = parts[0];
        String taskId = parts[1];
        String mdn = parts[2];
        String loginName = parts[3];
        // The payload key leaves out loginName, so it is built from the first three parts only.
        String value = JedisUtil.get("bk_" + spId + "_" + taskId + "_" + mdn);
        if (value == null) {
            logger.warn(topic + " no payload for " + item);
            return;
        }
        JSONObject payload = JSON.parseObject(value);
        String sy = payload.getString("sy");

        Map<String, String> map = SpInfoHandler.getInstance().getSpInfoMap(SpInfoHandler.SP_PREFIX + spId + "_" + loginName);
        // If there is no SP info for this spId and login name, the blacklist check is skipped and
        // the item is routed as not blacklisted.
        if (map != null) {
            // The SP map must hold a numeric id, or Long.valueOf throws and run logs the item.
            Map<String, String> blackGrade = ValidHandler.getBlackMdnGrade(Collections.singletonList(mdn), Long.valueOf(map.get("id")), map.get("grade"));
            if (blackGrade.containsKey(mdn)) {
                SmsRequest request = new SmsRequest();
                request.setSmsId(taskId);
                request.setSpId(spId);
                request.setMobiles(mdn);
                request.setContent(payload.getString("content"));
                request.setSn(payload.getString("sn"));
                request.setInter(payload.getString("inter"));
                String len;
                String uid;
                // The three payload shapes name the length, user id and sub-port fields
                // differently. Only the audit and default shapes set a sub-port.
                if ("ip".equals(sy)) {
                    len = payload.getString("size");
                    uid = payload.getString("uId");
                } else if ("audit".equals(sy)) {
                    len = payload.getString("length");
                    uid = payload.getString("user_id");
                    request.setSubPort(payload.getString("extend_access_num"));
                } else {
                    len = payload.getString("size");
                    uid = payload.getString("userId");
                    request.setSubPort(payload.getString("extendAccessNum"));
                }
                ValidMdnResult result = new ValidMdnResult();
                result.setMdn_black_grade(new HashMap<String, String>(blackGrade));
                // A blank length counts as 1, and a non-numeric length throws
                // NumberFormatException.
                SendHandler.createFailRecord(request, StringUtils.isBlank(len) ? 1 : Integer.parseInt(len), mdn, "black", uid, map, result);
                logger.info(topic + " black " + item + ", grade:" + blackGrade.get(mdn));
                // A blacklisted number is only recorded as a failure and never reaches the routing
                // below.
                return;
            }
        }

        if ("ip".equals(sy)) {
            // sy and cId are stripped from the pushed JSON, and cId only chooses the target list.
            // A missing cId gives the key pm_null.
            payload.remove("sy");
            String cId = (String) payload.remove("cId");
            Long size = JedisUtil.lpush(SendHandler.CHANNEL_QUEUE_INDEX, "pm_" + cId, payload.toJSONString());
            logger.info(topic + " ip " + item + ", pm_" + cId + " len:" + size);
        } else if ("audit".equals(sy)) {
            // The audit and default branches parse the cached string again rather than reuse
            // payload, so each gets its own fresh map.
            Map<String, String> task = JSON.parseObject(value, Map.class);
            task.remove("sy");
            SyncToDbFactory.getInstance().writeImTaskRecord(task);
            logger.info(topic + " audit " + item);
        } else {
            Map<String, String> taskmap = JSON.parseObject(value, Map.class);
            // taskId must parse as a long here, or the item fails and is logged by run.
            String resp = SendHandler.send(Long.valueOf(taskId), taskmap);
            logger.info(topic + " send " + item + ": " + resp);
        }
    }
}
