/*
 * Carries one submission from SmsApiServer.toRequest into SmsSendHandler.sendMessage. Most fields
 * are the raw parameter strings, unchecked, and flag-like values such as isBlack and isHttp stay
 * strings too. toRequest also stamps smsId, while price_map, leftover, specialCountry and
 * specialLength are not filled from parameters and start null or 0.
 */
package cn.com.talrolor.sms.bo;

import java.util.Map;

/**
 * One API submission; the HTTP parameters fill the fields of the same name.
 */
public class SmsRequest {

    private String spId;
    private String loginName;
    /**
     * One string for all numbers; nothing here splits or validates it.
     */
    private String mobiles;
    private String content;
    private String inter;
    private String sn;
    private String isBlack;
    /**
     * An int, so an absent parameter arrives as 0; toRequest supplies that default.
     */
    private int sendTimeFlag;
    private String msgFmt;
    private String isHttp;
    private String subPort;
    private String reserve;
    /**
     * Integer rather than int, so a missing isAimMsg stays null and can be told apart from 0.
     */
    private Integer isAimMsg;
    /**
     * Not a client parameter: toRequest builds it as yyMMddHHmmss plus a six-digit counter, 18
     * characters.
     */
    private String smsId;
    /**
     * Left null by toRequest; the shown code fills it only through setPrice_map.
     */
    private Map<String, String> price_map;
    private String leftover;
    private String specialCountry;
    /**
     * Primitive, so it reads 0 until set.
     */
    private int specialLength;

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInter() {
        return inter;
    }

    public void setInter(String inter) {
        this.inter = inter;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIsBlack() {
        return isBlack;
    }

    public void setIsBlack(String isBlack) {
        this.isBlack = isBlack;
    }

    public int getSendTimeFlag() {
        return sendTimeFlag;
    }

    public void setSendTimeFlag(int sendTimeFlag) {
        this.sendTimeFlag = sendTimeFlag;
    }

    public String getMsgFmt() {
        return msgFmt;
    }

    public void setMsgFmt(String msgFmt) {
        this.msgFmt = msgFmt;
    }

    public String getIsHttp() {
        return isHttp;
    }

    public void setIsHttp(String isHttp) {
        this.isHttp = isHttp;
    }

    public String getSubPort() {
        return subPort;
    }

    public void setSubPort(String subPort) {
        this.subPort = subPort;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public Integer getIsAimMsg() {
        return isAimMsg;
    }

    public void setIsAimMsg(Integer isAimMsg) {
        this.isAimMsg = isAimMsg;
    }

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public Map<String, String> getPrice_map() {
        return price_map;
    }

    public void setPrice_map(Map<String, String> price_map) {
        this.price_map = price_map;
    }

    public void setLeftover(String leftover) {
        this.leftover = leftover;
    }

    public String getSpecialCountry() {
        return specialCountry;
    }

    public void setSpecialCountry(String specialCountry) {
        this.specialCountry = specialCountry;
    }

    public int getSpecialLength() {
        return specialLength;
    }

    public void setSpecialLength(int specialLength) {
        this.specialLength = specialLength;
    }
}
