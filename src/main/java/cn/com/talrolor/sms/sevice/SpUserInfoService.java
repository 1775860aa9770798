/*
 * Returns the stored sub-account for an SP id and login name, creating it first when none exists.
 * Creation hashes the login name plus a configured initial password, inserts the user row, links
 * the new id to a department row, then reads the account back through the same DAO lookup. Calls
 * made through getInstance share one instance, so the synchronized method runs them one at a time
 * within this JVM.
 */
package cn.com.talrolor.sms.sevice;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.bo.SpInfo;
import cn.com.talrolor.sms.dao.SpInfoDAO;
import cn.com.talrolor.util.MD5PassWordUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpUserInfoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpUserInfoService.class);

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static SpUserInfoService spUserInfoService = new SpUserInfoService();

    public static SpUserInfoService getInstance() {
        return spUserInfoService;
    }

    /**
     * Read once at class load; a blank value stops every creation attempt with a null result.
     */
    private static final String pawd = SystemMessage.getString("ali_ap_info_password");

    /**
     * Returns null when the initial password is missing, the user insert yields no id, or the
     * department link fails.
     */
    public synchronized Map<String, String> createSpUserInfo(SmsRequest smsRequest) {
        Map<String, String> map = SpInfoDAO.getSpById(smsRequest.getSpId(),smsRequest.getLoginName());
        // An empty map counts as "not found", the same as null.
        if (map != null && map.size() > 0) {
            return map;
        }
        if (StringUtils.isBlank(pawd)) {
            LOGGER.error("SpUserInfoService|未配置子账户初始密码 ali_ap_info_password！");
            return null;
        }
        SpInfo spInfo = new SpInfo();
        try {
            // Only the hashes are stored, not the password itself.
            spInfo.setPassword(MD5PassWordUtil.encodeByMD5(smsRequest.getLoginName() + pawd));
            // The web password gets the same hash as the login password: MD5 of the login name
            // followed by the initial password.
            spInfo.setWebPassword(MD5PassWordUtil.encodeByMD5(smsRequest.getLoginName() + pawd));
        } catch (Exception e) {
            LOGGER.error("SpUserInfoService|createSpUserInfo|加密失败！", e);
        }
        spInfo.setSpid(Integer.valueOf(smsRequest.getSpId()));
        spInfo.setUsername(smsRequest.getLoginName());
        spInfo.setCreateTime(new Date());
        // Every new sub-account gets role 1 and department 0; insertSmsDepartmentUser later writes
        // this department id.
        spInfo.setRoleId(1);
        spInfo.setDepartmentId(0);

        LOGGER.info("SpUserInfoService|企业子账户初始化数据：{}", spInfo);
        SpInfo insertSpUserInfo = insertSpUserInfo(spInfo);
        // insertSpUserInfo returns the same object it was given, and it sets an id only when the
        // insert returned at least one key, so a null id means the row was not created.
        if (insertSpUserInfo.getId() != null) {
            if (insertSmsDepartmentUser(insertSpUserInfo)) {
                // Reading the account again gives the caller the same map shape as the path for an
                // existing account.
                return SpInfoDAO.getSpById(smsRequest.getSpId(), smsRequest.getLoginName());
            } else {
                LOGGER.error("SpUserInfoService|创建子账户关联信息表失败！");
                return null;
            }
        }
        LOGGER.error("SpUserInfoService|创建子账户失败！");
        return null;
    }

    /**
     * Values are added in the order of the column list in the SQL prefix, eight per row; the first
     * element of the returned list becomes the new user id.
     */
    private SpInfo insertSpUserInfo(SpInfo spInfo) {
        List<Object> param = new ArrayList<>(8);
        param.add(spInfo.getSpid());
        param.add(spInfo.getRoleId());
        param.add(spInfo.getUsername());
        param.add(spInfo.getWebPassword());
        param.add(spInfo.getPassword());
        param.add(spInfo.getWebPawd());
        param.add(spInfo.getPawd());
        param.add(spInfo.getCreateTime());
        List<Integer> list = SpInfoDAO.batchInsert(param, "insert into sms_sp_user_info(sp_id, role_id, " +
                "username, web_password, `password`, web_pawd, pawd, createtime) values");
        if (list != null && list.size() > 0) {
            spInfo.setId(list.get(0));
        } else {
            LOGGER.error("SpUserInfoService｜insertSpUserInfo｜插入失败！");
        }
        return spInfo;
    }

    /**
     * Adds one row, department id then user id, matching the column order; the DAO's boolean
     * result decides whether createSpUserInfo succeeds.
     */
    private Boolean insertSmsDepartmentUser(SpInfo spInfo) {
        List<Object> param = new ArrayList<>(8);
        param.add(spInfo.getDepartmentId());
        param.add(spInfo.getId());
        return SpInfoDAO.batchInsertIs(param, "insert Into sms_department_user(departmentid, " +
                "userid) values");
    }
}
