/*
 * Integration tests for charging and rate limits. Most tests register an SP with sp(), seed its
 * Redis balance or counters, submit through /sms/send and check the response line, Redis keys and
 * table rows. The rule tests at the end call the handlers directly. Nothing is cleaned up between
 * tests, and each one relies on its own SP ids being untouched by the others.
 */
package cn.com.talrolor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.bo.OverSpeedResult;
import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.handler.CountryCodeHandler;
import cn.com.talrolor.sms.handler.CountryPriceHandler;
import cn.com.talrolor.sms.handler.OverSpeedStrategyHandler;
import cn.com.talrolor.sms.handler.SendCountStrategyConfigHandler;
import cn.com.talrolor.sms.handler.SendHandler;
import cn.com.talrolor.sms.handler.SpChargeHandler;
import cn.com.talrolor.util.UserSendLimitValidUtil;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Balance, day/month limits, UID limits, speed and send count, through /sms/send; then the
 * rules they rest on. SP ids 4000-4999. Balances are the Redis keys bl_<spId> an operator sets.
 */
public class BalanceLimitSpeedTest extends ApiTestBase {

    private static final String LT = "13012345678";
    private static final String YD = "13812345678";
    private static final String DX = "13312345678";
    private static final String CONTENT = "【测试】您的验证码是1234";

    /**
     * Dashed form as the charge handlers take it; the UID counter key is built from it with the
     * dashes removed.
     */
    private static String today() {
        return FastDateFormat.getInstance("yyyy-MM-dd").format(System.currentTimeMillis());
    }

    private static String get(String key) {
        try (Jedis jedis = redis()) {
            return jedis.get(key);
        }
    }

    private static void set(String key, String value) {
        try (Jedis jedis = redis()) {
            jedis.set(key, value);
        }
    }

    private static String userId(int spId) throws Exception {
        return query("select id from sms_sp_user_info where sp_id = ?", spId).get(0).get("id");
    }

    private static String reports() {
        try (Jedis jedis = redis()) {
            return String.join("\n", jedis.lrange("sms_report", 0, -1));
        }
    }

    /** Sends CONTENT from login u<spId>, with more name/value pairs (e.g. isHttp, inter). */
    private static String sendAs(int spId, String mobiles, String... more) throws Exception {
        // The eight fixed slots hold spId, loginName, mobiles and content, and any extra pairs are
        // appended after them.
        String[] args = new String[8 + more.length];
        String[] base = {"spId", String.valueOf(spId), "loginName", "u" + spId, "mobiles", mobiles, "content", CONTENT};
        System.arraycopy(base, 0, args, 0, 8);
        System.arraycopy(more, 0, args, 8, more.length);
        return send(args);
    }

    // ---- jobs through /sms/send ----

    @Test
    public void countModeChargesBalanceDayAndMonth() throws Exception {
        sp(4001, "u4001", "day_limit_num", "100", "month_limit_num", "1000");
        set("bl_4001", "10");
        // Two numbers with one part each: the balance goes from 10 to 8, and the day and month
        // counters both reach 2.
        String resp = sendAs(4001, LT + "," + YD);
        assertTrue(resp, resp.startsWith("result=0&"));
        assertEquals("8", get("bl_4001"));
        assertEquals("2", get(SpChargeHandler.getDayKey("4001", today())));
        assertEquals("2", get(SpChargeHandler.getMonthKey("4001", today())));

        sp(4002, "u4002", "day_limit_num", "100", "month_limit_num", "1000");
        // No bl_4002 key has been set, so the batch is refused, the refusal is written to
        // sms_api_reject_log, and the day counter is never created.
        assertEquals("result=13&description=剩余条数不足", sendAs(4002, LT));
        assertEquals("result=13&description=剩余条数不足",
                query("select resp from sms_api_reject_log where sp_id = ?", "4002").get(0).get("resp"));
        assertNull(get(SpChargeHandler.getDayKey("4002", today())));
    }

