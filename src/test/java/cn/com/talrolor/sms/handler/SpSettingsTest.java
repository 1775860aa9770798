/*
 * Tests SP settings loaded from database tables and sync files, through the HTTP entry point. Each
 * test creates SPs with sp(), inserts config rows and reloads the matching handler with process().
 * It then submits and checks the reply string, the sms_report records in Redis, the rows of
 * sms_send_task_api, or the channel queues in db 3. Before any test, syncFiles writes three sync
 * files (time periods, SP white words and ant templates) and reloads their handlers, since several
 * tests read those caches. The report and task helpers return newest-first data, which the tests
 * index into.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.ApiTestBase;
import cn.com.talrolor.sms.util.AntsTemplateSyncHandler;
import cn.com.talrolor.sms.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SmsNoAuditNew;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The SP settings read from tables and sync files, run through the HTTP start.
 * 13012345678 is unicom, 13312345678 telecom, 13812345678 mobile.
 */
public class SpSettingsTest extends ApiTestBase {

    /**
     * U and M have different operators, so a per-operator rule can hit one and spare the other.
     */
    private static final String U = "13012345678";
    private static final String M = "13812345678";

    @BeforeClass
    public static void syncFiles() throws Exception {
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // The "in" window runs from one hour before now to one hour after, so 5007 and 5008 are
        // inside it when the tests run.
        String in = "\"beginTime\":\"" + now.minusHours(1).format(hm) + "\",\"endTime\":\"" + now.plusHours(1).format(hm) + "\"";
        // The "out" window starts two hours ahead, so 5009's reject strategy does not apply during
        // the test.
        String out = "\"beginTime\":\"" + now.plusHours(2).format(hm) + "\",\"endTime\":\"" + now.plusHours(3).format(hm) + "\"";
        // Keys are SP ids: 5007 rejects within the window, 5008 sends to audit, 5009 rejects only
        // in the later window.
        sync("time_period_strategy", "{\"5007\":{\"id\":\"71\"," + in + ",\"strategy\":\"reject\"},"
                + "\"5008\":{\"id\":\"72\"," + in + ",\"strategy\":\"audit\"},"
                + "\"5009\":{\"id\":\"73\"," + out + ",\"strategy\":\"reject\"}}");
        TimePeriodStrategyConfigSync.getInstance().process();
        // SP 5013 has two white-word entries. "快递%;%签收" needs both parts.
        sync("sp_white_word", "{\"5013\":{\"1\":\"快递%;%签收\",\"2\":\"会议\"}}");
        SpWhiteWordCacheSyncHandler.getInstance().process();
        // T100 has type 1 and T200 type 2. localTemplateIdBecomesItsContent expects only type 1 to
        // fill ${v1} and ${v2}.
        sync("ants_template", "{\"T100\":{\"type\":1,\"content\":\"【蚂蚁】验证码${v1}，${v2}分钟内有效\"},"
                + "\"T200\":{\"type\":2,\"content\":\"【蚂蚁】欢迎${v1}\"}}");
        AntsTemplateSyncHandler.getInstance().process();
    }

    @Test
    public void directChannelSpIsPushedToItsChannelQueue() throws Exception {
        sp(5001, "u5001", "is_api_billing", "1");
        sp(5002, "u5002", "is_api_billing", "1", "template_no_match", "1");
        // 5901 has a mobile prefix and 5902 has none. The prefix handler reloads before the
        // direct-channel mapping.
        update("insert into sms_send_channel_info (id, MOBILE_PREFIX) values (5901, '1069015'), (5902, null)");
        update("insert into sms_sp_direct_channel (sp_id, channel_id) values ('5001', '5901'), ('5002', '5902')");
        SmsChannelPrefixHandler.getInstance().process();
        SpDirectChannelMappingHandler.getInstance().process();

        String resp = send("spId", "5001", "loginName", "u5001", "mobiles", U + "," + M, "content", "【直连】你好");
        assertTrue(resp, resp.startsWith("result=0&description=发送成功&taskid="));
        try (Jedis jedis = redis()) {
            jedis.select(3);
            List<String> queued = jedis.lrange("pm_5901", 0, -1);
            assertEquals(2, queued.size());
            // lrange returns newest first, so index 1 is the first number sent, U.
            JSONObject first = JSONObject.parseObject(queued.get(1));
            assertEquals(U, first.getString("mdn"));
            assertEquals("1069015", first.getString("callMdn"));
            assertEquals("5001", first.getString("spId"));
            assertEquals("【直连】你好", first.getString("content"));

            // a channel without a mobile prefix: the normal path (here: no template, 1038)
            resp = send("spId", "5002", "loginName", "u5002", "mobiles", U, "content", "【直连】你好");
            // A normal-path rejection uses the key "desc=", not "description=".
            assertEquals("result=1038&desc=模板ID不存在", resp);
            assertEquals(0L, (long) jedis.llen("pm_5902"));
        }
    }

