/*
 * Carries data for the "sxydkx" system check, extending the shared check object with carrier
 * number fields, an extended access number, a task type, an audit reason and a number-validation
 * result. It holds only plain getters and setters. The check handler in this package casts its
 * input to this type, but it reads the numbers and content from the inherited task map and never
 * calls these setters or getters.
 */
package cn.com.talrolor.sms.systemCheck.SXYDKX;

import cn.com.talrolor.sms.systemCheck.SystemCheckBO;
import cn.com.talrolor.util.ValidMdnResult;

import java.util.Set;

public class SXYDKXBO extends SystemCheckBO {

    private Integer unicomMdn;//联通号段

    private Integer mobileMdn;//移动号段

    private Integer telecomMdn;//电信号段

    /**
     * Raw Set, so the element type is not checked at compile time.
     */
    private Set set;

    private String extendAccessNum;

    private String taskType;

    private String auditReason;

    /**
     * Holds a ValidMdnResult for the check; nothing in this class fills it.
     */
    private ValidMdnResult result;


    public Integer getUnicomMdn() {
        return unicomMdn;
    }

    public void setUnicomMdn(Integer unicomMdn) {
        this.unicomMdn = unicomMdn;
    }

    public Integer getMobileMdn() {
        return mobileMdn;
    }

    public void setMobileMdn(Integer mobileMdn) {
        this.mobileMdn = mobileMdn;
    }

    public Integer getTelecomMdn() {
        return telecomMdn;
    }

    public void setTelecomMdn(Integer telecomMdn) {
        this.telecomMdn = telecomMdn;
    }

    public Set getSet() {
        return set;
    }

    public void setSet(Set set) {
        this.set = set;
    }

    public String getExtendAccessNum() {
        return extendAccessNum;
    }

    public void setExtendAccessNum(String extendAccessNum) {
        this.extendAccessNum = extendAccessNum;
    }


    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getAuditReason() {
        return auditReason;
    }

    public void setAuditReason(String auditReason) {
        this.auditReason = auditReason;
    }

    public ValidMdnResult getResult() {
        return result;
    }

    public void setResult(ValidMdnResult result) {
        this.result = result;
    }
}