    @Test
    public void countModeDayAndMonthLimitsReject() throws Exception {
        // sub-account in count mode (billing_mode 1): day limit 3
        sp(4011, "u4011", "sa_id", "7", "billing_mode", "1", "day_limit_num", "3", "month_limit_num", "100");
        set("bl_4011", "100");
        // Day limit 3: the first two parts pass; a second batch of two would make 4, so all of it
        // is refused and only 2 of 100 are charged.
        assertTrue(sendAs(4011, LT + "," + YD).startsWith("result=0&"));
        assertEquals("result=13&description=剩余条数不足", sendAs(4011, LT + "," + DX));
        assertEquals("98", get("bl_4011"));
        // month limit 3, no day limit
        sp(4012, "u4012", "day_limit_num", "0", "month_limit_num", "3");
        set("bl_4012", "100");
        // With day_limit_num 0 only the month limit of 3 applies: 2 + 2 exceeds it, so the month
        // counter stays at 2.
        assertTrue(sendAs(4012, LT + "," + YD).startsWith("result=0&"));
        assertEquals("result=13&description=剩余条数不足", sendAs(4012, LT + "," + DX));
        assertEquals("2", get(SpChargeHandler.getMonthKey("4012", today())));
    }

    @Test
    public void moneyModeChargesByOperator() throws Exception {
        // sub-account, money mode, billed on the user's own balance (sub_account_billing_mode 1, role 1)
        sp(4021, "u4021", "sa_id", "7", "billing_mode", "0", "sub_account_billing_mode", "1",
                "lt_price", "5", "yd_price", "3", "dx_price", "4");
        // This SP is charged on the per-user key bl_<spId>_<userId>, and the SP-level key is never
        // created.
        String key = "bl_4021_" + userId(4021);
        set(key, "20");
        // Prices 5, 3 and 4 total 12, so the balance of 20 drops to 8; the next pair, at 5 + 4 =
        // 9, is more than 8 and is refused without any charge.
        assertTrue(sendAs(4021, LT + "," + YD + "," + DX).startsWith("result=0&"));
        assertEquals("8", get(key));
        assertEquals("result=13&description=剩余条数不足", sendAs(4021, LT + "," + DX));
        assertEquals("8", get(key));
        assertNull(get("bl_4021"));
    }

    @Test
    public void interceptTimingRejectsPastDayOrMonthLimitBeforeCharging() throws Exception {
        // http submissions are not charged here; earlier charged batches counted 2 parts today
        sp(4031, "u4031", "day_limit_num", "3", "month_limit_num", "100", "intercept_timing", "1");
        set("bl_4031", "100");
        // Books 2 parts for today against a day limit of 3, taking the balance to 98. The http
        // batch of two then makes 4, so both numbers are failed, nothing more is charged, and each
        // number gets a NUM=0 report line; a single number then fits, at 2 + 1 = 3.
        SpChargeHandler.validDayMonthChargeOperate("4031", userId(4031), 2L, 3L, 100L, today(), "0", "earlier");
        String resp = sendAs(4031, LT + "," + DX, "isHttp", "1");
        assertEquals("result=1061&description=本次发送条数超过日发送上限&faillist=" + LT + "," + DX, resp);
        assertEquals("98", get("bl_4031"));
        assertTrue(reports().contains("MDN=" + DX + "\tNUM=0\tRESULT=1\tDESC=before_day"));
        assertTrue(sendAs(4031, LT, "isHttp", "1").startsWith("result=0&"));

        sp(4032, "u4032", "day_limit_num", "0", "month_limit_num", "3", "intercept_timing", "1");
        set("bl_4032", "100");
        // The same setup against a month limit of 3 gives result 1062 instead.
        SpChargeHandler.validDayMonthChargeOperate("4032", userId(4032), 2L, 0L, 3L, today(), "0", "earlier");
        resp = sendAs(4032, LT + "," + DX, "isHttp", "1");
        assertTrue(resp, resp.startsWith("result=1062&"));
        assertEquals("98", get("bl_4032"));
    }

