/*
 * Checks how the SMS API treats sub-accounts. A request from a login that has no account must be
 * refused with result 36 and written to the reject log. A sub-account made by SpUserInfoService
 * must be stored once, with its password only as a hash, be linked to department 0, and then pass
 * the permission check. Both tests work on the database through the send, query and update helpers
 * of ApiTestBase.
 */
package cn.com.talrolor.sms.sevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.sms.ApiTestBase;
import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.util.MD5PassWordUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SpUserInfoServiceTest extends ApiTestBase {

    @Test
    public void unknownLoginIsRejectedAndLogged() throws Exception {
        String resp = send("spId", "2001", "loginName", "nobody", "mobiles", "13012345678", "content", "【测试】你好");
        // The whole response text is compared, description included, and the log row must keep
        // that same text (checked below).
        assertEquals("result=36&description=未开通接口权限", resp);
        List<Map<String, String>> log = query("select * from sms_api_reject_log where sp_id = '2001'");
        assertEquals(1, log.size());
        assertEquals("13012345678", log.get(0).get("mobiles"));
        assertEquals(resp, log.get(0).get("resp"));
    }

    @Test
    public void createdSubAccountIsStoredOnceAndCanSend() throws Exception {
        // The sp row 2002 that the sub-account belongs to is inserted before createSpUserInfo is
        // called.
        update("insert into sms_sp_info (id, content_type) values (2002, '1')");
        SmsRequest request = new SmsRequest();
        request.setSpId("2002");
        request.setLoginName("sub1");

        Map<String, String> first = SpUserInfoService.getInstance().createSpUserInfo(request);
        assertNotNull(first);
        assertEquals("2002", first.get("id"));
        assertEquals("sub1", first.get("username"));
        // the password of the setting is stored only as its hash
        Map<String, String> row = query("select password, pawd, web_pawd from sms_sp_user_info where sp_id = 2002").get(0);
        // The expected value is the MD5 of the login name followed by the ali_ap_info_password
        // setting, so changing either changes the stored hash.
        assertEquals(MD5PassWordUtil.encodeByMD5("sub1" + SystemMessage.getString("ali_ap_info_password")), row.get("password"));
        assertNull(row.get("pawd"));
        assertNull(row.get("web_pawd"));
        // createid in the result is the new user's id, and that user must be linked exactly once
        // to department 0.
        String userId = first.get("createid");
        assertEquals(1, query("select * from sms_department_user where userid = ? and departmentid = 0", userId).size());

        // A second call with the same request must return the same createid and add no second row,
        // so repeats reuse the existing account.
        Map<String, String> second = SpUserInfoService.getInstance().createSpUserInfo(request);
        assertEquals(userId, second.get("createid"));
        assertEquals(1, query("select * from sms_sp_user_info where sp_id = 2002").size());

        String resp = send("spId", "2002", "loginName", "sub1", "mobiles", "13012345678", "content", "【测试】你好");
        // Any result code other than 36 passes; the response is passed as the message so a failure
        // shows it.
        assertFalse(resp, resp.startsWith("result=36"));
        assertTrue(resp, resp.startsWith("result="));
    }
}
