/*
 * Integration tests that send through the HTTP start and then look for each task where the send
 * path leaves it: task, crontab and audit rows, task arrays on Redis lists, API record files,
 * channel queues in Redis db 3, RocketMQ topics and Mongo collections. The helpers fill in the SP
 * login, take the task id from the response, find a task array in a Redis list by that id, and
 * poll until asynchronous writers catch up. Two tests swap a private static flag by reflection and
 * put the old value back in finally, so the flag holds only for one send. Rows and list entries
 * stay in the shared database and Redis, so each test uses its own SP id and numbers.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.ApiTestBase;
import cn.com.talrolor.sms.util.SecuritySHA1Utils;
import cn.com.talrolor.sms.util.SystemCheckUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Tasks, queues, black batch, records and RocketMQ, through the HTTP start. SPs 6001-6099.
 */
public class TaskQueueTest extends ApiTestBase {

    /**
     * Tests expect this content to count as two parts: crontab rows show length and send_num 2,
     * audit rows send_num 2, and two numbers give four sms_submit documents.
     */
    private static final String LONG = "【六号】这是一条很长的测试短信内容，用来让短信分成两条发送，每条最多七十个字，"
            + "超过七十个字时按六十七个字一条计算，所以这里再多写一些字凑够长度。";

    /** SP spId (login "u" + spId), not billed by the API, content_type 1 unless given. */
    private static void apiSp(int spId, String... columnValues) throws Exception {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and cannot
        // take the added pairs.
        List<String> all = new ArrayList<String>(Arrays.asList(columnValues));
        all.addAll(Arrays.asList("is_api_billing", "1"));
        // The check looks at every element, keys and values alike, so a caller's content_type pair
        // (as in apiSp(6010, "content_type", "3")) is kept and no default is added.
        if (!all.contains("content_type")) {
            all.addAll(Arrays.asList("content_type", "1"));
        }
        sp(spId, "u" + spId, all.toArray(new String[0]));
    }

    private static String send(int spId, String mobiles, String content, String... more) throws Exception {
        // Eight fixed entries (four name/value pairs) come first, then the caller's extra pairs;
        // for example, more = {"subPort", "12"} gives a ten-element array.
        String[] all = new String[8 + more.length];
        System.arraycopy(new String[] {"spId", String.valueOf(spId), "loginName", "u" + spId, "mobiles", mobiles, "content", content}, 0, all, 0, 8);
        System.arraycopy(more, 0, all, 8, more.length);
        return send(all);
    }

    private static String taskId(String resp, String start) {
        // The response must start with the expected text and end in taskid= followed by digits; on
        // a mismatch the assertion message is the whole response.
        assertTrue(resp, resp.startsWith(start) && resp.matches(".*taskid=\\d+"));
        // Takes everything after the last '=', so "...&taskid=123" gives "123".
        return resp.substring(resp.lastIndexOf('=') + 1);
    }

    private static List<String> list(int db, String key) {
        // try-with-resources closes the connection after the database is selected and the whole
        // list is read, from head (0) to tail (-1).
        try (Jedis jedis = redis()) {
            jedis.select(db);
            return jedis.lrange(key, 0, -1);
        }
    }

    /** The task array queued on queue for taskId, or null. */
    private static JSONArray queued(String queue, String taskId) {
        // Reads db 0. Element 1 of each task array is the task id, and the first match wins.
        for (String s : list(0, queue)) {
            JSONArray array = JSON.parseArray(s);
            if (taskId.equals(array.getString(1))) {
                return array;
            }
        }
        return null;
    }

