/*
 * Two plain strings set by whoever builds the result; both start null, and nothing here checks
 * that result holds one of the two outcomes.
 */
package cn.com.talrolor.sms.bo;

/**
 * "audit" or "intercept", with the numbers concerned.
 */
public class OverSpeedResult {

    private String result;
    private String failList;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getFailList() {
        return failList;
    }

    public void setFailList(String failList) {
        this.failList = failList;
    }
}
