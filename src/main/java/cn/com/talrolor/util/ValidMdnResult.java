/*
 * Mutable holder with plain getters and setters and no logic. The ints start at 0, every String at
 * "" and the collections empty, so a fresh instance reads as a batch with nothing sorted into it.
 * The collection setters store the given object itself and the getters return the live one.
 * Changes made through either side therefore show up in this result.
 */
package cn.com.talrolor.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * How getWhiteOrCommonMdn sorted the numbers of a batch. Counts are numbers times parts; lists are comma-joined.
 */
public class ValidMdnResult {

    /**
     * Counts for the plain numbers. Each setter overwrites its count rather than adding to it.
     */
    private int unicomMdn;
    private int mobileMdn;
    private int telecomMdn;
    private int internationalMdn;
    /**
     * The white* counterparts of the four counts above, kept separately.
     */
    private int whiteUnicomMdn;
    private int whiteMobileMdn;
    private int whiteTelecomMdn;
    private int whiteInternationalMdn;
    /**
     * Starts as "", never null, so callers can test isEmpty or append without a null check.
     */
    private String mdns = "";
    private String object = "";
    /**
     * These lists, like every String field below, begin as "" and hold whatever text the setter
     * last stored.
     */
    private String faillist = "";
    private String limitlist = "";
    private String regionlist = "";
    private String beautifulPhoneMdns = "";
    private String systemLimitMdns = "";
    private String daySendNumberMdns = "";
    private String monthSendNumberMdns = "";
    private String invalidPhoneMdns = "";
    /**
     * Lists for the plain numbers, matching the four counts above one for one.
     */
    private String unicomMdns = "";
    private String mobileMdns = "";
    private String telcomMdns = "";
    private String internationalMdns = "";
    /**
     * whiteMdns and the four white* lists mirror the plain lists above.
     */
    private String whiteMdns = "";
    private String whiteUnicomMdns = "";
    private String whiteMobileMdns = "";
    private String whiteTelcomMdns = "";
    private String whiteinternationalMdns = "";
    /**
     * Both sets start as new empty HashSets, so their getters return null only if a caller stores
     * null.
     */
    private Set<String> set = new HashSet<String>();
    private Set<String> whiteSet = new HashSet<String>();
    /**
     * Starts as an empty HashMap. Keys and values are whatever callers put in.
     */
    private Map<String, String> mdn_black_grade = new HashMap<String, String>();
    /**
     * Both flags stay false until set.
     */
    private boolean checkBlack;
    private boolean thirdPartyBlack;

    public int getUnicomMdn() {
        return unicomMdn;
    }

    public void setUnicomMdn(int unicomMdn) {
        this.unicomMdn = unicomMdn;
    }

    public int getMobileMdn() {
        return mobileMdn;
    }

    public void setMobileMdn(int mobileMdn) {
        this.mobileMdn = mobileMdn;
    }

    public int getTelecomMdn() {
        return telecomMdn;
    }

    public void setTelecomMdn(int telecomMdn) {
        this.telecomMdn = telecomMdn;
    }

    public int getInternationalMdn() {
        return internationalMdn;
    }

    public void setInternationalMdn(int internationalMdn) {
        this.internationalMdn = internationalMdn;
    }

    public int getWhiteUnicomMdn() {
        return whiteUnicomMdn;
    }

    public void setWhiteUnicomMdn(int whiteUnicomMdn) {
        this.whiteUnicomMdn = whiteUnicomMdn;
    }

    public int getWhiteMobileMdn() {
        return whiteMobileMdn;
    }

    public void setWhiteMobileMdn(int whiteMobileMdn) {
        this.whiteMobileMdn = whiteMobileMdn;
    }

    public int getWhiteTelecomMdn() {
        return whiteTelecomMdn;
    }

    public void setWhiteTelecomMdn(int whiteTelecomMdn) {
        this.whiteTelecomMdn = whiteTelecomMdn;
    }

    public int getWhiteInternationalMdn() {
        return whiteInternationalMdn;
    }

    public void setWhiteInternationalMdn(int whiteInternationalMdn) {
        this.whiteInternationalMdn = whiteInternationalMdn;
    }

    public String getMdns() {
        return mdns;
    }

    public void setMdns(String mdns) {
        this.mdns = mdns;
    }

    public String getObject() {
        return object;
    }

    public String getFaillist() {
        return faillist;
    }

    public void setFaillist(String faillist) {
        this.faillist = faillist;
    }

    public String getLimitlist() {
        return limitlist;
    }

