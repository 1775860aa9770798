package cn.com.talrolor.sms.bo;

public class SmsLogisticsPreventFraudBO {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
