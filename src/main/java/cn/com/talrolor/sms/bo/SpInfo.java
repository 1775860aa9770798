/*
 * Mutable holder of one user row, with getters and setters only; it maps nothing itself. Every
 * field uses a wrapper or reference type, so a missing or SQL NULL column can be held as null
 * instead of 0.
 */
package cn.com.talrolor.sms.bo;

import java.util.Date;

/**
 * A row of sms_sp_user_info.
 */
public class SpInfo {

    private Integer id;
    private Integer spid;
    private Integer roleId;
    private String username;
    /**
     * The four credential fields are held exactly as set; this class neither hashes nor compares
     * them.
     */
    private String webPassword;
    private String password;
    private String webPawd;
    private String pawd;
    /**
     * Date is mutable, and getCreateTime returns the stored object itself, so changing the
     * returned Date changes this record.
     */
    private Date createTime;
    private Integer departmentId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSpid() {
        return spid;
    }

    public void setSpid(Integer spid) {
        this.spid = spid;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(Integer roleId) {
        this.roleId = roleId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWebPassword() {
        return webPassword;
    }

    public void setWebPassword(String webPassword) {
        this.webPassword = webPassword;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWebPawd() {
        return webPawd;
    }

    public void setWebPawd(String webPawd) {
        this.webPawd = webPawd;
    }

    public String getPawd() {
        return pawd;
    }

    public void setPawd(String pawd) {
        this.pawd = pawd;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(Integer departmentId) {
        this.departmentId = departmentId;
    }
}
