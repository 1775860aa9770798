/*
 * Tests IP routing (strategy rules, oppo and xiaomi SP lists, ip_type entries) and AIM submissions
 * end to end. Each test creates an SP with account, adds config rows or Mongo entries, and reloads
 * the matching handler. It then submits through send and reads Redis to see where the message
 * went. Channel queues pm_<channelId> are in db 3; the normal queue apipc_hy_1 and the sms_submit
 * fail records are in db 0. Tests count the normal queue before and after a send, so entries left
 * by other tests do not affect the result. The @BeforeClass setup inserts the ip_type rows 71 to
 * 77 and the channel prefixes 7010 to 7012 that several tests share.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.ApiTestBase;
import cn.com.talrolor.sms.util.SecuritySHA1Utils;
import cn.com.talrolor.util.MongoDBManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * IP routing (strategy rules, oppo and xiaomi SP lists, ip_type types) and AIM submissions, through
 * the HTTP start. Numbers and accounts are those of the stand-ins' data files in stubs/data.
 */
public class IpRoutingAndAimTest extends ApiTestBase {

    /**
     * A JSON fragment shared by ip_type rows 71, 76 and 77. Row 77 gets a copy with the start of
     * its secret replaced, so that row carries a different key.
     */
    private static final String SXYDKX = "\"sendUrl\":\"http://127.0.0.1:19073/check\",\"apiId\":\"sxydkx7\",\"secret\":\"6fcdff9eb3e4fa05\",\"calling\":\"106\",\"limit\":\"1\"";

    @BeforeClass
    public static void data() throws Exception {
        // Row order is 71 sxydkx, 72 oppo, 73 vivo, 74 honor, 75 xiaomi, then 76 and 77 kxcheck.
        // For rows 72 to 75 the channelId is "70" plus the row id and the calling number is
        // "106970" plus the id. ipTypesTakeTheirNumbersAndLetOthersPass builds its queue names and
        // caller numbers from that pattern.
        update("insert into ip_type (id, param) values (71, ?), (72, ?), (73, ?), (74, ?), (75, ?), (76, ?), (77, ?)",
                "{\"type\":\"sxydkx\"," + SXYDKX + "}",
                "{\"type\":\"oppo\",\"channelId\":\"7072\",\"calling\":\"10697072\"}",
                "{\"type\":\"vivo\",\"channelId\":\"7073\",\"calling\":\"10697073\"}",
                "{\"type\":\"honor\",\"channelId\":\"7074\",\"calling\":\"10697074\"}",
                "{\"type\":\"xiaomi\",\"channelId\":\"7075\",\"calling\":\"10697075\"}",
                "{\"type\":\"kxcheck\"," + SXYDKX + "}",
                "{\"type\":\"kxcheck\"," + SXYDKX.replace("6f1d", "0000") + "}");
        // These prefixes become the callMdn of strategy-rule sends. The prefix handler is reloaded
        // right after the insert, so the new rows are in its cache before any test runs.
        update("insert into sms_send_channel_info (id, MOBILE_PREFIX) values (7010, '10697010'), (7011, '10697011'), (7012, '10697012')");
        SmsChannelPrefixHandler.getInstance().process();
    }

    /**
     * Inserts one sms_ip_strategy row and reloads the strategy cache at once, so the rule is live
     * for the next send. A null sign or template is stored as a null column.
     */
    private static void rule(int spId, String channelId, String factory, String sign, String template) throws Exception {
        update("insert into sms_ip_strategy (sp_id, channel_id, factory, sign, template) values (?, ?, ?, ?, ?)",
                String.valueOf(spId), channelId, factory, sign, template);
        SmsIpStrategyHandler.getInstance().process();
    }

    private static void mongo(String typeName, String mobile) {
        // The Mongo lookup collection is "t_" plus the type name, e.g. t_xiaomi. It holds the
        // number hashed by shaEncode in field m, not the plain number.
        MongoDBManager.getInstance().insert("t_" + typeName, new BasicDBObject("m", SecuritySHA1Utils.shaEncode(mobile)));
    }

    /** The entries of list key in Redis db (newest first). */
    private static List<String> list(int db, String key) {
        // Each call opens its own connection and selects the db on it; try-with-resources closes
        // it, so the selection does not leak to other calls.
        try (Jedis jedis = redis()) {
            jedis.select(db);
            return jedis.lrange(key, 0, -1);
        }
    }

