package cn.com.talrolor.sms.bo;

/**
 * An audit-free template; its parts are separated by "%%,%%" and "{n}" stands for up to n characters.
 */
public class AuditTemplate {

    private String id;
    private String template;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
