package cn.com.talrolor.util;

public class Const {
    public static final String AIM_SUCCESS = "AIM_SUCCESS";	// 后接运营商回执成功
    public static String ONE_DAY = "ONE_DAY";	// 日同文本限制标志
    public static String THREE_DAYS  = "THREE_DAYS"; // 三日同文本限制标志
    public static String N_DAYS  = "N_DAYS"; // N日同文本限制标志

    public static String ONE_MINUTE = "ONE_MINUTE";	// 同敏感词 1分钟拦截 分钟key
    public static String ONE_HOUR = "ONE_HOUR";	// 同敏感词 1分钟拦截 小时key
    // REDIS KEY 前缀
    public static final String HTTP_BILL_TIME_KEY = "http_bill_time" ;
    public static final String HTTP_REQUEST_KEY_PREFIX = "rq_" ;
    public static final String BILL_KEY_PREFIX = "bl_" ;

    // AIM - 请求URL - 参数 SMS_TYPE
    public static final String AIM_UN_SUPPORT_REJECT = "1";

    /**
     * Fixed once at class initialization from SystemMessage, with 15 when the key is absent.
     */
    public static final int CACHE_15_SEC = SystemMessage.getInteger("cache_15_sec", 15);

    public static final String YX_SP_USER = "2";
    public static final String HY_SP_USER = "1";

    /** 退订文本 */
    public final static String UNSUBSCRIBE_TEXT_ENABLE = "true";
    // AIM - 请求URL - 参数TmplId 中 templateInUsed 中的 清推退订SMS_TYPE 可启用退订的特殊状态
    public final static String UNSUBSCRIBE_TEXT_ENABLE_AND_ENDING = "end";

    /**
     * 指定签名不包含关键词检测 即 是否启用模板检查   AIM - 请求URL - 参数TmplId 中 templateInUsed 中的 URLContentInterceptEnable_SMS_TYPE
     */
    public final static String URL_CONTENT_INTERCEPT_ENABLE = "1";

    /**
     * Root directory for ApiOverStatckWriteHandler, which appends "/type/channelQueue/" to it. It
     * is read once at class load but is not final.
     */
    public static String API_OVERSTATCK_FILE_PATH = SystemMessage.getString("api_overstatck_file_path", "/data/flume/channel_overstack/");

    /**
     * Read once at class load, with 200000 when the key is absent.
     */
    public static int API_OVERSTATCK_MAX_COUNT = SystemMessage.getInteger("api_overstack_max_count", 200000);

}