    private static void waitFor(String what, Callable<Boolean> check) throws Exception {
        // Up to 100 checks 200 ms apart, about 20 seconds, before the AssertionError names what
        // was awaited.
        for (int i = 0; i < 100; i++) {
            if (check.call()) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Passes null as the instance because the field is static. setAccessible lets private fields
     * be swapped. The old value is returned so the caller can restore it in finally.
     */
    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    private static List<String> recordLines(String taskId) throws Exception {
        List<String> lines = new ArrayList<String>();
        File[] files = new File(SystemMessage.getString("api_record_path")).listFiles();
        for (File f : files == null ? new File[0] : files) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // The tab after the id keeps task 12 from matching lines of task 123.
                if (line.startsWith("TASKID=" + taskId + "\t")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    @Test
    public void directSendWritesTaskRecordQueueAndApiRecordLines() throws Exception {
        apiSp(6001);
        String taskId = taskId(send(6001, "13000006001,13800006001", "【六号】你好", "subPort", "12"), "result=0&description=发送成功");
        List<Map<String, String>> rows = query("select * from sms_send_task_api where task_id = ?", taskId);
        assertEquals(1, rows.size());
        // One number per operator: the 130 number counts as unicom and the 138 number as mobile,
        // two in all.
        assertEquals("4", rows.get(0).get("status"));
        assertEquals("6001", rows.get(0).get("sp_id"));
        assertEquals("2", rows.get(0).get("num_size"));
        assertEquals("1", rows.get(0).get("unicom_num"));
        assertEquals("1", rows.get(0).get("mobile_num"));
        JSONArray task = queued("apipc_hy_1", taskId);
        // Element 8 of the task array holds the unicom numbers and element 9 the mobile numbers.
        assertEquals("13000006001", task.getString(8));
        assertEquals("13800006001", task.getString(9));
        // Record lines appear asynchronously, one per number, so the test polls for exactly two.
        waitFor("API record lines", () -> recordLines(taskId).size() == 2);
        String lines = recordLines(taskId).toString();
        assertTrue(lines, lines.contains("\tSPID=6001\tMDN=13000006001\tCONTENT=【六号】你好\tSUBPORT=12\t"));
        assertTrue(lines, lines.contains("\tMDN=13800006001\t"));
    }

    @Test
    public void bookedSendsWriteCronRecords() throws Exception {
        apiSp(6002);
        String taskId = taskId(send(6002, "13000006002,13800006002,13300006002", LONG, "sendTimeFlag", "1", "reserve", "2030-01-01 10:00:00"),
                "result=0&description=发送成功");
        // Ordering by operator gives the rows alphabetically: dx (133), lt (130), yd (138).
        List<Map<String, String>> rows = query("select * from sms_api_crontab_task where task_id = ? order by operator", taskId);
        assertEquals(3, rows.size());
        assertEquals("dx", rows.get(0).get("operator"));
        assertEquals("13300006002", rows.get(0).get("mdns"));
        assertEquals("lt", rows.get(1).get("operator"));
        assertEquals("13000006002", rows.get(1).get("mdns"));
        // send_num and length of 2 come from the two-part LONG content.
        assertEquals("2", rows.get(1).get("send_num"));
        assertEquals("2", rows.get(1).get("length"));
        assertEquals("yd", rows.get(2).get("operator"));
        assertEquals("2030-01-01 10:00:00", rows.get(2).get("reserve"));
        assertEquals("2", rows.get(2).get("task_type"));
        assertEquals("1000", rows.get(2).get("send_type"));
        assertNull("a booked send is no direct task", queued("apipc_hy_1", taskId));

        // outside beginSendTime-endSendTime with sendType 1: booked at the next beginSendTime
        boolean early = LocalTime.now().isBefore(LocalTime.of(0, 3));
        String begin = early ? "12:00" : "00:00";
        apiSp(6003, "beginSendTime", begin, "endSendTime", early ? "12:01" : "00:01", "sendType", "1");
        taskId = taskId(send(6003, "13000006003", "【六号】预约"), "result=0&description=发送成功");
        rows = query("select * from sms_api_crontab_task where task_id = ?", taskId);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).get("reserve"), rows.get(0).get("reserve").endsWith(" " + begin + ":00"));
    }

    @Test
    public void auditedBatchWritesDomesticAndInternationalAuditRecords() throws Exception {
        // The new country code only takes effect after the handler reloads its cache, and the 0044
        // number needs it to be sorted as gj.
        update("insert into sms_country_code (country_code, country) values ('44', '英国')");
        CountryCodeHandler.getInstance().process();
        apiSp(6004, "sp_audit_number", "2");
        String taskId = taskId(send(6004, "13000006004,13800006004,00447700906004", LONG), "result=0&description=发送成功,需要人工审核");
        List<Map<String, String>> rows = query("select * from sms_api_audit_task where task_id = ? order by operator", taskId);
        assertEquals(3, rows.size());
        // gj sorts before lt and yd, so the international row comes first, with send_type 4000
        // instead of the domestic 1000.
        assertEquals("gj", rows.get(0).get("operator"));
        assertEquals("00447700906004", rows.get(0).get("mdns"));
        assertEquals("4000", rows.get(0).get("send_type"));
        assertEquals("2", rows.get(0).get("send_num"));
        assertEquals("lt", rows.get(1).get("operator"));
        assertEquals("1000", rows.get(1).get("send_type"));
        assertEquals("limit", rows.get(1).get("audit_reason"));
        assertEquals("yd", rows.get(2).get("operator"));
        assertEquals("13800006004", rows.get(2).get("mdns"));
        // An audited batch writes no direct task row.
        assertEquals(0, query("select * from sms_send_task_api where task_id = ?", taskId).size());
    }

    @Test
    public void weightedGroupPicksChannelsByWeight() throws Exception {
        // group 61: 6101 weight 3, 6102 weight 1, 6103 weight 0 (never)
        update("insert into sms_channel_group (id, channels, weight, modify_time) values (61, '6101,6102,6103', '3,1,0', now())");
        // ip_type 605 names group g61 as its channelId, and SP 6005 is bound to it below.
        update("insert into ip_type (id, param) values (605, ?)", "{\"type\":\"vivo\",\"channelId\":\"g61\",\"calling\":\"1069605\"}");
        // getIpType is private, so it is invoked by reflection on the singleton to load the new
        // ip_type row.
        Method reload = SystemCheckUtil.class.getDeclaredMethod("getIpType");
        reload.setAccessible(true);
        reload.invoke(SystemCheckUtil.getInstance());
        apiSp(6005, "iptype", "605");
        for (int i = 0; i < 8; i++) {
            String mobile = "1300000650" + i;
            // The SHA digest of each number is stored in t_vivo before its send, and each send
            // answers with result=1064.
            MongoDBManager.getInstance().insert("t_vivo", new BasicDBObject("m", SecuritySHA1Utils.shaEncode(mobile)));
            assertTrue(send(6005, mobile, "【六号】权重").startsWith("result=1064"));
        }
        // Eight sends split exactly 6/2/0, matching weights 3:1:0, so the pick is expected to be
        // deterministic rather than random.
        assertEquals(6, list(3, "pm_6101").size());
        assertEquals(2, list(3, "pm_6102").size());
        assertEquals(0, list(3, "pm_6103").size());
        // No group 69 is inserted here, and the lookup is expected to return null.
        assertNull(SmsSendHandler.getSpGroupWeightOneChannel("69"));
    }

    @Test
    public void batchBlackParksSingleNumbersAndConsumerSendsFailsOrAuditsThenStops() throws Exception {
        // The SP's grade is 3, so 13000006602 (grade 3) is blocked, while 13000006603 (grade 4) is
        // treated as a normal number.
        update("insert into sms_black_mdn (mdn, grade, sp_id) values ('13000006602', '3', 6006), ('13000006603', '4', 6006)");
        apiSp(6006, "is_batch_black", "1", "grade", "3");
        String topic = "black_batch_6006";

        for (String mobile : new String[] {"13000006601", "13000006602", "13000006603"}) {
            // Each single-number send is answered with the batch-collect text instead of a task
            // id.
            assertEquals("黑名单汇聚", send(6006, mobile, "【六号】汇聚"));
        }
        assertTrue(SendHandler.redisMqConsumerMap.containsKey(topic));
        try (Jedis jedis = redis()) {
            // One consumer per topic: three sends leave a count of 1 in the count_black_batch
            // hash.
            assertEquals("1", jedis.hget("count_black_batch", topic));
            assertTrue(jedis.keys("bk_6006_*_13000006601").size() == 1);
        }
        // the sent one and the one of another grade reach the send queue
        waitFor("consumer sends", () -> list(0, "apipc_hy_1").toString().contains("13000006603"));
        assertTrue(list(0, "apipc_hy_1").toString().contains("13000006601"));
        // the black one is a fail record with its grade
        waitFor("black fail record", () -> list(0, "sms_report").toString().contains("MDN=13000006602"));
        String report = list(0, "sms_report").toString();
        assertTrue(report, report.contains("MDN=13000006602\tNUM=0\tRESULT=1\tDESC=black3"));
        assertFalse(list(0, "apipc_hy_1").toString().contains("13000006602"));

        // an audited single number: the consumer writes the audit record (without "sy")
        apiSp(6007, "is_batch_black", "1", "sp_audit_number", "1");
        // The trailing digits of the task id are stripped so the fixed prefix can be compared.
        assertEquals("result=0&description=发送成功,需要人工审核&taskid=", send(6007, "13800006701", "【六号】审核").replaceAll("\\d+$", ""));
        waitFor("audit record", () -> query("select * from sms_api_audit_task where sp_id = '6007'").size() == 1);

        // an IP-routed single number (strategy rule to group 62; number of the IP check stand-in's data):
        // the consumer puts it on the channel queue in db 3, without "sy" and "cId"
        update("insert into sms_channel_group (id, channels, weight, modify_time) values (62, '6201', '1', now())");
        update("insert into sms_send_channel_info (id, MOBILE_PREFIX) values (6201, '1069620')");
        SmsChannelPrefixHandler.getInstance().process();
        update("insert into sms_ip_strategy (sp_id, channel_id, factory, sign, template) values ('6011', 'g62', 'huawei', '[]', '[\"汇聚\"]')");
        SmsIpStrategyHandler.getInstance().process();
        apiSp(6011, "is_batch_black", "1");
        taskId(send(6011, "13800070001", "【六号】汇聚"), "result=0&description=发送成功");
        waitFor("ip channel queue", () -> list(3, "pm_6201").size() == 1);
        // Channel queue entries are JSON objects, unlike the task arrays on apipc_hy_1.
        JSONObject ip = JSON.parseObject(list(3, "pm_6201").get(0));
        assertEquals("13800070001", ip.getString("mdn"));
        assertEquals("1069620", ip.getString("callMdn"));
        assertFalse(ip.toJSONString(), ip.containsKey("sy") || ip.containsKey("cId"));

        // idle consumers stop and leave the map and the count hash
        waitFor("consumer stops", () -> !SendHandler.redisMqConsumerMap.containsKey(topic));
        try (Jedis jedis = redis()) {
            assertNull(jedis.hget("count_black_batch", topic));
        }
    }

    @Test
    public void rocketMqCarriesTaskArrayAndFailRecords() throws Exception {
        // An empty grade on this black row gives a fail description of plain "black", with no
        // grade.
        update("insert into sms_black_mdn (mdn, grade, sp_id) values ('13000006802', '', 6008)");
        apiSp(6008);
        // mq_type is set to "rocket" only around the send and restored in finally, even if the
        // send throws.
        Object old = setStatic(SendHandler.class, "mq_type", "rocket");
        String taskId;
        try {
            taskId = taskId(send(6008, "13000006801,13000006802", "【六号】队列"), "result=0&description=发送成功");
        } finally {
            setStatic(SendHandler.class, "mq_type", old);
        }
        // With rocket the task array is not pushed to the Redis list.
        assertNull(queued("apipc_hy_1", taskId));
        DefaultMQPullConsumer consumer = new DefaultMQPullConsumer("sms_api_test6");
        consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
        consumer.setInstanceName("test6");
        consumer.start();
        try {
            // The task id is matched with its quotes because task arrays are JSON, which keeps one
            // id from matching inside a longer one.
            waitFor("task array on the broker (stubs/services.sh rocket)", () -> pull(consumer, "apipc_hy_1").contains("\"" + taskId + "\""));
            waitFor("fail submit on the broker", () -> pull(consumer, "sms_submit").contains("TASKID=" + taskId + "\t"));
            // Read once: by now the fail submit is on the broker, and the report is expected to be
            // there with it.
            String report = pull(consumer, "sms_report");
            assertTrue(report, report.contains("MDN=13000006802\tNUM=0\tRESULT=1\tDESC=black"));
            // a send the producer refuses is reported as not sent
            assertFalse(SendToMQHandler.getInstance().send("[]", "no such topic", "", taskId));
        } finally {
            consumer.shutdown();
        }
    }

    /** Every message body of topic, from the start of each queue. */
    private static String pull(DefaultMQPullConsumer consumer, String topic) {
        StringBuilder all = new StringBuilder();
        try {
            for (MessageQueue mq : consumer.fetchSubscribeMessageQueues(topic)) {
                long offset = consumer.minOffset(mq);
                while (true) {
                    // Pulls at most 32 messages at a time. Any status other than FOUND, such as no
                    // new messages, ends that queue.
                    PullResult result = consumer.pull(mq, "*", offset, 32);
                    if (result.getPullStatus() != PullStatus.FOUND) {
                        break;
                    }
                    for (MessageExt msg : result.getMsgFoundList()) {
                        all.append(new String(msg.getBody(), StandardCharsets.UTF_8)).append('\n');
                    }
                    // Moves the offset past the batch just read; without this the same messages
                    // would be pulled forever.
                    offset = result.getNextBeginOffset();
                }
            }
        } catch (Exception e) {
            // the topic may not be routed yet
        }
        // Bodies are joined with newlines. After an exception, whatever was read so far is
        // returned and waitFor tries again.
        return all.toString();
    }

    @Test
    public void mongoReportsAndSubmitDocuments() throws Exception {
        MongoDBManager manager = MongoDBManager.getInstance();
        // Each case is sn list, result, desc and expected stat. Result 0 gives DELIVRD for every
        // sn; with result 5, desc UNDELIV is kept, while TOOLONG1 and an empty desc both give
        // REJECTD.
        String[][] cases = {{"s61,s62", "0", null, "DELIVRD"}, {"s63", "5", "UNDELIV", "UNDELIV"},
                {"s64", "5", "TOOLONG1", "REJECTD"}, {"s65", "5", "", "REJECTD"}};
        for (String[] c : cases) {
            JSONObject json = new JSONObject();
            json.put("sn", c[0]);
            json.put("result", c[1]);
            json.put("desc", c[2]);
            json.put("mdn", "13000006901");
            json.put("spId", "6009");
            json.put("extendNo", "10699000");
            json.put("type", "1");
            manager.sendReport(json);
            // A comma-separated sn gives one document per sn.
            for (String sn : c[0].split(",")) {
                List<DBObject> docs = manager.find("sms_socket_arrive", new BasicDBObject("sn", sn));
                assertEquals(sn, 1, docs.size());
                assertEquals(sn, c[3], docs.get(0).get("stat"));
                assertEquals("13000006901", docs.get(0).get("mdn"));
            }
        }

        // hl_mongodbflag 1: an spType 3 SP's submission goes to sms_submit, one document per number and part
        apiSp(6010, "content_type", "3");
        Object old = setStatic(SmsSendHandler.class, "hl_mongodbflag", "1");
        String taskId;
        try {
            taskId = taskId(send(6010, "13000006101,13800006101", LONG), "result=0&description=发送成功");
        } finally {
            setStatic(SmsSendHandler.class, "hl_mongodbflag", old);
        }
        List<DBObject> docs = manager.find("sms_submit", new BasicDBObject("TID", taskId));
        // Two numbers times two parts of LONG gives four documents.
        assertEquals(4, docs.size());
        assertEquals("6010", docs.get(0).get("SID"));
        assertEquals("2", docs.get(0).get("SIZE"));
        // Absence cannot be polled for, so the test waits a fixed 1.5 s before checking that no
        // record lines were written.
        Thread.sleep(1500);
        assertEquals(0, recordLines(taskId).size());
        // The task array still reaches the Redis queue while hl_mongodbflag is set.
        assertNotNull(queued("apipc_yx_1", taskId));
    }
}
