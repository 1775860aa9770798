package cn.com.talrolor.sms.bo;

/**
 * Result of the sign checks: code -1 passes, any other code rejects; extCode is appended to the sub port.
 */
public class SignLimitResult {

    private int code;
    private String extCode;

    public SignLimitResult(int code, String extCode) {
        this.code = code;
        this.extCode = extCode;
    }

    public int getCode() {
        return code;
    }

    public String getExtCode() {
        return extCode;
    }
}
