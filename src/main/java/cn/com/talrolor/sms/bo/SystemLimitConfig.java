/*
 * Mutable holder with no logic. Every setting, the frequency limits included, is a String, so
 * parsing numbers and handling null, empty or non-numeric text fall to the code that reads it.
 */
package cn.com.talrolor.sms.bo;

/**
 * System-wide settings: number frequency limits and the oppo/xiaomi routing.
 */
public class SystemLimitConfig {

    /**
     * The four limit fields are not converted here; a caller that needs a count must parse it and
     * decide what a missing value means.
     */
    private String oneDay;
    private String thirdDay;
    private String customerDay;
    private String customerTimes;
    /**
     * The remaining five fields hold the oppo and xiaomi routing values, also plain strings, with
     * no check that an id exists.
     */
    private String oppoSpId;
    private String oppoChanneld;
    private String yxOppoChanneld;
    private String oppoCallmdn;
    private String yxXiaoMiChannelId;

    public String getOneDay() {
        return oneDay;
    }

    public void setOneDay(String oneDay) {
        this.oneDay = oneDay;
    }

    public String getThirdDay() {
        return thirdDay;
    }

    public void setThirdDay(String thirdDay) {
        this.thirdDay = thirdDay;
    }

    public String getCustomerDay() {
        return customerDay;
    }

    public void setCustomerDay(String customerDay) {
        this.customerDay = customerDay;
    }

    public String getCustomerTimes() {
        return customerTimes;
    }

    public void setCustomerTimes(String customerTimes) {
        this.customerTimes = customerTimes;
    }

    public String getOppoSpId() {
        return oppoSpId;
    }

    public void setOppoSpId(String oppoSpId) {
        this.oppoSpId = oppoSpId;
    }

    public String getOppoChanneld() {
        return oppoChanneld;
    }

    public void setOppoChanneld(String oppoChanneld) {
        this.oppoChanneld = oppoChanneld;
    }

    public String getYxOppoChanneld() {
        return yxOppoChanneld;
    }

    public void setYxOppoChanneld(String yxOppoChanneld) {
        this.yxOppoChanneld = yxOppoChanneld;
    }

    public String getOppoCallmdn() {
        return oppoCallmdn;
    }

    public void setOppoCallmdn(String oppoCallmdn) {
        this.oppoCallmdn = oppoCallmdn;
    }

    public String getYxXiaoMiChannelId() {
        return yxXiaoMiChannelId;
    }

    public void setYxXiaoMiChannelId(String yxXiaoMiChannelId) {
        this.yxXiaoMiChannelId = yxXiaoMiChannelId;
    }
}
