package cn.com.talrolor.sms.bo;

public class TimePeriodStrategyBO {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