    @Test
    public void uidLimitsAndHttpSpeedSummary() throws Exception {
        // UID day limit 3: the first two numbers pass and the next two would make 4, so the whole
        // batch fails with a NUM=0 report line for each number.
        sp(4041, "u4041", "uid_day_limit", "3", "uid_month_limit", "100");
        assertTrue(sendAs(4041, LT + "," + YD, "isHttp", "1").startsWith("result=0&"));
        assertEquals("result=DB:1087&description=UID日发送频次限制&faillist=" + LT + "," + DX,
                sendAs(4041, LT + "," + DX, "isHttp", "1"));
        assertTrue(reports().contains("SPID=4041\tMESSAGEID=0\tCHANNELID=0\tCALLMDN=10699000\tMDN=" + LT
                + "\tNUM=0\tRESULT=1\tDESC=DB:1087"));

        sp(4042, "u4042", "uid_month_limit", "3");
        assertTrue(sendAs(4042, LT + "," + YD, "isHttp", "1").startsWith("result=0&"));
        assertEquals("result=DB:1088&description=UID月发送频次限制&faillist=" + LT + "," + DX,
                sendAs(4042, LT + "," + DX, "isHttp", "1"));

        // http submissions past the UID check count; the summary thread stores the highest parts per second
        String speed = null;
        // Polls for up to 40 × 500 ms = 20 s. The expected 2 is the first batch alone, because the
        // refused batch of two is not added.
        for (int i = 0; i < 40 && speed == null; i++) {
            Thread.sleep(500);
            speed = get("rq_4041");
        }
        assertEquals("2", speed);
    }

    @Test
    public void overSpeedInterceptsOrAudits() throws Exception {
        // Three numbers against an over-speed limit of 2 with strategy "intercept" fail the whole
        // batch.
        sp(4051, "u4051", "is_api_billing", "1", "speedControl", "1", "over_speed_limit", "2",
                "over_speed_strategy", "intercept");
        String resp = sendAs(4051, LT + "," + YD + "," + DX);
        assertEquals("result=1048&description=接口提交超速&faillist=" + LT + "," + YD + "," + DX, resp);
        assertTrue(reports().contains("SPID=4051\tMESSAGEID=0\tCHANNELID=0\tCALLMDN=10699000\tMDN=" + YD
                + "\tNUM=0\tRESULT=1\tDESC=DB:1048"));

        sp(4052, "u4052", "is_api_billing", "1", "speedControl", "1", "over_speed_limit", "2",
                "over_speed_strategy", "audit");
        // With "audit" the batch is accepted, no report lines are written, and each of the 3
        // numbers gets its own audit row.
        resp = sendAs(4052, LT + "," + YD + "," + DX);
        assertTrue(resp, resp.startsWith("result=0&"));
        assertFalse(reports().contains("SPID=4052"));
        List<Map<String, String>> audit = query("select audit_reason from sms_api_audit_task where sp_id = ?", "4052");
        assertEquals(3, audit.size());
        assertEquals("接口提交超速", audit.get(0).get("audit_reason"));
    }

    @Test
    public void sendCountStrategyCountsNumbers() throws Exception {
        sp(4061, "u4061", "is_api_billing", "1", "send_count_strategy", "1");
        sp(4062, "u4062", "is_api_billing", "1");
        SendCountStrategyConfigHandler handler = SendCountStrategyConfigHandler.getInstance();
        // process() is called before sending so that 4061's strategy is known. Its three numbers
        // give a count of 3, while 4062 has no strategy and gets no key.
        handler.process();
        sendAs(4061, LT + "," + YD + "," + DX);
        sendAs(4062, LT + "," + YD);
        assertEquals("3", get(handler.getCacheKey("4061")));
        assertNull(get(handler.getCacheKey("4062")));
    }