    @Test
    public void signLibraryRejectsUnreportedSignAndAppendsExtCode() throws Exception {
        sp(5003, "u5003", "is_api_billing", "1", "check_signture_bank", "1");
        // A sign must be in sms_sp_sign_extend because check_signture_bank is 1. The entry carries
        // ext code 88 with mode 0.
        update("insert into sms_sp_sign_extend (sp_id, sign, ext_code, ext_mode) values ('5003', '【已报备】', '88', '0')");
        SpSignExtendConfigNewHandler.getInstance().process();

        String resp = send("spId", "5003", "loginName", "u5003", "mobiles", U, "content", "【未报备】你好");
        assertEquals("result=1040&description=签名需要提前报备", resp);
        // reports(…).get(0) is the newest report of the SP, here DB:1040.
        assertTrue(reports(5003).get(0).contains("DESC=DB:1040"));

        resp = send("spId", "5003", "loginName", "u5003", "mobiles", U, "content", "【已报备】你好");
        assertTrue(resp, resp.startsWith("result=0"));
        // The stored value is the subPort (empty here) + "%;%" + the ext JSON. Compare "5%;%…" in
        // the next test, where subPort is 5.
        assertEquals("%;%{\"extCode\":\"88\",\"extMode\":0}", task(5003).get("extend_access_num"));
    }

    @Test
    public void signLibraryTakesAllSpEntryAndSignGroupEntry() throws Exception {
        sp(5004, "u5004", "is_api_billing", "1", "check_signture_bank", "1", "sign_gid", "77");
        sp(5016, "u5016", "is_api_billing", "1", "check_signture_bank", "1", "sign_template_limit", "1");
        update("insert into sms_sp_sign_extend (sp_id, gid, sign, ext_code, ext_mode, template) values "
                + "('0', null, '【公共】', '11', '0', null), ('0', '77', '【公共】', '22', '1', null), "
                + "('5016', null, '【模板】', '33', '0', '您的验证码&*&，请勿泄露')");
        SpSignExtendConfigNewHandler.getInstance().process();

        // "0" + sign serves every SP; the sign group's entry then decides the code
        String resp = send("spId", "5004", "loginName", "u5004", "mobiles", U, "content", "【公共】你好", "subPort", "5");
        assertTrue(resp, resp.startsWith("result=0"));
        // 5004 is in sign group 77, so code 22 with mode 1 is used instead of the plain "0"
        // entry's 11.
        assertEquals("5%;%{\"extCode\":\"22\",\"extMode\":1}", task(5004).get("extend_access_num"));

        // sign_template_limit: the entry's template must match the content
        resp = send("spId", "5016", "loginName", "u5016", "mobiles", U, "content", "【模板】你好");
        assertEquals("result=1040&description=签名需要提前报备", resp);
        // The reply shows 1040, but the report records DB:1085 for a template mismatch.
        assertTrue(reports(5016).get(0).contains("DESC=DB:1085"));
        resp = send("spId", "5016", "loginName", "u5016", "mobiles", U, "content", "【模板】您的验证码1234，请勿泄露");
        // "1234" fills the &*& slot, so the content matches the entry's template.
        assertTrue(resp, resp.startsWith("result=0"));
    }

    @Test
    public void channelWordsDropNumbersOfHitOperator() throws Exception {
        sp(5005, "u5005", "is_api_billing", "1", "template_no_match", "1");
        // Channel 5905 serves operator type 3 and 5906 type 1. The first send shows 贷款, 5905's
        // word, failing M.
        update("insert into sms_sp_channel_config (sp_id, channel_id, opertor_type) values ('5005', '5905', '3'), ('5005', '5906', '1')");
        update("insert into sms_channel_word (channel_id, word) values ('5905', '贷款'), ('5906', '利息%;%低至')");
        SpChannelConfigRefreshUtil.getInstance().process();
        ChannelWordLimitHandler.getInstance().process();

        // mobile's channel word hits: the mobile number fails, the unicom one goes on (to 1038)
        String resp = send("spId", "5005", "loginName", "u5005", "mobiles", U + "," + M, "content", "【银行】贷款");
        assertEquals("result=1038&desc=模板ID不存在", resp);
        List<String> reports = reports(5005);
        assertEquals(2, reports.size());
        // The older report (index 1) is M failing with DB:0007. The newer one is U failing later
        // with the template error DB:1086.
        assertTrue(reports.get(1).contains("MDN=" + M) && reports.get(1).contains("DESC=DB:0007"));
        assertTrue(reports.get(0).contains("MDN=" + U) && reports.get(0).contains("DESC=DB:1086"));

        // a word group hits only with every part; both operators hit: 1063
        resp = send("spId", "5005", "loginName", "u5005", "mobiles", U + "," + M, "content", "【银行】贷款利息低至3厘");
        // "利息%;%低至" needs both parts; this content has both, plus 贷款. Each operator has a hit, so
        // both numbers fail with 1063.
        assertEquals("result=1063&description=发送内容包含非法字符&faillist=" + U + "," + M, resp);
    }

