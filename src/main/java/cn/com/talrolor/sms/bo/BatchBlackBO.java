/*
 * Gathers in one mutable object the content, the numbers and their check result, the request, the
 * template and audit word, and the flag fields of one batch. It has setters only and checks
 * nothing, so each field keeps its Java default (null, 0 or false) until a caller sets it.
 */
package cn.com.talrolor.sms.bo;

import cn.com.talrolor.util.ValidMdnResult;
import java.util.Set;

/**
 * The arguments of one createMessageAndTask call, gathered in one object.
 */
public class BatchBlackBO {

    private String messageContent;
    /**
     * A raw Set with no element type, so the compiler checks nothing about what it holds.
     */
    private Set set;
    private int length;
    private String mdns;
    private SmsRequest smsRequest;
    private ValidMdnResult result;
    private boolean audit;
    private boolean isAuditWord;
    private String auditWord;
    private String templateId;
    private boolean sameMsgAudit;
    private int bookSendFlag;
    private boolean loopMsgAudit;

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setSet(Set set) {
        this.set = set;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMdns(String mdns) {
        this.mdns = mdns;
    }

    public void setSmsRequest(SmsRequest smsRequest) {
        this.smsRequest = smsRequest;
    }

    public void setResult(ValidMdnResult result) {
        this.result = result;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public void setIsAuditWord(boolean isAuditWord) {
        this.isAuditWord = isAuditWord;
    }

    public void setAuditWord(String auditWord) {
        this.auditWord = auditWord;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setSameMsgAudit(boolean sameMsgAudit) {
        this.sameMsgAudit = sameMsgAudit;
    }

    public void setBookSendFlag(int bookSendFlag) {
        this.bookSendFlag = bookSendFlag;
    }

    public void setLoopMsgAudit(boolean loopMsgAudit) {
        this.loopMsgAudit = loopMsgAudit;
    }
}
