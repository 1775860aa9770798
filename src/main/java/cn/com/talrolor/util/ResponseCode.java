/*
 * Holds the reply texts the SMS interface returns. Each is a query-string style line of key=value
 * pairs joined by &: result carries the status code and description carries a Chinese message.
 * Tokens starting with # (such as #SMSID, #FAILLIST, #DESC or #TID) are plain text inside the
 * constants. Nothing here fills them in, so whoever sends a reply has to replace them. Success
 * replies use result=0, and other result values identify a particular error or rejection.
 */
package cn.com.talrolor.util;

/**
 * Most fields are public static but not final, so an assignment anywhere in the program changes
 * the reply that every later reader sends. Only some of the later constants are declared final.
 */
public class ResponseCode {
	// 提交成功
	public static String SUCCESS = "result=0&description=发送成功&taskid=#SMSID";
	/**
	 * Shares result=0 with SUCCESS and SUCCESSTOAUDITBATCH, so a caller reading only result cannot
	 * tell that the message went to manual audit or aggregation; only the description differs.
	 */
	public static String SUCCESSTOAUDIT = "result=0&description=发送成功,需要人工审核&taskid=#SMSID";
	public static String SUCCESSTOAUDITBATCH = "result=0&description=发送成功,发送汇聚&taskid=#SMSID";
	/**
	 * Carries no taskid token, unlike SUCCESS, so it can be returned as is without substitution.
	 */
	public static String SUCCESS_REPLY = "result=0&description=成功";

	// 提交参数为空
	public static String PARM_NULL = "result=1&description=提交参数不能为空";

	// 用户名密码错误或此用户未开户
	public static String USERNAME_INVALID = "result=2&description=账号无效或未开户";

	// 密码错误
	public static String PASSWORD_ERROR = "result=3&description=账号密码错误";

	// 发送时间错误
	public static String SENDTME_ERROR = "result=4&description=预约发送时间无效";

	// IP地址鉴权错误
	public static String IP_ERROR = "result=5&description=IP不合法";

	// 手机号非法
	public static String MDN_ERROR = "result=6&description=含有非法号码&faillist=#FAILLIST";
	/**
	 * Holds only the faillist pair with its token, with no result or description key.
	 */
	public static String FAILLIST = "faillist=#FAILLIST";

	// 内容中含有非法关键字
	public static String CONTENT_ERROR = "result=7&description=非法关键字=#word";

	// 内容过长
	public static String CONTENT_LONG_ERROR = "result=8&description=内容长度超过上限，最大200字符";

	// 号码群发数量太多
	public static String MDN_MORE_ERROR = "result=9&description=接受号码过多，最大#MAXNUM";

	// 黑名单
	public static String BLACK_USER = "result=10&description=黑名单&faillist=#FAILLIST";

	// 提交速度太快
	public static String SEND_SPEED_ERROR = "result=11&description=提交速度太快";

	// 未订购
	public static String NONE_SUBSCRIBE = "result=12&description=您尚未订购[普通短信业务]，暂不能发送该类信息";

	// 剩余条数不足
	public static String NONE_ENOUGH_SMS = "result=13&description=剩余条数不足";

	// 流水号格式不正确
	public static String SERIALNUMBER_ERROR = "result=14&description=流水号格式不正确";

	// 流水号重复
	public static String SERIALNUMBER_REPEAT = "result=15&description=流水号重复";

	// 超出发送上限
	public static String UP_LIMIT = "result=16&description=超出发送上限（操作员帐户当日发送上限）";

	// 余额不足
	public static String NO_FEE = "result=17&description=余额不足";

	// 扣费不成功
	public static String CUT_FEE_ERROR = "result=18&description=扣费不成功";

	// 信息不存在
	public static String NO_IMESSAGE = "result=19&description=信息不存在";

	// 系统错误
	public static String SYSTEM_ERROR = "result=20&description=系统错误";

	// 编码格式不正确
	public static String MSGFMT_ERROR = "result=70&description=编码格式不正确";

