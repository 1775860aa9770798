/*
 * Checks that a freshly started instance already uses data stored before it started. The test
 * inserts an audit template, a channel and an IP strategy, then starts a second server from
 * freshly loaded classes on api_port + 1. It sends one request per SP and checks the template
 * match and the channel queue.
 */
package cn.com.talrolor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The program as it is just started: the data is there before the start, and the very first
 * submissions already see it.
 */
public class SmsApiServerTest extends ApiTestBase {

    @Test
    public void firstSubmissionsAfterStartSeeTemplatesAndIpRules() throws Exception {
        sp(8101, "u8101", "is_api_billing", "1", "sp_audit_type", "1", "template_no_match", "1");
        update("insert into sms_audit_template (id, sp_id, template) values (8111, '8101', '【九一】取件码%%,%%{6}%%,%%已到驿站')");
        sp(8102, "u8102", "is_api_billing", "1");
        update("insert into sms_send_channel_info (id, MOBILE_PREFIX) values (8120, '10698120')");
        update("insert into sms_ip_strategy (sp_id, channel_id, factory, sign, template) values ('8102', '8120', 'huawei', '[\"【测试】\"]', null)");

        // a second program, its classes loaded anew, so that no cache of it has been read yet
        URL classes = SmsApiServer.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first for classes under cn.com.talrolor.: an already loaded class or findClass is
        // tried before the parent. The new copies therefore start with empty static caches, while
        // JDK and library classes still come from the parent.
        ClassLoader fresh = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && name.startsWith("cn.com.talrolor.")) {
                        c = findClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
        int port = SystemMessage.getInteger("api_port", 18080) + 1;
        // Called through reflection because the class from the new loader is not the SmsApiServer
        // class this test was compiled against.
        fresh.loadClass(SmsApiServer.class.getName()).getMethod("start", int.class).invoke(null, port);

        String resp = sendTo(port, "spId", "8101", "loginName", "u8101", "mobiles", "13012345678", "content", "【九一】取件码8812已到驿站");
        assertTrue(resp, resp.startsWith("result=0"));
        // The task row carries template 8111, so the very first submission was matched against the
        // template stored before start.
        assertEquals("8111", query("select tmid from sms_send_task_api where sp_id = '8101'").get(0).get("tmid"));

        resp = sendTo(port, "spId", "8102", "loginName", "u8102", "mobiles", "13800070001", "content", "【测试】您好");
        assertTrue(resp, resp.startsWith("result=0"));
        try (Jedis jedis = redis()) {
            // Database 3 holds the per-channel queue pm_<channelId>. One entry whose callMdn is
            // channel 8120's MOBILE_PREFIX shows the IP strategy routed the first request.
            jedis.select(3);
            List<String> queued = jedis.lrange("pm_8120", 0, -1);
            assertEquals(1, queued.size());
            assertEquals("10698120", JSONObject.parseObject(queued.get(0)).getString("callMdn"));
        }
    }
}