    @Test
    public void numberPrefixIntercept() throws Exception {
        sp(5006, "u5006", "is_api_billing", "1");
        // The segment matches M's first seven digits, 1381234, but not U's.
        update("insert into sms_mdn_segment_intercept (sp_id, mdn_segment) values ('5006', '1381234')");
        MdnSegmentInterceptConfigHandler.getInstance().process();

        String resp = send("spId", "5006", "loginName", "u5006", "mobiles", U + "," + M, "content", "【前缀】你好");
        // The reply is 1070, while the report for M records DB:1069.
        assertEquals("result=1070&description=号码前缀拦截", resp);
        List<String> reports = reports(5006);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).contains("MDN=" + M) && reports.get(0).contains("DESC=DB:1069"));

        // http submissions drop only the numbers that hit
        resp = send("spId", "5006", "loginName", "u5006", "mobiles", U + "," + M, "content", "【前缀】你好", "isHttp", "1");
        assertTrue(resp, resp.startsWith("result=0"));
        // With isHttp, M is dropped and U sent, so num_size is 1.
        assertEquals("1", task(5006).get("num_size"));
    }

    @Test
    public void timePeriodStrategyRejectsOrSendsToAudit() throws Exception {
        sp(5007, "u5007", "is_api_billing", "1");
        sp(5008, "u5008", "is_api_billing", "1");
        sp(5009, "u5009", "is_api_billing", "1");

        String resp = send("spId", "5007", "loginName", "u5007", "mobiles", U, "content", "【时段】你好");
        assertEquals("result=1071&description=时间段策略拦截", resp);
        // The reply is 1071, while the report records DB:1070.
        assertTrue(reports(5007).get(0).contains("DESC=DB:1070"));

        resp = send("spId", "5008", "loginName", "u5008", "mobiles", U, "content", "【时段】你好");
        assertTrue(resp, resp.startsWith("result=0"));
        // The audit strategy accepts the send with result 0 and writes an sms_api_audit_task row.
        assertEquals(1, query("select * from sms_api_audit_task where sp_id = '5008'").size());

        // outside its period the strategy lets the batch through
        resp = send("spId", "5009", "loginName", "u5009", "mobiles", U, "content", "【时段】你好");
        assertTrue(resp, resp.startsWith("result=0"));
    }

    @Test
    public void auditFreeTemplatesOfSpAndOfAllSps() throws Exception {
        sp(5011, "u5011", "is_api_billing", "1", "template_no_match", "1");
        // "%%,%%{6}%%,%%" is a slot of at most 6 characters. The template of SP "0" serves every
        // SP.
        update("insert into sms_audit_template (id, sp_id, template) values "
                + "(5101, '5011', '【模板】您的订单%%,%%{6}%%,%%已发货'), (5102, '0', '【模板】会议%%,%%{4}%%,%%开始')");
        AuditTemplateHandler.getInstance().process();

        String resp = send("spId", "5011", "loginName", "u5011", "mobiles", U, "content", "【模板】您的订单A12345已发货");
        assertTrue(resp, resp.startsWith("result=0"));
        resp = send("spId", "5011", "loginName", "u5011", "mobiles", U, "content", "【模板】会议明早9点开始");
        assertTrue(resp, resp.startsWith("result=0"));
        List<Map<String, String>> tasks = query("select tmid from sms_send_task_api where sp_id = '5011' order by id");
        // tmid records which template matched: 5101 for the SP's own, 5102 for the shared one
        // ("明早9点" fits {4}).
        assertEquals("5101", tasks.get(0).get("tmid"));
        assertEquals("5102", tasks.get(1).get("tmid"));

        // a placeholder longer than its limit does not match: 1038; nor does text before the template
        resp = send("spId", "5011", "loginName", "u5011", "mobiles", U, "content", "【模板】您的订单A1234567已发货");
        assertEquals("result=1038&desc=模板ID不存在", resp);
        resp = send("spId", "5011", "loginName", "u5011", "mobiles", U, "content", "X【模板】您的订单A1已发货");
        assertEquals("result=1038&desc=模板ID不存在", resp);
        assertTrue(reports(5011).get(0).contains("DESC=DB:1086"));

        // a repeated text of a template of an SP of regex_match_spids (5018) is matched by regex
        String template = "您的验证码%%,%%{300}%%,%%，请勿泄露";
        // The test expects regex matching to accept two copies of "您的验证码…" before the tail for SP
        // 5018.
        assertEquals(template, SmsNoAuditNew.matchTemplate(5018L, "您的验证码1234您的验证码5678，请勿泄露", template));
    }

    @Test
    public void spWhiteWords() throws Exception {
        sp(5013, "u5013", "is_api_billing", "1");

        // 快递 is present without 签收, so the entry does not fully match and the message is stopped
        // with DB:1083.
        String resp = send("spId", "5013", "loginName", "u5013", "mobiles", U, "content", "【白词】您的快递已到");
        assertTrue(resp, resp.startsWith("result=DB:1083&description=白词库拦截"));
        assertTrue(reports(5013).get(0).contains("DESC=DB:1083"));

        resp = send("spId", "5013", "loginName", "u5013", "mobiles", U, "content", "【白词】您的快递已签收");
        assertTrue(resp, resp.startsWith("result=0"));
    }

    @Test
    public void logisticsAntiFraud() throws Exception {
        sp(5014, "u5014", "is_api_billing", "1");
        update("insert into sms_logistics_prevent_fraud (id, sp_id, logistics_words, fraud_words) values "
                + "(5141, '5014', '快递,包裹', '理赔,退款')");
        SmsLogisticsPreventFraudConfigHandler.getInstance().process();

        // 包裹 is a logistics word and 理赔 a fraud word; both are present, so the message is stopped
        // with 1084.
        String resp = send("spId", "5014", "loginName", "u5014", "mobiles", U, "content", "【物流】您的包裹丢失，请联系客服理赔");
        assertTrue(resp, resp.startsWith("result=DB:1084&description=物流反诈拦截"));
        assertTrue(reports(5014).get(0).contains("DESC=DB:1084"));

        // a fraud word without a logistics word, and a logistics word alone, pass
        resp = send("spId", "5014", "loginName", "u5014", "mobiles", U, "content", "【物流】退款已到账");
        assertTrue(resp, resp.startsWith("result=0"));
        resp = send("spId", "5014", "loginName", "u5014", "mobiles", U, "content", "【物流】您的包裹已签收");
        assertTrue(resp, resp.startsWith("result=0"));
    }

    @Test
    public void contentWithForbiddenNumberOrDomain() throws Exception {
        // 5015 forbids rules 1 and 2, 5017 only rule 2. The first send shows rule 1 covering
        // domains and rule 2 numbers.
        sp(5015, "u5015", "is_api_billing", "1", "disable_with_number", "1", "disable_number_rule", "1,2");
        sp(5017, "u5017", "is_api_billing", "1", "disable_with_number", "1", "disable_number_rule", "2");
        // The domain, mobile and tel patterns come from sms_system_config and take effect only
        // after SystemConfigRefreshUtil reloads.
        update("insert into sms_system_config (config_key, config_value) values (?, ?), (?, ?), (?, ?)",
                "extract_domain_pattern", "[a-zA-Z0-9-]+\\.(com|cn)", "extract_mobile_pattern", "1[3-9]\\d{9}",
                "extract_tel_pattern", "0\\d{9,11}");
        SystemConfigRefreshUtil.getInstance().process();

        String resp = send("spId", "5015", "loginName", "u5015", "mobiles", U, "content", "【号码】详见abc.com或致电13900001111");
        // The faillist lists the rules hit, not numbers: abc.com hits rule 1 and 13900001111 rule
        // 2.
        assertEquals("result=1074&description=短信内容中包含禁止发送号码&faillist=1,2", resp);
        assertTrue(reports(5015).get(0).contains("DESC=DB:1071"));

        // only numbers are forbidden: a domain passes; a tel number needs a known area code
        resp = send("spId", "5017", "loginName", "u5017", "mobiles", U, "content", "【号码】详见abc.com");
        assertTrue(resp, resp.startsWith("result=0"));
        // 0001234567 fits the tel pattern (0 plus 9 digits), but the test expects it to pass since
        // 000 is not a known area code.
        resp = send("spId", "5017", "loginName", "u5017", "mobiles", U, "content", "【号码】请拨0001234567");
        assertTrue(resp, resp.startsWith("result=0"));
        resp = send("spId", "5017", "loginName", "u5017", "mobiles", U, "content", "【号码】请拨02112345678");
        assertEquals("result=1074&description=短信内容中包含禁止发送号码&faillist=2", resp);

        // a strategy time that is not of the form HH:mm applies the strategy at any time
        sp(5019, "u5019", "is_api_billing", "1", "disable_with_number", "1", "disable_number_rule", "2",
                "disableWithNumberTime", "{\"start\":\"8:00\",\"end\":\"9:00\"}");
        resp = send("spId", "5019", "loginName", "u5019", "mobiles", U, "content", "【号码】请拨13900001111");
        assertEquals("result=1074&description=短信内容中包含禁止发送号码&faillist=2", resp);

        // a sign whose reported domain stands in the content as a link passes the domain limit
        sp(5020, "u5020", "is_api_billing", "1", "check_signture_bank", "1", "domainLimit", "0", "sign_limit_rule", "1");
        update("insert into sms_sp_sign_extend (sp_id, sign, domain, ext_code, ext_mode) values ('5020', '【域名】', 'abc.com', '51', '0')");
        SpSignExtendConfigNewHandler.getInstance().process();
        resp = send("spId", "5020", "loginName", "u5020", "mobiles", U, "content", "【域名】详见http://abc.com");
        assertTrue(resp, resp.startsWith("result=0"));
    }

    @Test
    public void localTemplateIdBecomesItsContent() throws Exception {
        sp(5010, "u5010", "is_api_billing", "1");

        // "T100#4321#5" is template id T100 with parameters v1 = 4321 and v2 = 5.
        String resp = send("spId", "5010", "loginName", "u5010", "mobiles", U, "content", "T100#4321#5");
        assertTrue(resp, resp.startsWith("result=0"));
        assertEquals("【蚂蚁】验证码4321，5分钟内有效", task(5010).get("content"));

        // a template of another type keeps its text; an unknown id keeps the content
        resp = send("spId", "5010", "loginName", "u5010", "mobiles", U, "content", "T200#张三");
        assertTrue(resp, resp.startsWith("result=0"));
        resp = send("spId", "5010", "loginName", "u5010", "mobiles", U, "content", "【蚂蚁】T300#1");
        assertTrue(resp, resp.startsWith("result=0"));
        List<Map<String, String>> tasks = query("select content from sms_send_task_api where sp_id = '5010' order by id");
        // T200 has type 2, so ${v1} stays unfilled and 张三 is dropped.
        assertEquals("【蚂蚁】欢迎${v1}", tasks.get(1).get("content"));
        // "T300" is unknown and the content does not start with an id, so it is stored as sent.
        assertEquals("【蚂蚁】T300#1", tasks.get(2).get("content"));
    }

    /** The sms_report records of an SP, newest first. */
    private static List<String> reports(int spId) {
        try (Jedis jedis = redis()) {
            // The trailing tab in "SPID=<id>\t" keeps SP 501 from matching records of SP 5010.
            return jedis.lrange("sms_report", 0, -1).stream().filter(r -> r.startsWith("SPID=" + spId + "\t"))
                    .collect(Collectors.toList());
        }
    }

    /** The newest task row of an SP. */
    private static Map<String, String> task(int spId) throws Exception {
        // Rows are ordered by id descending, so index 0 is the latest task. The assert fails the
        // test clearly when there are no rows.
        List<Map<String, String>> rows = query("select * from sms_send_task_api where sp_id = ? order by id desc", String.valueOf(spId));
        assertTrue("no task of " + spId, rows.size() > 0);
        return rows.get(0);
    }

    /** Writes a sync file and a newer ".done" marker. */
    private static void sync(String name, String json) throws Exception {
        // Files go to <sync_file_path>/<name>/<name>, with the marker <name>.done beside them.
        File dir = new File(SystemMessage.getString("sync_file_path"), name);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
        File done = new File(dir, name + ".done");
        long last = done.exists() ? done.lastModified() : 0L;
        done.createNewFile();
        // The marker's time is now, or one second past its previous time, whichever is later. A
        // rewrite within the same second still gives a newer marker.
        done.setLastModified(Math.max(System.currentTimeMillis(), last + 1000));
    }
}
