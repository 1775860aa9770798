/*
 * Plain holder: beginTime, endTime and strategy are raw strings, so nothing here parses the HH:mm
 * values or checks the strategy. Comparing a submit time with the window, including one that wraps
 * past midnight, is left to the caller.
 */
package cn.com.talrolor.sms.bo;

/**
 * 一个sp的时间段策略：在 beginTime-endTime (HH:mm) 之内提交的短信按 strategy 处理("reject"拦截, "audit"审核)。
 */
public class TimePeriodStrategyBO {

    private String id;
    private String beginTime;
    private String endTime;
    private String strategy;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }
}
