/*
 * Contract for check handlers: run a check for a type id and report the handler's type key.
 */
package cn.com.talrolor.sms.systemCheck;

public abstract class SystemCheckHandler {

    public abstract Boolean sendCheck(SystemCheckBO systemCheckBO, String typeId);

    public abstract String getTYPE();
}