    @Test
    public void internationalBalanceAskedOfBillingService() throws Exception {
        // "insert ignore" lets this run even if the country rows are already there. process() then
        // loads the codes and prices that the international send looks up.
        update("insert ignore into sms_country_code (country_code, country) values ('44', '英国'), ('81', '日本')");
        update("insert into sms_country_price (price_group, country, price) values ('g4071', '英国', '5')");
        CountryCodeHandler.getInstance().process();
        CountryPriceHandler.getInstance().process();
        sp(4071, "u4071", "inter_price_group", "g4071");
        // the billing stand-in answers unpaid
        assertEquals("result=13&description=剩余条数不足", sendAs(4071, "00447700900123", "inter", "1"));

        // a test-side billing service that grants the charge
        Map<String, String> asked = new HashMap<String, String>();
        // Port 0 takes a free port. The handler records the posted form and always answers
        // returnCode 0, which grants the charge.
        HttpServer paid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        paid.createContext("/", ex -> {
            asked.put("form", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"returnCode\":\"0\",\"leftover\":\"77\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        paid.start();
        Field url = SendHandler.class.getDeclaredField("money_query_url");
        url.setAccessible(true);
        Object old = url.get(null);
        try {
            url.set(null, "http://127.0.0.1:" + paid.getAddress().getPort() + "/");
            String resp = sendAs(4071, "00447700900123", "inter", "1");
            assertTrue(resp, resp.startsWith("result=0&"));
            // The group price for country code 44 is 5, so one such number asks the billing
            // service for 5.
            assertTrue(asked.get("form"), asked.get("form").contains("allnumber=5"));
            // a number of a country without a price is left out of the batch
            resp = sendAs(4071, "00447700900123,00817012345678", "inter", "1");
            // The task id is everything after "taskid=" in the response. It counts 1 international
            // number, because code 81 has no price in group g4071.
            String taskId = resp.substring(resp.indexOf("taskid=") + 7);
            assertEquals("1", query("select international_num from sms_send_task_api where task_id = ?", taskId)
                    .get(0).get("international_num"));
        } finally {
            url.set(null, old);
            paid.stop(0);
        }
    }

    // ---- rules ----

    @Test
    public void countChargeCarriesTheMonthCountAcrossDays() throws Exception {
        String date = today();
        set("bl_4101", "5");
        SpChargeHandler.validDayMonthChargeOperate("4101", "1", 3L, 0L, 0L, date, "0", "t1");
        // another day of the same month: the month count goes on
        String otherDay = date.substring(0, 8) + (date.endsWith("01") ? "02" : "01");
        SpChargeHandler.validDayMonthChargeOperate("4101", "1", 2L, 0L, 5L, otherDay, "0", "t2");
        // The month counter is 3 + 2 = 5 and the balance is 5 - 3 - 2 = 0.
        assertEquals("5", get(SpChargeHandler.getMonthKey("4101", date)));
        assertEquals("0", get("bl_4101"));
    }

    @Test
    public void uidLimitCountsOnlyWhatPasses() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid_month_limit", "6");
        UserSendLimitValidUtil util = UserSendLimitValidUtil.getInstance();
        // Month limit 6: 5 passes, 5 + 2 = 7 is refused, and then 5 + 1 = 6 passes because
        // reaching the limit is allowed.
        assertEquals("", util.validUserSendLimit(map, "4121", "u4121", 5));
        assertEquals("uMonthLimit", util.validUserSendLimit(map, "4121", "u4121", 2));
        // the refused batch left the day and month counts as they were
        assertEquals("5", get("uid_day_u4121_" + today().replace("-", "")));
        assertEquals("", util.validUserSendLimit(map, "4121", "u4121", 1));
    }

    @Test
    public void overSpeedNeedsSpeedAndStrategy() throws Exception {
        SmsRequest req = new SmsRequest();
        req.setSpId("4131");
        req.setMobiles(LT + "," + YD + "," + DX);
        Map<String, String> map = new HashMap<String, String>();
        map.put("over_speed_limit", "3");
        OverSpeedStrategyHandler handler = OverSpeedStrategyHandler.getInstance();
        // Without a strategy nothing is done; with a strategy but limit 0 nothing is done either.
        assertNull(handler.executeOverSpeedStrategy(req, map));
        map.put("over_speed_strategy", "audit");
        map.put("over_speed_limit", "0");
        assertNull(handler.executeOverSpeedStrategy(req, map));
        // two batches within one second add up
        while (System.currentTimeMillis() % 1000 > 200) {
            Thread.sleep(20);
        }
        req.setSpId("4132");
        map.put("over_speed_limit", "4");
        assertNull(handler.executeOverSpeedStrategy(req, map));
        OverSpeedResult r = handler.executeOverSpeedStrategy(req, map);
        assertEquals("audit", r.getResult());
        assertEquals(LT + "," + YD + "," + DX, r.getFailList());
    }
}
