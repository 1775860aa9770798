package cn.com.talrolor.sms.redis;

/**
 * A worker thread whose loop ends once stop is set; a JVM shutdown hook sets it.
 */
public class HookThread extends Thread {

    protected volatile boolean stop = false;

    public HookThread() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop = true));
    }
}