    /** The DESC of the fail submit record of mobile, or null. */
    private static String failDesc(String mobile) {
        // sms_submit in db 0 is read newest first, so the first matching record is the latest one
        // for that number.
        for (String record : list(0, "sms_submit")) {
            // The trailing tab makes the match exact. "MDN=13800070004\t" does not match a record
            // for a longer number that starts with the same digits.
            if (record.contains("MDN=" + mobile + "\t")) {
                // (?s) lets the pattern span newlines, and the group takes DESC up to the next
                // tab. For "…\tDESC=SXYDKX71\t…" this returns "SXYDKX71". If there is no DESC
                // field followed by a tab, replaceAll returns the whole record unchanged.
                return record.replaceAll("(?s).*\tDESC=([^\t]*)\t.*", "$1");
            }
        }
        return null;
    }

    /** An SP of login "u" + spId (content_type 1, no day/month limit) with a balance, and the given columns. */
    private static void account(int spId, String... columnValues) throws Exception {
        // The defaults come first and the caller's pairs are appended. For example, account(7004,
        // "iptype", "71,72,73,74,75") yields 8 strings, or 4 name/value columns.
        String[] base = {"content_type", "1", "day_limit_num", "0", "month_limit_num", "0"};
        String[] all = new String[base.length + columnValues.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(columnValues, 0, all, base.length, columnValues.length);
        sp(spId, "u" + spId, all);
        try (Jedis jedis = redis()) {
            // The balance key bl_<spId> is written on the connection's default db, since no select
            // is made here.
            jedis.set("bl_" + spId, "1000");
        }
    }

    /** A submission of login "u" + spId; more are further name/value pairs. */
    private static String send(int spId, String mobiles, String content, String... more) throws Exception {
        // The first 8 entries are the four fixed name/value pairs; the extra pairs follow from
        // index 8.
        String[] all = new String[8 + more.length];
        System.arraycopy(new String[] {"spId", String.valueOf(spId), "loginName", "u" + spId, "mobiles", mobiles, "content", content}, 0, all, 0, 8);
        System.arraycopy(more, 0, all, 8, more.length);
        return send(all);
    }

    private static void assertSent(String resp) {
        // The whole reply must match: result 0, the success text, and a task id of digits only. A
        // type suffix after the digits, as in an IP-type reply, fails this check.
        assertTrue(resp, resp.matches("result=0&description=发送成功&taskid=\\d+"));
    }

    @Test
    public void ipStrategyRuleSendsToItsChannelAndMissGoesToNormalQueue() throws Exception {
        account(7001);
        // One rule for SP 7001: channel 7010, factory huawei, sign 【测试】, and a template whose
        // parts 验证码 and 分钟 the first content contains.
        rule(7001, "7010", "huawei", "[\"【测试】\"]", "[\"验证码%;%分钟\"]");

        assertSent(send(7001, "13800070001", "【测试】验证码1234，5分钟内有效"));
        // The hit lands in db 3 under pm_7010. Its callMdn is the 10697010 prefix loaded in
        // data().
        List<String> queued = list(3, "pm_7010");
        assertEquals(1, queued.size());
        JSONObject json = JSONObject.parseObject(queued.get(0));
        assertEquals("13800070001", json.getString("mdn"));
        assertEquals("10697010", json.getString("callMdn"));
        assertEquals("【测试】验证码1234，5分钟内有效", json.getString("content"));

        // Baseline length of the normal queue, so only this test's sends are counted.
        int normal = list(0, "apipc_hy_1").size();
        assertSent(send(7001, "13800070001", "【测试】您的订单已发货"));
        // pm_7010 stays at 1: the second content lacks the template parts, so it misses the rule
        // and goes to the normal queue.
        assertEquals(1, list(3, "pm_7010").size());
        assertEquals(normal + 1, list(0, "apipc_hy_1").size());
        assertTrue(list(0, "apipc_hy_1").get(0).contains("13800070001"));
    }

    @Test
    public void ipStrategyRulesNeedSignTemplateFactoryAndOneNumber() throws Exception {
        // Each rule leaves one of sign or template null. The test expects a rule to apply only
        // when its sign, template and factory all fit.
        account(7002);
        // 第一条只有签名, 第二条只有模板(另一列为空): 按配置顺序, 首条全部命中者生效
        rule(7002, "7011", "vivo", "[\"【测试】\"]", null);
        rule(7002, "7012", "honor", null, "[\"取件码\"]");
        int normal = list(0, "apipc_hy_1").size();
        // 号码不属 vivo/honor, 签名不符, 模板不符, 两个号码: 都走普通队列
        assertSent(send(7002, "13800070001", "【测试】取件码1234"));
        assertSent(send(7002, "13800070011", "【别的】您好"));
        // The sign and template would fit, but a batch of two numbers is not routed by a rule.
        assertSent(send(7002, "13800070011,13800070001", "【测试】取件码1234"));
        assertEquals(0, list(3, "pm_7011").size());
        assertEquals(0, list(3, "pm_7012").size());
        assertEquals(normal + 3, list(0, "apipc_hy_1").size());
        // 签名命中第一条(vivo), 模板命中第二条(honor)
        assertSent(send(7002, "13800070011", "【测试】取件码1234"));
        // 13800070011 passes the factory check of both rules here. Only the first rule, whose sign
        // fits, sends to 7011; the second content has another sign and fits only the template
        // rule, so it goes to 7012.
        assertEquals(1, list(3, "pm_7011").size());
        assertSent(send(7002, "13800070011", "【其他】取件码5678"));
        assertEquals(1, list(3, "pm_7012").size());
    }

    @Test
    public void xiaomiSpListSendsNumberFoundInMongo() throws Exception {
        // xiaoMiSpId lists 7003. A number found in t_xiaomi goes to the xiaomi channel with the
        // xiaomi caller; SP 3, the tail of 7003, is not listed and sends the normal way.
        account(7003);
        // SP 3 is set up only to show that an SP id ending in the listed id is not itself treated
        // as listed.
        account(3);
        mongo("xiaomi", "13800070003");
        int normal = list(0, "apipc_hy_1").size();
        assertSent(send(7003, "13800070003", "【测试】您好"));
        // The channel pm_7031 and caller 1069007003 come from the xiaomi configuration, not from
        // rows inserted here.
        JSONObject json = JSONObject.parseObject(list(3, "pm_7031").get(0));
        assertEquals("13800070003", json.getString("mdn"));
        assertEquals("1069007003", json.getString("callMdn"));
        // The normal queue is unchanged, so the listed SP's number went only to the xiaomi
        // channel.
        assertEquals(normal, list(0, "apipc_hy_1").size());
        assertSent(send(3, "13800070003", "【测试】您好"));
        assertEquals(1, list(3, "pm_7031").size());
        assertEquals(normal + 1, list(0, "apipc_hy_1").size());
    }

    @Test
    public void oppoSpListSendsOppoPhoneToWeightedOppoChannel() throws Exception {
        account(7013);
        // Group 7020 weights channel 7021 with 0 and channel 7022 with 1. The test expects every
        // oppo send to reach pm_7022.
        update("insert into sms_channel_group (id, channels, weight, modify_time) values (7020, '7021,7022', '0,1', now())");
        // The "g" prefix in oppo_channel_id points at channel group 7020 rather than a single
        // channel. GlobalLimitHandler must reload afterwards for the config to take effect.
        update("insert into sms_system_config (config_key, config_value) values ('oppo_sp_id', '7013'), "
                + "('oppo_channel_id', 'g7020'), ('oppo_callmdn', '1069007013')");
        GlobalLimitHandler.getInstance().process();
        assertSent(send(7013, "13800070002", "【测试】您好"));
        JSONObject json = JSONObject.parseObject(list(3, "pm_7022").get(0));
        assertEquals("13800070002", json.getString("mdn"));
        assertEquals("1069007013", json.getString("callMdn"));

        int normal = list(0, "apipc_hy_1").size();
        // 13800070012 is not an oppo phone, so even the listed SP sends it the normal way.
        assertSent(send(7013, "13800070012", "【测试】您好"));
        assertEquals(1, list(3, "pm_7022").size());
        assertEquals(normal + 1, list(0, "apipc_hy_1").size());
        // SP 13, the tail of 7013, is not on the oppo list
        account(13);
        assertSent(send(13, "13800070002", "【测试】您好"));
        assertEquals(1, list(3, "pm_7022").size());
        assertEquals(normal + 2, list(0, "apipc_hy_1").size());
    }

    @Test
    public void ipTypesTakeTheirNumbersAndLetOthersPass() throws Exception {
        // 7004 carries types 71 to 75; 7005 carries only the kxcheck row 76.
        account(7004, "iptype", "71,72,73,74,75");
        account(7005, "iptype", "76");
        String[][] hits = {{"oppo", "13800070022", "72"}, {"vivo", "13800070023", "73"},
                {"honor", "13800070024", "74"}, {"xiaomi", "13800070025", "75"}};
        for (String[] hit : hits) {
            mongo(hit[0], hit[1]);
            String resp = send(7004, hit[1], "【测试】您好");
            // An IP-type hit replies 1064, with the type name and row id appended to the task id.
            // For example, "…oppo72".
            assertTrue(resp, resp.matches("result=1064&description=IP短信&taskid=\\d+" + hit[0] + hit[2]));
            // "pm_70" + "72" gives pm_7072, and "106970" + "72" gives 10697072: the channelId and
            // calling number of ip_type row 72.
            JSONObject json = JSONObject.parseObject(list(3, "pm_70" + hit[2]).get(0));
            assertEquals(hit[1], json.getString("mdn"));
            assertEquals("106970" + hit[2], json.getString("callMdn"));
        }
        // SXYDKX 检查服务扣下的号码: 失败记录 SXYDKX<type>
        String resp = send(7004, "13800070004", "【测试】您好");
        // 13800070004 is in no Mongo collection; it is held by the check service at sendUrl. The
        // reply names the type, while the fail record's DESC is "SXYDKX" plus the row id, even for
        // kxcheck (76).
        assertTrue(resp, resp.matches("result=1064&description=IP短信&taskid=\\d+sxydkx71"));
        assertEquals("SXYDKX71", failDesc("13800070004"));
        resp = send(7005, "13800070004", "【测试】您好");
        assertTrue(resp, resp.matches("result=1064&description=IP短信&taskid=\\d+kxcheck76"));
        assertEquals("SXYDKX76", failDesc("13800070004"));

        int normal = list(0, "apipc_hy_1").size();
        // 13800070009 is held by no type, so both SPs send it through the normal queue.
        assertSent(send(7004, "13800070009", "【测试】您好"));
        assertSent(send(7005, "13800070009", "【测试】您好"));
        assertEquals(normal + 2, list(0, "apipc_hy_1").size());
    }

    @Test
    public void ipTypesCheckOneNumberAndNeedTheRightKey() throws Exception {
        // 密钥不对: 检查服务解不开, 号码放行; 多个号码: 不查
        account(7006, "iptype", "77");
        account(7014, "iptype", "72,76");
        mongo("oppo", "13800070026");
        int normal = list(0, "apipc_hy_1").size();
        assertSent(send(7006, "13800070004", "【测试】您好"));
        // 13800070026 is in t_oppo, but with two numbers in the batch no type check applies, so
        // nothing is held.
        assertSent(send(7014, "13800070026,13800070004", "【测试】您好"));
        assertEquals(normal + 2, list(0, "apipc_hy_1").size());
        assertEquals(null, failDesc("13800070026"));
    }

    @Test
    public void aimSubmissionIsValidatedAndSentWithItsLink() throws Exception {
        // 7008 has no app id or key, and 7009 has no template. Each missing piece gives its own
        // error below.
        account(7007, "aim_app_id", "aim7", "aim_app_key", "9a8b7c6d5e4f", "aim_tmpl_id", "T7001");
        account(7008, "aim_tmpl_id", "T7001");
        account(7009, "aim_app_id", "aim7", "aim_app_key", "9a8b7c6d5e4f");

        assertSent(send(7007, "13800070005", "【测试】点击{url}查看账单", "isAimMsg", "1"));
        // A normal-queue entry is a JSON array: index 9 holds the number and index 11 the content.
        JSONArray queued = JSONArray.parseArray(list(0, "apipc_hy_1").get(0));
        assertEquals("13800070005", queued.getString(9));
        // {url} is replaced by a short link on the local host ending in 8 hex digits.
        assertTrue(queued.getString(11), queued.getString(11).matches("【测试】点击http://127\\.0\\.0\\.1:19074/s/[0-9a-f]{8}查看账单"));

        // 厂商不支持的号码, 内容(含短链)超过70字, 缺厂商账号, 缺模板
        assertEquals("result=1056&description=AIM号码为空", send(7007, "13800070009", "【测试】点击{url}查看", "isAimMsg", "1"));
        // With the link, the length is 6 + 33 + 2 + 34 = 75, over 70. With the raw 5-character
        // {url} it would be only 47, so the check counts the expanded content.
        String resp = send(7007, "13800070006", "【测试】点击{url}查看" + "0123456789012345678901234567890123", "isAimMsg", "1");
        assertEquals("result=DB:1082&description=阅信内容长度超过70&faillist=13800070006", resp);
        assertEquals("DB:1082", failDesc("13800070006"));
        assertEquals("result=DB:1081&description=未找到阅信阅信厂商配置&faillist=13800070005",
                send(7008, "13800070005", "【测试】点击{url}查看", "isAimMsg", "1"));
        assertEquals("result=1054&description=AIM参数配置错误&faillist=13800070005",
                send(7009, "13800070005", "【测试】点击{url}查看", "isAimMsg", "1"));

        // an "aimapi:" submission counts each number once under its operator type
        account(7015);
        // An "aimapi:" serial number marks the submission. The two numbers are expected to be
        // counted under operator types 1 and 3.
        resp = send(7015, "13000070015,13800070015", "【测试】您好", "sn", "aimapi:T7");
        assertSent(resp);
        Map<String, String> stats = new HashMap<String, String>();
        try (Jedis jedis = redis()) {
            // Merges the hashes of all aim_sp_sum_1* keys, so the test need not know which key
            // holds the fields.
            for (String key : jedis.keys("aim_sp_sum_1*")) {
                stats.putAll(jedis.hgetAll(key));
            }
        }
        // Takes the six digits after "taskid=" and prefixes "20" to form the date part of the
        // field names. This relies on the task id starting with a yyMMdd date.
        String day = "_7015_20" + resp.substring(resp.indexOf("taskid=") + 7, resp.indexOf("taskid=") + 13);
        assertEquals("1", stats.get("total" + day + "_T7_1"));
        assertEquals("1", stats.get("total" + day + "_T7_3"));
        // Only the type 3 number is also counted under allnumber.
        assertEquals("1", stats.get("allnumber" + day + "_T7_3"));
    }

    @Test
    public void aimVendorAnswersDecideTheReply() throws Exception {
        // Three SPs differ in one point each: 7010 is complete with aim_sms_type 1, 7011 uses
        // template T7999, and 7012 has a different app key.
        account(7010, "aim_app_id", "aim7", "aim_app_key", "9a8b7c6d5e4f", "aim_tmpl_id", "T7001", "aim_sms_type", "1");
        account(7011, "aim_app_id", "aim7", "aim_app_key", "9a8b7c6d5e4f", "aim_tmpl_id", "T7999");
        account(7012, "aim_app_id", "aim7", "aim_app_key", "wrong", "aim_tmpl_id", "T7001");
        // 拒绝不支持的号码时只列不支持者
        assertEquals("result=1055&description=AIM不支持该号码&faillist=13800070009",
                send(7010, "13800070005,13800070009", "【测试】点击{url}查看", "isAimMsg", "1"));
        // Content with no {url} placeholder gives DB:1058.
        assertEquals("result=DB:1058&description=AIM短信内容缺少短链接&faillist=13800070005",
                send(7010, "13800070005", "【测试】点击查看", "isAimMsg", "1"));
        // The vendor does not know T7999, giving DB:1080.
        assertEquals("result=DB:1080&description=未找到阅信远程模板&faillist=13800070005",
                send(7011, "13800070005", "【测试】点击{url}查看", "isAimMsg", "1"));
        // The vendor rejects the different key, giving DB:1077.
        assertEquals("result=DB:1077&description=阅信撞库失败&faillist=13800070005",
                send(7012, "13800070005", "【测试】点击{url}查看", "isAimMsg", "1"));
    }
}
