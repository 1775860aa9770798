/*
 * A plain holder with no logic: the two word lists are kept as raw comma-separated strings, so
 * splitting them, trimming entries and handling a null or empty list are left to the code that
 * reads them.
 */
package cn.com.talrolor.sms.bo;

/**
 * 一个sp的物流反诈配置：内容含物流词(logisticsWords)时为物流短信，物流短信再含诈骗词(fraudWords)即拦截；词用逗号分隔。
 */
public class SmsLogisticsPreventFraudBO {

    private String id;
    private String logisticsWords;
    private String fraudWords;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogisticsWords() {
        return logisticsWords;
    }

    public void setLogisticsWords(String logisticsWords) {
        this.logisticsWords = logisticsWords;
    }

    public String getFraudWords() {
        return fraudWords;
    }

    public void setFraudWords(String fraudWords) {
        this.fraudWords = fraudWords;
    }
}