	// 密码错误次数达到5次
	public static String SP_PWD_ERROR_LIMIT = "result=1021&description=密码错误次数达到5次";

	/**
	 * #MINTOTAL is the token for the minimum count of numbers each submission must contain.
	 */
	public static String MDN_MIN_ERROR = "result=1022&description=每次提交号码不少于#MINTOTAL个！";

	public static String SP_STATUS_ERROR = "result=24&description=账户状态不正常";

	public static String SP_NO_RIGHT = "result=1025&description=账户权限不足";

	// 需要人工审核
	public static String OP_AUDIT = "result=1026&description=需要人工审核";
	//模版内容与实际内容不一致
	public static String NO_ACCORD_TEMPLATE = "result=1028&description=发送内容与模板不符";
	/**
	 * #SUBPORT is the token for the extension number that was rejected.
	 */
	public static String NO_ACCORD_EXTEND = "result=1029&description=扩展号太长或不是数字&subPort=#SUBPORT";

	public static String AUDIT_SUCCESS = "result=0&description=内容审核通过";

	/**
	 * Balance query reply: #NUMBER is the token for the remaining count, and there is no
	 * description key.
	 */
	public static String SEARCH_NUM_SUCC = "result=0&leftover=#NUMBER";
	//同一号码相同内容发送次数太多
	public static String MDN_CONTENT_REPEAT = "result=1032&description=同一号码相同内容发送次数太多(#DESC)";
	//同一号码发送次数太多
	public static String MDN_REPEAT = "result=1033&description=同一号码发送次数太多(#DESC)";
	//短时间内该号码提交次数过多
	public static String MDN_BOME = "result=1034&description=短时间内该号码提交次数过多(#DESC)";
    //内容中需要带签名
	public static String SIGN_ERROR = "result=1035&description=内容中需要带签名&faillist=#FALLLIST";

	public static String API_AUTHORITY_ERROR = "result=36&description=未开通接口权限";

	//发送短信失败，请在此时间段内发送
	public static String SEND_TIME_ERROR = "result=1036&description=发送短信失败，请在此时间段内发送：";
	//超过日发送上限
	public static String DAY_SEND_LIMIT_UP = "result=40&description=超过日发送上限";
	//超过月发送上限
	public static String MONTH_SEND_LIMIT_UP = "result=41&description=超过月发送上限";

	/**
	 * Code 42 covers exceeding both caps at once, beside 40 for the day cap alone and 41 for the
	 * month cap alone.
	 */
	public static String DAY_MONTH_SEND_LIMIT_UP = "result=42&description=超过日发送上限和月发送上限";

	/**
	 * Shares result=1037 with GLOBAL_LIMIT, so only the description separates this per-number
	 * time-window limit from the global frequency limit.
	 */
	public static String MDN_REPEAT_LIMIT_TIMES = "result=1037&description=同一号码限制时间内发送次数太多(#DESC)";

	/**
	 * Shares result=1 with PARM_NULL; only the description, which names the mmsbody parameters,
	 * tells them apart.
	 */
	public static String TEMPLATE_PARM_NULL = "result=1&description=mmsbody内参数不能为空";
	//产生新模板ID
	public static String TEMPLATE_SUCCESS = "result=0&desc=提交成功&templateId=#TID";

	/**
	 * Like TEMPLATE_SUCCESS, TEMPLATE_STATUS_ERROR and SUCCESS_TEMPLATE_STATUS, this uses the key
	 * desc rather than description, so a reader looking for description finds nothing in these
	 * replies.
	 */
	public static String TEMPLATE_NOEXIST = "result=1038&desc=模板ID不存在";

	//模板状态未生效
	public static String TEMPLATE_STATUS_ERROR = "result=1039&desc=模板状态未生效";

	/**
	 * The key is templateIds here but templateId in TEMPLATE_SUCCESS, though both use the same
	 * #TID token.
	 */
	public static String SUCCESS_TEMPLATE_STATUS = "result=0&desc=提交成功&templateIds=#TID";

