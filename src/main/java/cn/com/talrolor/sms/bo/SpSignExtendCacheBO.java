/*
 * A plain holder for one entry: all five values are kept as single strings with no parsing or
 * checks, so splitting domains, phones or templates and interpreting mode are up to the caller.
 */
package cn.com.talrolor.sms.bo;

/**
 * One entry of a sign's extension settings: domains, extension code and its mode, numbers and templates.
 */
public class SpSignExtendCacheBO {

    private String domain;
    private String extCode;
    /**
     * A free-form string; no list of allowed modes is enforced here.
     */
    private String mode;
    private String phones;
    private String template;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getExtCode() {
        return extCode;
    }

    public void setExtCode(String extCode) {
        this.extCode = extCode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
