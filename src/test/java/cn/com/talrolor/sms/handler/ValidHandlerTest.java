/*
 * Tests of send-path validation, through the HTTP start and by direct static calls. A class-wide
 * setup writes the sensitive-word file and its .done marker, inserts country codes and prices, and
 * reloads the word, country and price handlers that later tests read. The send tests then find
 * task arrays on Redis queues and fail records on sms_report, sms_submit and inter_report by task
 * id. The other tests call ValidHandler, CountryCodeHandler, the GSM 7-bit util, GlobalLimitUtil
 * and the same-number and same-content checks directly. Database rows, Mongo documents and Redis
 * keys stay in place between tests, so later calls can see counts left by earlier ones.
 */
package cn.com.talrolor.sms.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.ApiTestBase;
import cn.com.talrolor.sms.bo.SystemLimitConfig;
import cn.com.talrolor.util.GlobalLimitUtil;
import cn.com.talrolor.util.Gsm7BitCharsetValidUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ValidMdnResult;
import cn.com.talrolor.util.ValidSameMdnContent;
import cn.com.talrolor.util.ValidSameMdnDays;
import cn.com.talrolor.util.VerificationCodeUtil;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.BasicDBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class ValidHandlerTest extends ApiTestBase {

    @BeforeClass
    public static void data() throws Exception {
        File dir = new File(SystemMessage.getString("sync_file_path"), "word");
        dir.mkdirs();
        // One JSON word per line. In the tests below, strategy 1 words reject and strategy 2 words
        // go to audit. "%;%" joins parts that must all appear, ${num} stands for digits, pingyi
        // adds a pinyin match, and spid 3020 limits 发票 to that SP.
        Files.write(new File(dir, "audit_word").toPath(), String.join("\n",
                "{\"strategy\":\"1\",\"type\":\"1\",\"content\":\"赌博\",\"pingyi\":\"\",\"spid\":\"0\"}",
                "{\"strategy\":\"2\",\"type\":\"1\",\"content\":\"贷款\",\"pingyi\":\"\",\"spid\":\"0\"}",
                "{\"strategy\":\"1\",\"type\":\"2\",\"content\":\"发票\",\"pingyi\":\"\",\"spid\":\"3020\"}",
                "{\"strategy\":\"1\",\"type\":\"1\",\"content\":\"加微%;%红包\",\"pingyi\":\"\",\"spid\":\"0\"}",
                "{\"strategy\":\"1\",\"type\":\"1\",\"content\":\"加群${num}\",\"pingyi\":\"\",\"spid\":\"0\"}",
                "{\"strategy\":\"1\",\"type\":\"1\",\"content\":\"代开\",\"pingyi\":\"daikai\",\"spid\":\"0\"}")
                .getBytes(StandardCharsets.UTF_8));
        File done = new File(dir, "audit_word.done");
        done.createNewFile();
        // The marker is created and dated a minute ahead before process() reloads the words.
        done.setLastModified(System.currentTimeMillis() + 60000);
        SensitiveWordHandler.getInstance().process();
        // Codes 1 and 1876 share a prefix; numberTypesCountriesAndGsm7 shows that 001876… is taken
        // as 牙买加 and 001212… as 美国.
        update("insert ignore into sms_country_code values ('1','美国'),('1876','牙买加'),('60','马来西亚')");
        update("insert into sms_country_price values ('g3','美国','0.5'),('g3','牙买加','0.8')");
        CountryCodeHandler.getInstance().process();
        CountryPriceHandler.getInstance().process();
    }

    private static List<String> list(String key) {
        // No select here, so the list is read from the connection's starting database.
        try (Jedis jedis = redis()) {
            return jedis.lrange(key, 0, -1);
        }
    }

    /** The records of the list that belong to the task. */
    private static List<String> records(String key, String taskId) {
        List<String> found = new ArrayList<String>();
        for (String record : list(key)) {
            // The tab after the id keeps one task id from matching a longer one.
            if (record.contains("TASKID=" + taskId + "\t")) {
                found.add(record);
            }
        }
        return found;
    }

    private static String taskId(String resp) {
        // Takes the text after "taskid=" up to the next '&', so "…taskid=55&region=133…" gives
        // "55"; unlike an end-anchored match, it works when suffixes follow.
        return resp.substring(resp.indexOf("taskid=") + 7).split("&")[0];
    }

    private static JSONArray task(String queue, String taskId, int index) {
        List<JSONArray> tasks = new ArrayList<JSONArray>();
        for (String entry : list(queue)) {
            JSONArray task = JSONArray.parseArray(entry);
            if (taskId.equals(task.getString(1))) {
                // Each match is put at the front, so index 0 is the matching entry nearest the
                // tail of the list. If A then B are found, index 0 is B. An index past the matches
                // throws IndexOutOfBoundsException.
                tasks.add(0, task);
            }
        }
        return tasks.get(index);
    }

    @Test
    public void validBatchIsQueuedWithOperatorLists() throws Exception {
        sp(3001, "u3001", "content_type", "2", "sp_audit_type", "0", "is_api_billing", "1", "send_priority", "3");
        String content = "【测试】" + String.join("", java.util.Collections.nCopies(70, "好"));
        String resp = send("spId", "3001", "loginName", "u3001", "content", content, "mobiles",
                "13000003001,13300003001,13800003001,13900003001");
        assertTrue(resp, resp.startsWith("result=0&description=发送成功&taskid="));
        // The queue name ends in 3, the same as this SP's send_priority.
        JSONArray task = task("apipc_yx_3", taskId(resp), 0);
        assertEquals("3001", task.getString(3));
        // Elements 4-6 are the number counts per operator list: one unicom (130), two mobile (138,
        // 139) and one telecom (133), matching lists 8, 9 and 10.
        assertEquals(Arrays.asList("1", "2", "1"), Arrays.asList(task.getString(4), task.getString(5), task.getString(6)));
        assertEquals("13000003001", task.getString(8));
        assertEquals("13800003001,13900003001", task.getString(9));
        assertEquals("13300003001", task.getString(10));
        assertEquals(content, task.getString(11));
    }

    @Test
    public void filteredNumbersEndInTheirListsRecordsAndSuffixes() throws Exception {
        sp(3002, "u3002", "content_type", "1", "sp_audit_type", "0", "is_api_billing", "1", "grade", "5",
                "send_province", "广东", "beauty_phone_flag", "1", "system_limit_flag", "1");
        // SP grade is 5, so 13000003021 (grade 5) fails as black5, while 13000003022 (grade 7) is
        // sent with the rest.
        update("insert into sms_black_mdn values ('13000003021','5',3002),('13000003022','7',3002)");
        update("insert into sms_white_mdn values ('13000003023',3002)");
        update("insert into sms_mdn_segment values ('1300000','广东'),('1330000','北京')");
        update("insert into sms_beautiful_mdn values ('13000008888','5')");
        // gl_one_day of 1, together with the day count of 1 set below in db 2, puts 13000003024
        // over the global limit. The finally block deletes the row and reloads, so later tests run
        // without it.
        update("replace into sms_system_config values ('gl_one_day','1')");
        GlobalLimitHandler.getInstance().process();
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        try (Jedis jedis = redis()) {
            jedis.select(2);
            jedis.set("gl_" + today + "_13000003024", "1");
        }
        try {
            String resp = send("spId", "3002", "loginName", "u3002", "isHttp", "1", "content", "【测试】你好",
                    "mobiles", "1300000302,13000003021,13000003022,13000003023,13300003025,13000008888,13000003024");
            String taskId = taskId(resp);
            // Filtered numbers follow the task id as suffixes in this order: region, beautiful
            // (number_grade), glimit, invalid_phone.
            assertEquals("result=0&description=发送成功&taskid=" + taskId + "&region=13300003025"
                    + "&beautiful=13000008888_5&glimit=13000003024&invalid_phone=1300000302", resp);
            // the white number is queued on its own, the number of the other grade with the rest
            assertEquals("13000003023", task("apipc_hy_1", taskId, 0).getString(8));
            assertEquals("13000003022", task("apipc_hy_1", taskId, 1).getString(8));
            String report = String.join("\n", records("sms_report", taskId));
            // Five fail records: black, region (1330000 is 北京, not 广东), beautiful number, global
            // limit and the 10-digit number.
            assertEquals(report, 5, records("sms_report", taskId).size());
            assertTrue(report.contains("MDN=13000003021\tNUM=0\tRESULT=1\tDESC=black5\t"));
            assertTrue(report.contains("MDN=13300003025\tNUM=0\tRESULT=1\tDESC=GB:0007\t"));
            assertTrue(report.contains("MDN=13000008888\tNUM=0\tRESULT=1\tDESC=DB:1043\t"));
            assertTrue(report.contains("MDN=13000003024\tNUM=0\tRESULT=1\tDESC=DB:1037\t"));
            assertTrue(report.contains("MDN=1300000302\tNUM=0\tRESULT=1\tDESC=DB:1045\t"));
            assertTrue(String.join("\n", records("sms_submit", taskId)).contains("DESC=beautiful:5\t"));
        } finally {
            update("delete from sms_system_config where config_key = 'gl_one_day'");
            GlobalLimitHandler.getInstance().process();
        }

        // a number on the sub-account black list is left out alone, with its own fail record
        sp(3007, "u3007", "content_type", "1", "sp_audit_type", "0", "is_api_billing", "1", "subacct_black_flag", "1");
        // The sub-account black document is keyed by number, SP id and the user id read from the
        // SP's row.
        String userId = query("select id from sms_sp_user_info where sp_id = 3007").get(0).get("id");
        MongoDBManager.getInstance().insert("subAcctBlack",
                new BasicDBObject("mdn", "13000003071").append("spid", "3007").append("userid", userId));
        String resp = send("spId", "3007", "loginName", "u3007", "isHttp", "1", "content", "【测试】你好",
                "mobiles", "13000003071,13000003072");
        String taskId = taskId(resp);
        assertEquals("result=0&description=发送成功&taskid=" + taskId, resp);
        assertEquals("13000003072", task("apipc_hy_1", taskId, 0).getString(8));
        List<String> report = records("sms_report", taskId);
        assertEquals(1, report.size());
        assertTrue(report.get(0), report.get(0).contains("MDN=13000003071\tNUM=0\tRESULT=1\tDESC=subAcctBlack"));
    }

    @Test
    public void rejectWordRejectsAndAuditWordSendsToAudit() throws Exception {
        sp(3003, "u3003", "content_type", "2", "sp_audit_type", "0", "is_api_billing", "1", "is_audit_word", "1");
        String resp = send("spId", "3003", "loginName", "u3003", "content", "【测试】赌博", "mobiles", "13000003031");
        // A strategy 1 word rejects the send and writes one sms_submit record naming the word.
        assertEquals("result=7&description=非法关键字=赌博,", resp);
        List<String> submit = new ArrayList<String>();
        for (String record : list("sms_submit")) {
            if (record.contains("MDN=13000003031\t")) {
                submit.add(record);
            }
        }
        assertEquals(1, submit.size());
        assertTrue(submit.get(0), submit.get(0).contains("DESC=keyword:赌博\t"));

        // 贷款 is a strategy 2 word, so the send is accepted for manual audit instead of rejected.
        resp = send("spId", "3003", "loginName", "u3003", "content", "【测试】低息贷款", "mobiles", "13000003032");
        assertTrue(resp, resp.startsWith("result=0&description=发送成功,需要人工审核&taskid="));
    }

    @Test
    public void internationalNumberIsPricedByCountryInGsm7Parts() throws Exception {
        sp(3004, "u3004", "content_type", "2", "sp_audit_type", "0", "inter_price_group", "g3");
        update("insert into sms_black_mdn values ('0018765550001','',3004)");
        // 150 basic characters and 6 of the extension table: 162 septets, two parts (156 UTF-16 chars)
        String content = String.join("", java.util.Collections.nCopies(150, "a")) + "€€€[]|";
        String resp = send("spId", "3004", "loginName", "u3004", "inter", "1", "isHttp", "1", "content", content,
                "mobiles", "0012125550001,0018765550001");
        String taskId = taskId(resp);
        assertEquals("result=0&description=发送成功&taskid=" + taskId, resp);
        JSONArray task = task("apipc_yx_1", taskId, 0);
        // Element 0 is the price of the 美国 number from group g3, 0.5.
        assertEquals("0.5", task.getString(0));
        assertEquals("0012125550001", task.getString(2));
        assertEquals("0", task.getString(18));
        // The black Jamaica number gets one inter_report record per part, each with two sizes and
        // the price 0.8.
        List<String> report = records("inter_report", taskId);
        assertEquals(2, report.size());
        for (String record : report) {
            assertTrue(record, record.contains("MDN=0018765550001\t") && record.contains("DESC=black\t")
                    && record.contains("SIZES=2\t") && record.contains("PRICE=0.8"));
        }
    }

    @Test
    public void numberTypesCountriesAndGsm7() {
        // 130 gives 1, 133 gives 2, and 138, also with an 86 prefix, gives 3. Ten digits or the
        // unknown code 99 give 0, and the known code 60 gives 4.
        assertEquals(1, ValidHandler.isValidMdn("13012345678"));
        assertEquals(2, ValidHandler.isValidMdn("13312345678"));
        assertEquals(3, ValidHandler.isValidMdn("8613812345678"));
        assertEquals(0, ValidHandler.isValidMdn("1301234567"));
        assertEquals(4, ValidHandler.isValidMdn("0060123456789"));
        assertEquals(0, ValidHandler.isValidMdn("0099123456789"));
        // The list form gave 3 for this mobile-first pair and 0 once a 10-digit number was in it.
        assertEquals(3, ValidHandler.isValid("13812345678,13012345678"));
        assertEquals(0, ValidHandler.isValid("13812345678,1301234567"));
        assertEquals("牙买加", CountryCodeHandler.getMdnCountry("0018765550001"));
        assertEquals("美国", CountryCodeHandler.getMdnCountry("0012125550001"));
        assertNull(CountryCodeHandler.getMdnCountry("18765550001"));
        Gsm7BitCharsetValidUtil gsm = Gsm7BitCharsetValidUtil.getInstance();
        assertTrue(gsm.validString("Hello @£ ü{}€\n"));
        assertFalse(gsm.validString("你好"));
        assertFalse(gsm.validString("`"));
        // a and b count 1 septet each; {, }, € and \f come from the extension table at 2 each, so
        // 2 + 8 = 10.
        assertEquals(10, gsm.getGsm7BitLength("ab{}€\f"));
    }

    @Test
    public void accountSnSignAndTaskStatusRules() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        assertNull(ValidHandler.validSpStatus(map));
        map.put("sp_status", "1");
        assertEquals("result=24&description=账户状态不正常", ValidHandler.validSpStatus(map));
        // One msgid per number passes ("a1,a2" for 2), and one msgid for two numbers gives 1072.
        // The "aimapi:" form passes without the count matching.
        assertNull(ValidHandler.validSn("0", "a1,a2", 2));
        assertEquals("result=1072&description=msgid与实际条数不符", ValidHandler.validSn("0", "a1", 2));
        assertNull(ValidHandler.validSn("0", "aimapi:x", 2));
        // Mode "1" puts the sign in front; mode "2" removes the old sign and appends the new one;
        // a null sign leaves the content as it is.
        assertEquals("【签】你好", ValidHandler.addSpSign("", "你好", "【签】", "1"));
        assertEquals("你好【签】", ValidHandler.addSpSign("【旧】", "【旧】你好", "【签】", "2"));
        assertEquals("你好", ValidHandler.addSpSign("", "你好", null, "1"));
        assertTrue(ValidHandler.isCodeContent("您的验证码是1234"));
        assertFalse(ValidHandler.isCodeContent("您好"));
        // the keyword refresh stops when its thread is interrupted, and the keywords stay
        VerificationCodeUtil refresh = VerificationCodeUtil.getInstance();
        // The refresh runs as a thread; after interrupt it must stop within 5 s, and words already
        // loaded keep matching.
        refresh.interrupt();
        refresh.join(5000);
        assertFalse(refresh.isAlive());
        assertTrue(ValidHandler.isCodeContent("您的验证码是1234"));
        // These cases pin getTaskStatus: "0" gives 0; "3" with 10 against "10" and the last flag
        // false gives 1, but 9 gives 0; "1" with 9 gives 10, yet 10 with the fourth flag true
        // gives 0.
        assertEquals(0, ValidHandler.getTaskStatus("0", 100, "10", false, true));
        assertEquals(1, ValidHandler.getTaskStatus("3", 10, "10", false, false));
        assertEquals(0, ValidHandler.getTaskStatus("3", 9, "10", false, true));
        assertEquals(10, ValidHandler.getTaskStatus("1", 9, "10", false, true));
        assertEquals(0, ValidHandler.getTaskStatus("1", 10, "10", true, true));
    }

    @Test
    public void sendTimeWindowPassesOrRejects() throws Exception {
        // With equal start and end times and "0", the check returns null.
        assertNull(ValidHandler.validSendTime("t", new Date(), "08:00", "08:00", "0", null));
        String now = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
        String later = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 7200000));
        // A window starting one hour from now and ending two hours from now excludes now, so the
        // check returns "1".
        assertEquals("1", ValidHandler.validSendTime("t", new Date(), now, later, "0", null));
    }

    @Test
    public void wordTreesListsAndStrategies() {
        // The third argument "2" lets 赌博 pass, where "1" rejects reject words.
        assertNull(ValidHandler.validContent("【a】赌博", "0", "2", "3010", null));
        // Both parts of 加微%;%红包 appear here, so it rejects; 加微 alone passes.
        assertEquals("result=7&description=非法关键字=加微%;%红包,",
                ValidHandler.validContent("加微领红包", "0", "1", "3010", null));
        assertNull(ValidHandler.validContent("加微", "0", "1", "3010", null));
        // ${num} matched the digits 123, but not 吧.
        assertEquals("result=7&description=非法关键字=加群${num},",
                ValidHandler.validContent("快加群123", "0", "1", "3010", null));
        assertNull(ValidHandler.validContent("快加群吧", "0", "1", "3010", null));
        // The pinyin entry daikai matched "DaiKai" despite the different case.
        assertEquals("result=7&description=非法关键字=代开,", ValidHandler.validContent("DaiKai", "0", "1", "3010", null));
        // Every matched word is listed in the order of the content, each followed by a comma.
        assertEquals("result=7&description=非法关键字=赌博,代开,",
                ValidHandler.validContent("赌博代开", "0", "1", "3010", null));
        // SP-specific word of library 2, chosen by sensitive_word_type
        assertEquals("result=7&description=非法关键字=发票,", ValidHandler.validContent("发票", "0", "1", "3020", "2"));
        // The SP word of library 2 applies only to SP 3020, and the strategy 2 word 贷款 does not
        // reject.
        assertNull(ValidHandler.validContent("发票", "0", "1", "3021", "2"));
        assertNull(ValidHandler.validContent("贷款", "0", "1", "3010", null));
    }

    private static ValidMdnResult sort(Map<String, String> map, String... mdns) throws Exception {
        // map must hold "id": Long.valueOf throws NumberFormatException on null. The other SP
        // settings are read from map, with the remaining arguments fixed.
        return ValidHandler.getWhiteOrCommonMdn(mdns, Long.valueOf(map.get("id")), null, 2, map.get("is_audit_black"),
                map.get("grade"), map.get("send_province"), map.get("unsend_province"), "同号码", map,
                "0", "2", "0", null, map.get("is_batch_black"), "t");
    }

    @Test
    public void numberDayLimitAndSkippedBlackChecks() throws Exception {
        update("insert into sms_black_mdn values ('13000003053',null,3005)");
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "3005");
        map.put("mdn_day_limit", "1");
        assertEquals("13300003055", sort(map, "13300003055").getMdns());
        // the day limit of 1 has been reached by that number now
        ValidMdnResult r = sort(map, "13300003055", "13300003056");
        assertEquals("13300003055", r.getDaySendNumberMdns());
        assertEquals("13300003056", r.getMdns());
        map.put("is_audit_black", "1");
        map.remove("mdn_day_limit");
        // With is_audit_black set, the black number does not end up in the fail list.
        assertEquals("", sort(map, "13000003053").getFaillist());
        map.remove("is_audit_black");
        map.put("is_batch_black", "1");
        r = sort(map, "13000003053");
        // With is_batch_black the black check is skipped here and the number is kept.
        assertFalse(r.isCheckBlack());
        assertEquals("13000003053", r.getMdns());

        // a system limit over 0 days checks the count alone
        SystemLimitConfig config = new SystemLimitConfig();
        config.setCustomerDay("0");
        config.setCustomerTimes("1");
        // Run asynchronously with a 10 s timeout, so a hang fails the test instead of blocking it.
        assertEquals("nDay_limit", CompletableFuture.supplyAsync(
                () -> GlobalLimitUtil.getInstance().validSystemLimit(config, 2, "13000003054")).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void sameContentLoopAndSameNumberDays() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", "3006");
        // Before any content is recorded for SP 3006, the check returns null.
        assertNull(ValidSameMdnContent.validSameContentFromMongo("同内容", map));
        ValidSameMdnContent.addSameContentMdnNum(new LinkedHashSet<String>(Arrays.asList("13000003061", "13000003062")),
                "同内容", map);
        map.put("samecontent_audit", "2");
        // After two numbers were recorded with this content, samecontent_audit 2 gives "1"
        // (audit), samecontent_reject 2 gives "2", and other content gives null.
        assertEquals("1", ValidSameMdnContent.validSameContentFromMongo("同内容", map));
        assertNull(ValidSameMdnContent.validSameContentFromMongo("别的内容", map));
        map.put("samecontent_reject", "2");
        assertEquals("2", ValidSameMdnContent.validSameContentFromMongo("同内容", map));
        assertNull(ValidSameMdnContent.validLoopSms("同内容", "13000003061", map));
        map.put("loopsms_minutes", "5");
        // With loopsms_minutes set, a number that already got this content, anywhere in the list,
        // gives "1".
        assertEquals("1", ValidSameMdnContent.validLoopSms("同内容", "13000003069,13000003061", map));
        assertNull(ValidSameMdnContent.validLoopSms("别的内容", "13000003061", map));

        map.put("samemdn_threeday", "2");
        ValidSameMdnDays.addSameMdnDaysNum(new LinkedHashSet<String>(Arrays.asList("13000003063", "13000003064")), map,
                "THREE_DAYS");
        // One three-day count does not yet reach samemdn_threeday 2, so the list is empty.
        assertEquals(new ArrayList<String>(), ValidSameMdnDays.getSameMdnLimitList(Arrays.asList("13000003063"), map));
        ValidSameMdnDays.addSameMdnDaysNum(new LinkedHashSet<String>(Arrays.asList("13000003063")), map, "THREE_DAYS");
        // A second count for 13000003063 reaches the limit, so sort puts it alone in the limit
        // list.
        assertEquals("13000003063", sort(map, "13000003063", "13000003064").getLimitlist());
    }
}