	/**
	 * The empty-signature reply that follows uses result=1070, the same code as
	 * MDN_SEGMENT_INTERCEPT_ERROR.
	 */
	public static String CHECK_SP_SIGN_ERROR = "result=1040&description=签名需要提前报备";
	//签名为空错误
	public static String CHECK_NULL_SIGN_ERROR = "result=1070&description=签名为空";

	/**
	 * Same description and #FAILLIST token as MDN_ERROR, but with code 1041 instead of 6.
	 */
	public static String MDN_ERROR1 = "result=1041&description=含有非法号码&faillist=#FAILLIST";
	//重复短信
    public static String LOOPSMS = "result=1042&description=重复短信";

    public static String BEAUTIFUL_PHONE = "result=1043&description=靓号拦截";

    public static String GLOBAL_LIMIT = "result=1037&description=全局频次限制";

    /**
     * The daily and monthly count limits use 1044 and 1052, separate from the cap codes 40 and 41
     * in DAY_SEND_LIMIT_UP and MONTH_SEND_LIMIT_UP.
     */
    public static String NUMBER_LIMIT = "result=1044&description=每日发送限制";

    public static String MONTH_LIMIT = "result=1052&description=每月发送限制";

    public static String INVALID_PHONE = "result=1045&description=非法号码";

    public static String SIGN_SITE = "result=1046&description=签名不能后置";
    public static String SIGN_MULTI = "result=1047&description=neural不能包含多个签名";

    /**
     * Like SIGN_ERROR, this and many later replies use the token #FALLLIST rather than #FAILLIST.
     * Substitution must search for the exact spelling each constant carries, or the token stays in
     * the text.
     */
    public static String OVER_SPEED = "result=1048&description=接口提交超速&faillist=#FALLLIST";
    public static String OTYPE_LIMIT = "result=1051&description=运营商限制&faillist=#FALLLIST";