    public void setLimitlist(String limitlist) {
        this.limitlist = limitlist;
    }

    public String getRegionlist() {
        return regionlist;
    }

    public void setRegionlist(String regionlist) {
        this.regionlist = regionlist;
    }

    public String getBeautifulPhoneMdns() {
        return beautifulPhoneMdns;
    }

    public void setBeautifulPhoneMdns(String beautifulPhoneMdns) {
        this.beautifulPhoneMdns = beautifulPhoneMdns;
    }

    public String getSystemLimitMdns() {
        return systemLimitMdns;
    }

    public void setSystemLimitMdns(String systemLimitMdns) {
        this.systemLimitMdns = systemLimitMdns;
    }

    public String getDaySendNumberMdns() {
        return daySendNumberMdns;
    }

    public void setDaySendNumberMdns(String daySendNumberMdns) {
        this.daySendNumberMdns = daySendNumberMdns;
    }

    public String getMonthSendNumberMdns() {
        return monthSendNumberMdns;
    }

    public void setMonthSendNumberMdns(String monthSendNumberMdns) {
        this.monthSendNumberMdns = monthSendNumberMdns;
    }

    public String getInvalidPhoneMdns() {
        return invalidPhoneMdns;
    }

    public void setInvalidPhoneMdns(String invalidPhoneMdns) {
        this.invalidPhoneMdns = invalidPhoneMdns;
    }

    public String getUnicomMdns() {
        return unicomMdns;
    }

    public void setUnicomMdns(String unicomMdns) {
        this.unicomMdns = unicomMdns;
    }

    public String getMobileMdns() {
        return mobileMdns;
    }

    public void setMobileMdns(String mobileMdns) {
        this.mobileMdns = mobileMdns;
    }

    public String getTelcomMdns() {
        return telcomMdns;
    }

    public void setTelcomMdns(String telcomMdns) {
        this.telcomMdns = telcomMdns;
    }

    public String getInternationalMdns() {
        return internationalMdns;
    }

    public void setInternationalMdns(String internationalMdns) {
        this.internationalMdns = internationalMdns;
    }

    public String getWhiteMdns() {
        return whiteMdns;
    }

    public void setWhiteMdns(String whiteMdns) {
        this.whiteMdns = whiteMdns;
    }

    public String getWhiteUnicomMdns() {
        return whiteUnicomMdns;
    }

    public void setWhiteUnicomMdns(String whiteUnicomMdns) {
        this.whiteUnicomMdns = whiteUnicomMdns;
    }

    public String getWhiteMobileMdns() {
        return whiteMobileMdns;
    }

    public void setWhiteMobileMdns(String whiteMobileMdns) {
        this.whiteMobileMdns = whiteMobileMdns;
    }

    public String getWhiteTelcomMdns() {
        return whiteTelcomMdns;
    }

    public void setWhiteTelcomMdns(String whiteTelcomMdns) {
        this.whiteTelcomMdns = whiteTelcomMdns;
    }

    public String getWhiteinternationalMdns() {
        return whiteinternationalMdns;
    }

    public void setWhiteinternationalMdns(String whiteinternationalMdns) {
        this.whiteinternationalMdns = whiteinternationalMdns;
    }

    /**
     * Returns the live set, so adding to it changes this result.
     */
    public Set<String> getSet() {
        return set;
    }

    /**
     * Keeps the caller's set itself, not a copy, so later changes through either reference are
     * seen by both.
     */
    public void setSet(Set<String> set) {
        this.set = set;
    }

    public Set<String> getWhiteSet() {
        return whiteSet;
    }

    /**
     * Shares the given set the same way setSet does.
     */
    public void setWhiteSet(Set<String> whiteSet) {
        this.whiteSet = whiteSet;
    }

    /**
     * Returns the live map. Putting into it changes this result.
     */
    public Map<String, String> getMdn_black_grade() {
        return mdn_black_grade;
    }

    /**
     * Keeps the given map as is, so the caller and this result share one map.
     */
    public void setMdn_black_grade(Map<String, String> mdn_black_grade) {
        this.mdn_black_grade = mdn_black_grade;
    }

    public boolean isCheckBlack() {
        return checkBlack;
    }

    public void setCheckBlack(boolean checkBlack) {
        this.checkBlack = checkBlack;
    }

    public boolean isThirdPartyBlack() {
        return thirdPartyBlack;
    }

    public void setThirdPartyBlack(boolean thirdPartyBlack) {
        this.thirdPartyBlack = thirdPartyBlack;
    }
}