	public static final String FIXED_FORMAT_RESULT = "result=1050&description=内容不包含固定格式&faillist=#FALLLIST";  // 内容不含固定格式
	public static final String AIM_TEMP_FAIL = "result=1053&description=目标模板不存在&faillist=#FALLLIST";  // 阅信目标模板不存在
	public static final String AIM_CONFIG_ERROR = "result=1054&description=AIM参数配置错误&faillist=#FALLLIST"; // 阅信参数配置错误
	public static final String AIM_UN_SUPPORT = "result=1055&description=AIM不支持该号码&faillist=#FALLLIST"; // 阅信无法支持该号码
	public static final String AIM_MDN_NULL = "result=1056&description=AIM号码为空"; // 阅信号码为空
	/**
	 * From here on several results carry a DB: prefix, so their result value is not a bare number
	 * like the others.
	 */
	public static final String AIM_VARS_ERROR = "result=DB:1057&description=AIM变量格式错误&faillist=#FALLLIST"; // 阅信变量格式错误
	public static final String AIM_SHORT_URL_ERROR = "result=DB:1058&description=AIM短信内容缺少短链接&faillist=#FALLLIST"; // 阅信短信内容缺少短链接
	public static final String AIM_FAIL = "result=DB:1059&description=AIM发送失败&faillist=#FALLLIST"; // 阅信发送失败
	//发送内容中包含阿拉伯文字
	public static final String ARABIC_RESULT = "result=1060&description=内容中包含阿拉伯文字";
	//本次发送条数超过日发送上限
	public static final String DAY_SEND_BEFORE_LIMIT_UP = "result=1061&description=本次发送条数超过日发送上限&faillist=#FALLLIST";
	//本次发送条数超过月发送上限
	public static final String MONTH_SEND_BEFORE_LIMIT_UP = "result=1062&description=本次发送条数超过月发送上限&faillist=#FALLLIST";
	//发送内容包含非法字符
	public static final String SEND_RULE_RESULT = "result=1063&description=发送内容包含非法字符&faillist=#FALLLIST";
    //IP发送限制
	public static final String IP_LIMIT = "result=1064&description=IP短信&taskid=#SMSID";
	//短信内容签名过长
	public static final String SIGN_ERROR_1 = "result=1065&description=内容中签名过长";
	//短信内容未包含退订提示语
	public static final String CONTENT_NOT_CONTAIN_UNSUBSCRIBE = "result=1066&description=营销企业短信内容中不包含退订提示语&faillist=#FALLLIST";
	//短信内容包含短链接，但短链接内容未包含退订提示语
	public static final String URL_CONTENT_NOT_CONTAIN_UNSUBSCRIBE = "result=1067&description=包含短链的内容中不包含退订提示语&faillist=#FALLLIST";
	//扩展号码格式错误
	public static final String EXTEND_FORMAT_ERROR = "result=1068&description=扩展号格式错误";
    //签名内容错误，签名中必须只能是中文/字母/数字
	public static final String SIGN_CONTENT_INVALID = "result=1069&description=签名内容不合法,必须为中文/字母/数字";
	//号码前缀拦截
	public static final String MDN_SEGMENT_INTERCEPT_ERROR = "result=1070&description=号码前缀拦截";
	//时间段策略拦截
	public static final String TIME_PERIODS_STRATEGY_REJECT = "result=1071&description=时间段策略拦截";
	//sn与实际条数不符
	public static final String SN_ERROR = "result=1072&description=msgid与实际条数不符";
	//发送内容字数限制
	public static final String CONTENT_LENGTH_LIMIT_ERROR = "result=1073&description=发送内容字数限制";
	//短信内容中包含禁止发送号码
	public static String DISABLE_WITH_NUMBER_RESULT = "result=1074&description=短信内容中包含禁止发送号码&faillist=#FALLLIST";
	//5g阅信未配置chatbot
	public static String CHATBOT_NOT_CONFIG = "result=DB:1075&description=5g阅信账号未配置chatbot&faillist=#FALLLIST";
	//撞库地址或短链生成地址未配置
	public static String URL_NOT_CONFIG = "result=DB:1076&description=撞库地址或短链生成地址未配置&faillist=#FALLLIST";
	//阅信撞库失败
	public static final String AIM_ZHUANGKU_FAIL = "result=DB:1077&description=阅信撞库失败&faillist=#FALLLIST"; 
	//阅信短链申请失败
	public static final String AIM_GET_SHORT_UTL_FAIL = "result=DB:1078&description=阅信短链申请失败&faillist=#FALLLIST"; 
	
	//阅信模板未配置供应商
	public static final String AIM_TEMPLATE_NO_CHANNEL = "result=DB:1079&description=阅信模板未配置供应商&faillist=#FALLLIST"; 
	//阅信远程模板未找到
	public static final String AIM_NO_REMOTE_TEMPLATE = "result=DB:1080&description=未找到阅信远程模板&faillist=#FALLLIST"; 
	//未找到阅信厂商配置
	public static final String AIM_NO_ACCOUNT = "result=DB:1081&description=未找到阅信阅信厂商配置&faillist=#FALLLIST"; 
	//阅信通道可用条数不足
	public static String AIM_NONE_ENOUGH_SMS = "result=13&description=剩余条数不足&faillist=#FALLLIST";
    //阅信内容长度超过70
	public static String AIM_CONTENT_LEN_OVER_70 = "result=DB:1082&description=阅信内容长度超过70&faillist=#FALLLIST";
	//白词库拦截
	public static final String WHITE_WORD = "result=DB:1083&description=白词库拦截&faillist=#FALLLIST"; 
	//物流反诈拦截
	public static final String LOGISTICS_PREVENT_FRAUD = "result=DB:1084&description=物流反诈拦截&faillist=#FALLLIST"; 

	public static final String UID_SEND_DAY_LIMIT = "result=DB:1087&description=UID日发送频次限制&faillist=#FALLLIST";
	public static final String UID_SEND_MONTH_LIMIT = "result=DB:1088&description=UID月发送频次限制&faillist=#FALLLIST";
	/**
	 * Unlike the UID limits above it, this reply has no faillist token and no DB: prefix.
	 */
	public static final String SUBACCT_MDN_BLACK = "result=1089&description=子账号黑名单";


}
