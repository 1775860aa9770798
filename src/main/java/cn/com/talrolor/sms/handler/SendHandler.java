/*
 * Takes an SP's SMS request, checks it against account, billing, content and number rules, and
 * hands the numbers that pass to a subclass to store and queue. sendMessage drives the whole path:
 * it reads the SP's settings map, counts segments with getLen, bills through the bsQuery methods,
 * records stats with statTask and runs the interception checks in a fixed order. It then sorts
 * numbers through ValidHandler and calls the abstract createMessageAndTask, first for white-listed
 * numbers when there are any and then for the rest. Most rejections become per-number submit and
 * report lines through createFailRecord, getSubmitString and getReportString, queued by putQue to
 * an MQ or a Redis list as mq_type chooses, while blacklist or limit charges go to the Redis list
 * deduct_sms. Shared state is static configuration read at class load, singleton handlers and the
 * topic-keyed consumer map.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.AuditTemplate;
import cn.com.talrolor.sms.bo.BatchBlackBO;
import cn.com.talrolor.sms.bo.OverSpeedResult;
import cn.com.talrolor.sms.bo.SignLimitResult;
import cn.com.talrolor.sms.bo.SmsLogisticsPreventFraudBO;
import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.bo.SpSignExtendCacheBO;
import cn.com.talrolor.sms.bo.TimePeriodStrategyBO;
import cn.com.talrolor.sms.dao.SendTaskDAO;
import cn.com.talrolor.sms.redis.RedisMqConsumer;
import cn.com.talrolor.sms.util.AntsTemplateSyncHandler;
import cn.com.talrolor.sms.util.HttpSpeedContainerUtil;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.ReplaceUtils;
import cn.com.talrolor.sms.util.SpSignWithNumberValidHandler;
import cn.com.talrolor.sms.util.SpWhiteWordValidator;
import cn.com.talrolor.sync.SyncToDbFactory;
import cn.com.talrolor.util.Const;
import cn.com.talrolor.util.FixedFormatSendUtil;
import cn.com.talrolor.util.Gsm7BitCharsetValidUtil;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.ResponseCode;
import cn.com.talrolor.util.SmsNoAuditNew;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.UserSendLimitValidUtil;
import cn.com.talrolor.util.ValidMdnResult;
import cn.com.talrolor.util.ValidSameMdnContent;
import cn.com.talrolor.util.ValidSameMdnDays;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Subclasses supply createMessageAndTask, which stores the accepted numbers and builds the task;
 * everything else is shared static logic plus the sendMessage pipeline that calls it.
 */
public abstract class SendHandler {

	private final static Logger logger = LoggerFactory.getLogger(SendHandler.class);

	/**
	 * Length in seconds of the time bucket statTask uses for its Redis summary keys; with the
	 * default 30, every submit inside the same 30-second window increments the same summary hash.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);

	/**
	 * Only the value "1" turns on the Mongo-backed same-content check and the same-content number
	 * counting near the end of sendMessage.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");

	/**
	 * Formats SEND_TIME in the submit line built by getSubmitString.
	 */
	private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * Formats ARRIVE_TIME in the report line built by getReportString, digits only with no
	 * separators.
	 */
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

	/**
	 * Day string passed to bsQuery_apiV2 for the day and month quota check.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Selects the transport used by putQue and putQNew: "mq" or "rocket" send through
	 * SendToMQHandler, and any other value pushes onto a Redis list named after the queue.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");

	/**
	 * Comma-separated list read by hasNoauditSign; content holding any entry skips template audit,
	 * sensitive words and the same-content and loop checks, and has its black-list audit flag
	 * forced to "1".
	 */
	private static String noaudit_sign = SystemMessage.getString("noaudit_sign");

	/**
	 * Minute-level key suffix for smsApiAlarm, giving each SP one counter per minute.
	 */
	private static FastDateFormat MINUTE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");

	/**
	 * Comma-separated SP ids; sendMessage wraps both the list and the id in commas before testing,
	 * so "10,20" matches id 20 but not 2. Matching SPs get msgFmt "0".
	 */
	private static String yun_mas_template_sp = SystemMessage.getString("yun_mas_template_sp", "");

	/**
	 * Tested with contains(spId + ","), so each listed id needs a trailing comma: "100,200,"
	 * matches 200. For matching SPs outside the http path, getContetByTemId treats the content as
	 * a template code.
	 */
	private static String local_template_sp = SystemMessage.getString("local_template_sp", "");

	/**
	 * Maximum signature length, checked when the SP does not add its own signature; 0, the
	 * default, turns the check off. The length is that of the value returned by
	 * ReplaceSignUtil.hasSign.
	 */
	private static Integer signLength = SystemMessage.getInteger("sign_length", 0);

	/**
	 * Passed as the first argument to JedisUtil.lpush when a request goes to a direct channel list
	 * pm_<channelId>; public and mutable, so other code can read or change it.
	 */
	public static int CHANNEL_QUEUE_INDEX = 3;

	// 通道敏感词开关 0关闭 1开启
	private static Integer channel_limit_flag = SystemMessage.getInteger("channel_limit_flag", 0);

	/**
	 * Source of the per-channel word lists that limitWord scans.
	 */
	private static ChannelWordLimitHandler wordHandler = ChannelWordLimitHandler.getInstance();

	/**
	 * Provides the signature extension maps, keyed by SP id or group id followed by the signature,
	 * that the signature library check reads.
	 */
	private static SpSignExtendConfigNewHandler spSignExtendConfigNewHandler = SpSignExtendConfigNewHandler
			.getInstance();

	/**
	 * Holds the global send rule, a regex under "rule" and the SP scope under "allow", applied
	 * after the Arabic check.
	 */
	private static SendRuleConfigSyncHandler sendRuleConfigSyncHandler = SendRuleConfigSyncHandler.getInstance();

	/**
	 * Billing endpoint that bsQueryMoney_api_inter posts to for international balance checks; the
	 * config key bs_moneyquery_api overrides the built-in default.
	 */
	private static String money_query_url = SystemMessage.getString("bs_moneyquery_api",
			"http://billing.example:9004/CheckFee/initSpMoney.do");

	private static String noTemplateRefuse = SystemMessage.getString("noTemplateRefuse", "0");

	/**
	 * Shared across threads and subclasses and keyed by topic; removeRedisMqConsumerMap drops an
	 * entry together with its field in the Redis hash count_black_batch.
	 */
	protected static ConcurrentHashMap<String, RedisMqConsumer> redisMqConsumerMap = new ConcurrentHashMap<String, RedisMqConsumer>();

	/**
	 * Unsubscribe text that content_type "2" SPs must include, or end with, depending on
	 * client_send_condition, and that content with a link must include when url_content_intercept
	 * is enabled.
	 */
	private static final String UNSUBSCRIBE_TEXT_CONTENT = SystemMessage.getString("unsubscribe_text", "拒收请回复R");

	/**
	 * Finds domain-like text with an optional http or https scheme, such as "abc.com/x?y=1"; only
	 * find() is used, so a match anywhere in the content counts.
	 */
	private static final Pattern URL_CONTENT_PATTERN = Pattern
			.compile("(?:https?://)?(?:http://)?([\\w-]+\\.)+[a-zA-Z]+(/[\\w-./?%&=]*)?");

	// 仅数字
	private static final Pattern EXTEND_NO_PATTERN = Pattern.compile("^[0-9]+$");

	/**
	 * Day count compared with samemdn_threeday and limit_days to decide whether
	 * ValidSameMdnDays.addSameMdnDaysNum must also run; with the default 1 neither skip condition
	 * can hold.
	 */
	private static Integer max_cache_time = SystemMessage.getInteger("max_cache_time", 1);

	// 校验签名内容,仅中文,字母,数字
	private static final Pattern SIGN_CONTENT_VALID_PATTERN = Pattern.compile("^【([\\u4e00-\\u9fa5a-zA-Z0-9]+)】$");

	/**
	 * Countries whose numbers get specialLength 3 added to their length before getLen splits them
	 * into segments.
	 */
	private static List<String> specialCountryList = Arrays.asList("马来西亚");

	/**
	 * Returns a ResponseCode string: SUCCESS with the task id from the direct channel path or from
	 * createMessageAndTask, or the code of the first rejection. Checks run in a fixed order and
	 * return on the first failure, so moving one changes which code a caller sees and which fail
	 * records are written. phone_nums, mobiles and the request's number list shrink step by step
	 * as filters drop numbers, while total keeps the original count for statTask. Any exception
	 * not caught inside returns SYSTEM_ERROR.
	 */
	public String sendMessage(SmsRequest smsRequest) {
		logger.debug("进入SendHandler的sendMessage方法,Spid:{}", smsRequest.getSpId());

		// 发送短信内容前，需判断客户是否有余额或者发送权限
		String userId = "";
		String mobiles = "";
		int length = 0;
		String spId = "";
		String taskId = "";
		Map<String, String> map = null;

		// begin and d0 only feed timing logs; d0 is the time spent before billing.
		long begin = System.currentTimeMillis();
		long d0 = 0;
		try {
			spId = smsRequest.getSpId();
			String loginName = smsRequest.getLoginName();
			String inter = smsRequest.getInter();
			String sn = smsRequest.getSn();
			String isBlack = smsRequest.getIsBlack();
			// SP settings are looked up under SP_PREFIX + spId + "_" + loginName. A missing map or
			// a blank id rejects with API_AUTHORITY_ERROR, written as one reject log through
			// writeImTaskRecord instead of per-number fail records.
			map = SpInfoHandler.getInstance().getSpInfoMap(SpInfoHandler.SP_PREFIX + spId + "_" + loginName);
			String resp_str = "";
			if (map == null) {
				resp_str = ResponseCode.API_AUTHORITY_ERROR;
				Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
						smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
				SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
				return resp_str;
			}
			if (map.get("id") == null || "".equals(map.get("id"))) {
				resp_str = ResponseCode.API_AUTHORITY_ERROR;
				Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
						smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
				SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
				return resp_str;
			}
			// Long.valueOf throws on a non-numeric id, which lands in the outer catch and returns
			// SYSTEM_ERROR.
			Long id = Long.valueOf(map.get("id"));
			String network = map.get("sp_channelconfig");
			mobiles = smsRequest.getMobiles();
			String content_type = map.get("content_type");

			// Numbers are split on commas as given, with no trimming; a number listed twice stays
			// twice in every count below.
			String[] phone_nums = mobiles.split(",");

			userId = map.get("createid"); // 客戶ID

			// Non-zero marks a scheduled send; the send-time window check below can set it to 1,
			// and it is passed on to createMessageAndTask.
			int bookSendFlag = smsRequest.getSendTimeFlag();

			String smsContent = smsRequest.getContent();
			// Tabs are replaced before any length is counted, because the submit and report lines
			// use the tab as their field separator.
			if (StringUtils.isNotBlank(smsContent)) {
				// 判断内容中是否包含"\t",需要替换成空格
				smsContent = smsContent.replace("\t", " ");
				smsRequest.setContent(smsContent);
			}

			// 云MAS模板sp，设置短信格式
			if (yun_mas_template_sp != null && !"".equals(yun_mas_template_sp)
					&& ("," + yun_mas_template_sp + ",").contains("," + spId + ",")) {
				// Forces message format "0" for listed SPs; getLen sets the same value for
				// international GSM-7 content, so either path can set it.
				smsRequest.setMsgFmt("0");
			}
			// 判断短信长度
			length = getLen(inter, smsContent, smsRequest);
			// 发送条数
			int allnumber = phone_nums.length * length;

			// 号码数
			String total = String.valueOf(phone_nums.length);
			String isHttp = smsRequest.getIsHttp();
			taskId = smsRequest.getSmsId();

			// 判断是否有企业直连通道
			JSONObject spDirectChannelMap = SpDirectChannelMappingHandler.getInstance()
					.getSpDirectChannelMap(spId);
			// A direct channel mapping with both channelId and mobilePrefix bypasses every later
			// check and billing: stats are recorded, each number is pushed as its own JSON job and
			// SUCCESS is returned. allnumber is numbers × segments, e.g. 3 numbers of 2 segments
			// give 6. If either field is blank, the request continues down the normal path.
			if (spDirectChannelMap != null && spDirectChannelMap.size() > 0) {
				// send_type picks the statTask bucket: "4000" for international, "8000" when sn
				// starts with "aimapi:", otherwise "1000". Each path repeats the same selection.
				String send_type = "1000";
				if ("1".equals(inter)) {
					send_type = "4000";
				} else {
					if (sn != null && sn.startsWith("aimapi:")) {
						send_type = "8000";
					}
				}
				statTask(send_type, total, spId.toString(), taskId, allnumber, map, smsRequest.getSn(),
						phone_nums, isHttp);

				String channelId = spDirectChannelMap.getString("channelId");
				String mobilePrefix = spDirectChannelMap.getString("mobilePrefix");
				if (StringUtils.isNotBlank(channelId) && StringUtils.isNotBlank(mobilePrefix)) {
					for (String mobile : phone_nums) {
						JSONObject send_json = new JSONObject();
						if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {
							send_json.put("source", "aimapi");
						} else {
							send_json.put("source", "api");
						}
						send_json.put("mdn", mobile);
						send_json.put("spId", spId.toString());
						send_json.put("content", smsRequest.getContent());
						send_json.put("taskId", String.valueOf(taskId));
						send_json.put("callMdn", mobilePrefix);
						send_json.put("size", length);

						send_json.put("uId", userId);
						send_json.put("version", "smsapp");
						send_json.put("sn", smsRequest.getSn());
						send_json.put("inter", inter);

						long zhibegin = System.currentTimeMillis();
						// The list name is "pm_" plus the channel id; the returned queue length is
						// only logged.
						Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, "pm_" + channelId,
								send_json.toJSONString());
						logger.info(spId + "企业直连通道," + channelId + ",len:" + queue_size + ",lpush:"
								+ send_json.toJSONString() + "(" + (System.currentTimeMillis() - zhibegin)
								+ "ms)");
					}
					// The direct path answers with the request's own task id and writes no fail or
					// report lines.
					resp_str = ResponseCode.SUCCESS.replaceAll("#SMSID", taskId + "");
					return resp_str;
				}
			}

			// 用于标识是否是http提交
			if (!"1".equals(isHttp)) {
				// 本地模板id转换为模板内容
				if (local_template_sp.contains(spId + ",")) {
					// This branch runs when isHttp is not "1"; the http branch further down has
					// its own order of checks. For SPs in local_template_sp the content is a
					// template code with "#"-separated values, and a blank lookup keeps the
					// original content.
					String contetByTemId = getContetByTemId(smsContent, taskId, phone_nums);
					if (StringUtils.isNotBlank(contetByTemId)) {
						smsContent = contetByTemId;
						smsRequest.setContent(contetByTemId);
					}
				}
				// 国际的短信不增加签名
				String is_need_signture = map.get("is_need_signture");
				// When the SP needs its signature and the send is domestic, an existing signature
				// is swapped for the SP's one, and otherwise ValidHandler.addSpSign adds it. Only
				// the local smsContent changes, so length is recounted from it, while smsRequest
				// keeps the text the caller sent.
				String sp_sign = map.get("signature");
				String content = smsContent;
				if ("1".equals(is_need_signture) && !"1".equals(inter)) {
					String oldSign = ReplaceSignUtil.hasSign(content);
					if (oldSign == null || "".equals(oldSign) || sp_sign == null || "".equals(sp_sign)) {
						smsContent = ValidHandler.addSpSign("", content, sp_sign, "1");
					} else {
						smsContent = content.replace(oldSign, sp_sign);
					}
				}
				// 更新短信长度
				length = getLen(inter, smsContent, smsRequest);
				// 重新更新发送条数
				allnumber = phone_nums.length * length;

				// 判断sp、客户是否可以登陆、使用。
				resp_str = ValidHandler.validSpStatus(map);
				// validSpStatus returns null when the SP may send, and any other value is the
				// response code; the next two checks follow the same null-means-pass rule.
				if (resp_str != null) {
					Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
							smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
					SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
					return resp_str;
				}
				// 判断扩展号的位数
				resp_str = ValidHandler.validSn(inter, smsRequest.getSn(), length);
				if (resp_str != null) {
					Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
							smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
					SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
					return resp_str;
				}
				// 判断手机号的有效性和通道属性
				if (mobiles != null && !"".equals(mobiles)) {
					// isValid runs on the whole comma-separated string; a result below 1 rejects
					// every number with MDN_ERROR1.
					int mdnType = ValidHandler.isValid(mobiles);
					if (mdnType < 1) {
						resp_str = ResponseCode.MDN_ERROR1.replace("#FAILLIST", mobiles);
						Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
								smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
						SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
						return resp_str;
					}
				}

				// 特殊国家的国际短信长度处理
				if ("1".equals(inter)) {
					// The country is looked up from the mobiles string; a country in
					// specialCountryList adds 3 to the counted length, and both length and
					// allnumber are recomputed.
					String country = CountryCodeHandler.getMdnCountry(mobiles);
					if (country != null && specialCountryList.contains(country)) {
						smsRequest.setSpecialCountry(country);
						smsRequest.setSpecialLength(3);
						// 更新短信长度
						length = getLen(inter, smsContent, smsRequest);
						// 更新发送条数
						allnumber = phone_nums.length * length;
					}
				}

				d0 = System.currentTimeMillis() - begin;
				String errorMobile = "";
				String is_api_billing = map.get("is_api_billing");
				// Billing is skipped when is_api_billing is "1". Each bsQuery method returns 0 to
				// pass and anything else on failure, including its own caught exceptions, and
				// every failure becomes NONE_ENOUGH_SMS.
				if (!"1".equals(is_api_billing)) {
					// 查询金额,当返回的值为0时，查询通过。否则为余额不足。通知到sp
					int j = 0;
					if ("1".equals(inter)) {
						String inter_price_group = map.get("inter_price_group");
						Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap()
								.get(inter_price_group);
						List<String> phoneList = new ArrayList<String>();
						StringBuffer sb = new StringBuffer();
						Map<String, String> pricebuffer = new HashMap<String, String>();
						StringBuffer errorSb = new StringBuffer();
						int n = 0;
						int m = 0;
						// International numbers are split into priced ones (sb, phoneList) and
						// those with no country or no price for their country (errorSb). With 3
						// numbers of which one has no price, mobiles keeps 2 and errorMobile gets
						// 1; unpriced numbers are left out without a fail record unless all of
						// them are unpriced.
						for (int i = 0; i < phone_nums.length; i++) {
							String mdn = phone_nums[i];
							if (price_map != null && price_map.size() > 0) {
								String country = CountryCodeHandler.getMdnCountry(mdn);
								if (country != null) {
									logger.info(taskId + ",length:" + length + ",spid:" + spId + "," + mdn
											+ " country:" + country + ",price_map:" + price_map);
									String price = price_map.get(country);
									if (price != null && !"".equals(price)) {
										phoneList.add(mdn);
										pricebuffer.put(mdn, price);
										if (n == 0) {
											sb.append(mdn);
										} else {
											sb.append(",").append(mdn);
										}
										n++;
										continue;
									}
								}
							}
							if (m == 0) {
								errorSb.append(mdn);
							} else {
								errorSb.append(",").append(mdn);
							}
							m++;
						}
						String errorMdn = errorSb.toString();
						if (errorMobile != null && !"".equals(errorMobile)) {
							errorMobile = errorMobile + "," + errorMdn;
						} else {
							errorMobile = errorMdn;
						}
						mobiles = sb.toString();
						// When no number is priced, the whole request is rejected with MDN_ERROR1
						// listing the unpriced numbers.
						if (mobiles == null || "".equals(mobiles)) {
							// 国际通道没有查询到没有配置价格的时候，就提示手机号无效的返回值
							resp_str = ResponseCode.MDN_ERROR1.replace("#FAILLIST", errorMobile);
							Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(
									smsRequest.getSpId(), smsRequest.getMobiles(), smsRequest.getContent(),
									resp_str, map);
							SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
							return resp_str;
						}
						// smsRequest and phone_nums now hold only the priced numbers, while total
						// still counts the original list.
						smsRequest.setMobiles(mobiles);
						// phone_nums now holds only priced numbers, so later checks and fail
						// records see the reduced list.
						phone_nums = mobiles.split(",");
						// 放入新的国际价格的map
						smsRequest.setPrice_map(price_map);
						// 查询是否有配置国际转换spid, 如果有配置则使用转换后的 spid 进行余额校验
						String costMoneyConvertSp = InterSpCostMoneyConfigHandler.getInstance()
								.getCostMoneyConvertSp(spId);
						// When a conversion SP is configured for this spId, the balance check runs
						// against that SP; the price group and rate still come from this SP's map.
						if (StringUtils.isNotBlank(costMoneyConvertSp)) {
							j = bsQueryMoney_api_inter(costMoneyConvertSp, phoneList, map, userId,
									smsRequest, length);
						} else {
							j = bsQueryMoney_api_inter(spId, phoneList, map, userId, smsRequest, length);
						}
					} else {
						// 子账户
						String sa_id = map.get("sa_id");
						// A sub-account (non-blank sa_id) uses the money check bsQueryMoney_api
						// unless billing_mode is "1", which switches to the count-based
						// bsQuery_apiV2. Unless role_id is "1", sub_account_billing_mode is forced
						// to "0" in both branches.
						if (sa_id != null && !"".equals(sa_id)) {
							String billing_mode = map.get("billing_mode");
							String sub_account_billing_mode = map.get("sub_account_billing_mode");
							String role_id = map.get("role_id");
							if (!"1".equals(role_id)) {
								sub_account_billing_mode = "0";
							}
							logger.info("spid:{},useid:{},sub_account_billing_mode:{},role_id:" + role_id,
									spId, userId, sub_account_billing_mode);
							if (!"1".equals(billing_mode)) {
								// 老版本
								j = bsQueryMoney_api(spId, phone_nums, map, userId, smsRequest, length,
										sub_account_billing_mode);
							} else {
								// bsQuery_apiV2 gets allnumber as a count string plus the day and
								// month limits; a missing or non-numeric limit makes it return 1.
								String day_limit_num = map.get("day_limit_num");
								String month_limit_num = map.get("month_limit_num");
								String dateStr = fdf.format(Calendar.getInstance());
								j = bsQuery_apiV2(spId, String.valueOf(allnumber), userId, day_limit_num,
										month_limit_num, dateStr, smsRequest, sub_account_billing_mode);
							}
						} else {
							// 主账户
							String day_limit_num = map.get("day_limit_num");
							// Every main account goes through bsQuery_apiV2, with the same role_id
							// rule for sub_account_billing_mode.
							String month_limit_num = map.get("month_limit_num");
							String sub_account_billing_mode = map.get("sub_account_billing_mode");
							String role_id = map.get("role_id");
							if (!"1".equals(role_id)) {
								sub_account_billing_mode = "0";
							}
							logger.info(taskId + ",spid:{},useid:{},d0:{},sub_account_billing_mode:{},role_id:"
									+ role_id, spId, userId, d0, sub_account_billing_mode);
							String dateStr = fdf.format(Calendar.getInstance());
							j = bsQuery_apiV2(spId, String.valueOf(allnumber), userId, day_limit_num,
									month_limit_num, dateStr, smsRequest, sub_account_billing_mode);
						}
					}
					// Any non-zero result ends the request with NONE_ENOUGH_SMS and a reject log.
					if (j != 0) {
						resp_str = ResponseCode.NONE_ENOUGH_SMS;
						Map<String, String> crontabMap = SendTaskDAO.CreateRejectLogToMap(smsRequest.getSpId(),
								smsRequest.getMobiles(), smsRequest.getContent(), resp_str);
						SyncToDbFactory.getInstance().writeImTaskRecord(crontabMap);
						return resp_str;
					}
				}

				// Stats are recorded only after billing passes, so requests refused here for
				// balance are not counted.
				String send_type = "1000";
				if ("1".equals(inter)) {
					send_type = "4000";
				} else {
					if (sn != null && sn.startsWith("aimapi:")) {
						send_type = "8000";
					}
				}
				statTask(send_type, total, spId.toString(), taskId, allnumber, map, smsRequest.getSn(),
						phone_nums, isHttp);

				// 号码段拦截
				Optional<List<String>> mdnNumberListOptional = Optional
						.ofNullable(MdnSegmentInterceptConfigHandler.getMdnNumberList(spId));
				// Outside the http path, one number matching a configured prefix rejects the whole
				// request, though fail records are written only for the matching numbers.
				if (mdnNumberListOptional.isPresent() && !mdnNumberListOptional.get().isEmpty()) {
					Set<String> mdnSet = new HashSet<>(mdnNumberListOptional.get());

					Set<String> interceptedNumbers = new HashSet<>();

					// 遍历仅一次，检查电话号码是否以 mdnSet 中的任何一个号码段开头
					for (String phoneNumber : phone_nums) {
						if (mdnSet.stream().anyMatch(mdn -> phoneNumber.startsWith(mdn))) {
							interceptedNumbers.add(phoneNumber);
						}
					}
					// 如果被拦截的号码有数据
					if (!interceptedNumbers.isEmpty()) {
						String failDesc = "mdnIntercept";
						// 写失败记录
						createFailRecord(smsRequest, length, String.join(",", interceptedNumbers), failDesc, userId, map, null, "sendLimit");

						logger.info(taskId + ",spid:{},号码前缀拦截:{}", spId, String.join(",", interceptedNumbers));
						return ResponseCode.MDN_SEGMENT_INTERCEPT_ERROR;
					}

				}

				// 发送内容字数限制
				String content_length_limit = map.get("content_length_limit");
				// The limit is compared with the length of the caller's content, not smsContent
				// with the added signature. A non-numeric limit throws and returns SYSTEM_ERROR.
				if (StringUtils.isNotBlank(smsRequest.getContent())
						&& StringUtils.isNotBlank(content_length_limit)) {
					int contentLength = smsRequest.getContent().length();
					if (contentLength > Integer.parseInt(content_length_limit)) {
						String failDesc = "contentIntercept";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");

						logger.info(taskId + ",spid:{},内容字数限制拦截:{}", spId, mobiles);
						return ResponseCode.CONTENT_LENGTH_LIMIT_ERROR;
					}
				}

				// 发送前置校验
				String interceptTiming = map.get("intercept_timing") == null ? "0"
						: map.get("intercept_timing");
				// beforeValid returns a non-empty response code to reject; a code containing
				// "result=1061" is recorded as befDay and any other as befMon.
				if ("1".equals(interceptTiming)) {
					String result = BeforeValidHandler.getInstance().beforeValid(phone_nums, map, spId,
							allnumber);
					if (result != null && result.length() > 0) {
						String failDesc = result.contains("result=1061") ? "befDay" : "befMon";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
						return result;
					}
				}

				// 限制国内黑名单发送
				if (mobiles != null && !"".equals(mobiles) && !",".equals(mobiles)) {
					// Any non-blank isBlack other than "0" blacklists the whole batch, each number
					// with isBlack as its grade.
					if (StringUtils.isNotBlank(smsRequest.getIsBlack())
							&& !"0".equals(smsRequest.getIsBlack())) {
						// Every number in mobiles gets the request's isBlack value as its grade,
						// so putFailSubmitAndReport writes the description "black:<grade>".
						String failDesc = "black";

						ValidMdnResult result = new ValidMdnResult();
						Map<String, String> mdn_black_grade = new HashMap<String, String>();
						for (String mdn : mobiles.split(",")) {
							mdn_black_grade.put(mdn, smsRequest.getIsBlack());
						}
						result.setMdn_black_grade(mdn_black_grade);

						// With deduct_black "1" the numbers are charged through deductSms instead
						// of getting fail records; the response is BLACK_USER either way.
						String deduct_black = map.get("deduct_black");
						if (StringUtils.isNotBlank(deduct_black) && "1".equals(deduct_black)) {
							deductSms(smsRequest, mobiles, length, userId, result.getMdn_black_grade(), map);
						} else {
							createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, result,
									"sendLimit");
						}
						resp_str = ResponseCode.BLACK_USER.replace("#FAILLIST", mobiles);
						return resp_str;
					}
				}

				// 告警开关，是否是api提交，开启后有告警功能
				String apialarm_flag = map.get("apialarm_flag");
				// Counts one API submission for this SP in the current minute bucket of
				// smsApiAlarm.
				if ("1".equals(apialarm_flag)) {
					smsApiAlarm(spId.toString(), "ss");
				}

				// 可发送时段
				String begingSendTime = map.get("beginSendTime");
				String endSendTime = map.get("endSendTime");
				String planSendTime = map.get("planSendTime");
				String sendType = map.get("sendType");
				// Both window bounds must be set. validSendTime returns "1" to reject, adding the
				// window to SEND_TIME_ERROR; any other non-blank value is a planned send time,
				// stored as the request's reserve value with bookSendFlag set to 1.
				if (StringUtils.isNotBlank(begingSendTime) && StringUtils.isNotBlank(endSendTime)) {
					Date nowDate = new Date();
					String result = ValidHandler.validSendTime(taskId, nowDate, begingSendTime, endSendTime,
							sendType, planSendTime);
					if (StringUtils.isNotBlank(result)) {
						if ("1".equals(result)) {
							resp_str = (ResponseCode.SEND_TIME_ERROR + begingSendTime + "-" + endSendTime);
							String failDesc = "timeErr";
							createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
									"sendLimit");
							return resp_str;
						} else {
							bookSendFlag = 1;
							smsRequest.setReserve(result);
						}
					}
				}
				// 验证内容是否包含签名
				if ("0".equals(is_need_signture) && !"1".equals(inter)) {
					// When the SP does not add a signature and the send is domestic, a true result
					// from containsSign rejects with SIGN_ERROR.
					if (ReplaceSignUtil.containsSign(smsContent)) {
						// Control characters and spaces become visible escapes before the content
						// goes into the fail records: a newline becomes a backslash and n, and a
						// space a backslash and s. The pair \r\n is replaced before \n, so it
						// yields one escape pair.
						String decodeContent = smsContent.replaceAll("\t", "\\\\t").replaceAll("\f", "\\\\f")
								.replaceAll("\b", "\\\\b").replaceAll("\r\n", "\\\\r\\\\n").replaceAll("\n",
										"\\\\n")
								.replaceAll(" ", "\\\\s");

						logger.info("spId:" + spId + ":内容判断是否包含签名失败:" + decodeContent);
						// 更新内容
						smsRequest.setContent(decodeContent);
						resp_str = ResponseCode.SIGN_ERROR.replace("#FALLLIST", mobiles);
						String failDesc = "nosign";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
								"sendLimit");
						return resp_str;
					}
				}
			} else {
				// http接口提交
				// 国际短信按号码逐个计算条数
				if ("1".equals(inter)) {
					// For international http sends, allnumber becomes the sum of per-number
					// lengths: numbers in specialCountryList are recounted with 3 extra, others
					// use the length found above. One special number of 2 segments plus one other
					// of 1 gives 3. The request's special-country fields are left as set for the
					// last number.
					int interTotal = 0;
					for (int i = 0; i < phone_nums.length; i++) {
						String phone = phone_nums[i];
						String country = CountryCodeHandler.getMdnCountry(phone);
						if (country != null && specialCountryList.contains(country)) {
							smsRequest.setSpecialCountry(country);
							smsRequest.setSpecialLength(3);
							// 更新短信长度
							int interLength = getLen(inter, smsContent, smsRequest);
							interTotal += interLength;
						} else {
							smsRequest.setSpecialCountry("");
							smsRequest.setSpecialLength(0);
							interTotal += length;
						}
					}
					// A zero sum, as with no numbers, keeps the earlier allnumber.
					if (interTotal > 0) {
						allnumber = interTotal;
					}
				}

				String send_type = "1000";
				if ("1".equals(inter)) {
					send_type = "4000";
				} else {
					if (sn != null && sn.startsWith("aimapi:")) {
						send_type = "8000";
					}
				}
				statTask(send_type, total, spId.toString(), taskId, allnumber, map, smsRequest.getSn(),
						phone_nums, isHttp);

				// The user limit counts numbers × length, not the per-country allnumber above.
				int totalSendCount = phone_nums.length * length;

				// 校验用户发送频次限制
				String userSendResult = UserSendLimitValidUtil.getInstance().validUserSendLimit(map, spId,
						userId, totalSendCount);
				// validUserSendLimit answers "uDayLimit" or "uMonthLimit" to refuse; any other
				// answer passes.
				if ("uDayLimit".equals(userSendResult)) {
					createFailRecord(smsRequest, length, mobiles, userSendResult, userId, map, null,
							"sendLimit");
					logger.info("taskId:" + taskId + ",spid:" + spId + ",create uid day limit fail:"
							+ userSendResult);
					return ResponseCode.UID_SEND_DAY_LIMIT.replace("#FALLLIST", mobiles);
				}
				if ("uMonthLimit".equals(userSendResult)) {
					createFailRecord(smsRequest, length, mobiles, userSendResult, userId, map, null,
							"sendLimit");
					logger.info("taskId:" + taskId + ",spid:" + spId + ",create uid month limit fail:"
							+ userSendResult);
					return ResponseCode.UID_SEND_MONTH_LIMIT.replace("#FALLLIST", mobiles);
				}

				// http提交时。把提交速度写入到容器中，定时找出最大的值存入到redis。
				HttpSpeedContainerUtil.getInstance().httpRequestSpeedSummary(spId, allnumber);

				// 号码段拦截
				Optional<List<String>> mdnNumberListOptional = Optional
						.ofNullable(MdnSegmentInterceptConfigHandler.getMdnNumberList(spId));
				// In the http path intercepted numbers are recorded and dropped while the rest go
				// on, and MDN_SEGMENT_INTERCEPT_ERROR is returned only when none remain. The sets
				// lose the caller's order and any repeated numbers.
				if (mdnNumberListOptional.isPresent() && !mdnNumberListOptional.get().isEmpty()) {
					Set<String> mdnSet = new HashSet<>(mdnNumberListOptional.get());
					// 初始化两个集合
					Set<String> interceptedNumbers = new HashSet<>();
					Set<String> succList = new HashSet<>();

					// 遍历电话号码数组并根据是否在 mdnSet 中来放入相应的集合
					for (String phoneNumber : phone_nums) {
						if (mdnSet.stream().anyMatch(mdn -> phoneNumber.startsWith(mdn))) {
							interceptedNumbers.add(phoneNumber);
						} else {
							succList.add(phoneNumber);
						}
					}

					if (!interceptedNumbers.isEmpty()) {
						String failDesc = "mdnIntercept";
						// 写失败记录
						createFailRecord(smsRequest, length, String.join(",", interceptedNumbers), failDesc,
								userId, map, null, "sendLimit");
						logger.info(taskId + ",spid:{},号码前缀拦截:{}", spId, String.join(",", interceptedNumbers));
					}

					if (succList.isEmpty()) {
						return ResponseCode.MDN_SEGMENT_INTERCEPT_ERROR;
					}

					smsRequest.setMobiles(StringUtils.join(succList, ","));
					mobiles = StringUtils.join(succList, ",");
					phone_nums = mobiles.split(",");

				}

				// When subacct_black_flag is "1", numbers listed in the Mongo collection
				// subAcctBlack for this SP and user are recorded one at a time with limit type
				// "subAcctBlack" and removed; if all are listed, SUBACCT_MDN_BLACK is returned.
				String subacctBlackFlag = map.getOrDefault("subacct_black_flag", "0");
				if (StringUtils.isNotBlank(subacctBlackFlag) && "1".equals(subacctBlackFlag)) {

					DBObject dbObject = new BasicDBObject();
					DBObject in = new BasicDBObject("$in", Arrays.asList(phone_nums));
					dbObject.put("mdn", in);
					dbObject.put("spid", spId);
					dbObject.put("userid", userId);
					List<DBObject> subAcctBlacks = MongoDBManager.getInstance().find("subAcctBlack",
							dbObject);
					logger.info(spId + "," + taskId + ",mongo查询结果:{}", subAcctBlacks);

					// 处理结果
					if (subAcctBlacks == null || subAcctBlacks.isEmpty()) {
						// 向下执行
					} else {
						Set<String> subAcctBlackMdns = subAcctBlacks.stream()
								.map(t -> t.get("mdn").toString()).collect(Collectors.toSet());

						StringBuilder succMdn = new StringBuilder();
						for (String mdn : phone_nums) {
							if (subAcctBlackMdns.contains(mdn)) {
								String failDesc = "subAcctBlack";
								// 写失败记录
								createFailRecord(smsRequest, length, mdn, failDesc, userId, map, null,
										"subAcctBlack");
							} else {
								succMdn.append(mdn).append(",");
							}
						}
						if (succMdn.length() <= 0) {
							return ResponseCode.SUBACCT_MDN_BLACK;
						}
						// Drops the trailing comma left by the append loop, so "a,b," becomes
						// "a,b".
						succMdn.deleteCharAt(succMdn.length() - 1);
						smsRequest.setMobiles(succMdn.toString());
						mobiles = succMdn.toString();
						phone_nums = mobiles.split(",");
					}
				}

				// 发送内容字数限制
				String content_length_limit = map.get("content_length_limit");
				if (StringUtils.isNotBlank(smsRequest.getContent())
						&& StringUtils.isNotBlank(content_length_limit)) {
					int contentLength = smsRequest.getContent().length();
					if (contentLength > Integer.parseInt(content_length_limit)) {
						String failDesc = "contentIntercept";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
								"sendLimit");

						logger.info(taskId + ",spid:{},内容字数限制拦截:{}", spId, mobiles);
						return ResponseCode.CONTENT_LENGTH_LIMIT_ERROR;
					}
				}

				// 发送前置校验
				String interceptTiming = map.get("intercept_timing") == null ? "0"
						: map.get("intercept_timing");
				if ("1".equals(interceptTiming)) {
					String result = BeforeValidHandler.getInstance().beforeValid(phone_nums, map, spId,
							allnumber);
					if (result != null && result.length() > 0) {
						// The http path records these failures as before_day or before_month.
						String failDesc = result.contains("result=1061") ? "before_day" : "before_month";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
								"sendLimit");
						return result;
					}
				}

				// 告警开关，是否是api提交，开启后有告警功能
				String apialarm_flag = map.get("apialarm_flag");
				if ("1".equals(apialarm_flag)) {
					smsApiAlarm(spId.toString(), "ss");
				}

				// 限制国内黑名单发送
				if (mobiles != null && !"".equals(mobiles) && !",".equals(mobiles)) {
					if (StringUtils.isNotBlank(smsRequest.getIsBlack())
							&& !"0".equals(smsRequest.getIsBlack())) {
						String failDesc = "black";

						ValidMdnResult result = new ValidMdnResult();
						Map<String, String> mdn_black_grade = new HashMap<String, String>();
						for (String mdn : mobiles.split(",")) {
							mdn_black_grade.put(mdn, smsRequest.getIsBlack());
						}
						result.setMdn_black_grade(mdn_black_grade);

						String deduct_black = map.get("deduct_black");
						if (StringUtils.isNotBlank(deduct_black) && "1".equals(deduct_black)) {
							deductSms(smsRequest, mobiles, length, userId, result.getMdn_black_grade(), map);
						} else {
							createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, result,
									"sendLimit");
						}
						resp_str = ResponseCode.BLACK_USER.replace("#FAILLIST", mobiles);
						return resp_str;
					}
				}

			}

			String extendNO = smsRequest.getSubPort();
			// A domestic extension number may hold only digits; "12a" is rejected and recorded as
			// extendno:12a.
			if (StringUtils.isNotBlank(extendNO) && !"1".equals(inter)) {
				Matcher matcher = EXTEND_NO_PATTERN.matcher(extendNO);
				if (!matcher.matches()) {
					resp_str = ResponseCode.EXTEND_FORMAT_ERROR;
					// 写失败记录
					String failDesc = "extendno:" + extendNO;
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}
			}

			/*********************** 检测特殊签名相关 START *************************/
			String check_signture_bank = map.get("check_signture_bank");
			// Defaults when the SP map lacks a key: no signature group, domain limit "1", and rule
			// and template limit "0".
			String signGid = map.getOrDefault("sign_gid", "0");
			String isdomainLimit = map.getOrDefault("domainLimit", "1");
			String sign_limit_rule = map.getOrDefault("sign_limit_rule", "0");
			String sign_template_limit = map.getOrDefault("sign_template_limit", "0");
			String check_null_sign = map.get("check_null_sign");
			// 是否区分全角符号"使能" 0 关闭 1开启
			String distinguishFullwidth = map.get("distinguish_fullwidth");
			logger.info("spId:" + spId + ",taskId:" + taskId + ",check_null_sign:" + check_null_sign + ",d="
					+ (System.currentTimeMillis() - begin) + ",sp sign limit => check_signture_bank:"
					+ check_signture_bank + " signGid:" + signGid + " isdomainLimit:" + isdomainLimit
					+ " sign_limit_rule:" + sign_limit_rule + " sign_template_limit:" + sign_template_limit);
			// 是否检测签名库
			if ("1".equals(check_signture_bank)) {
				String signtureBeginTime = map.get("signtureBeginTime");
				String signtureEndTime = map.get("signtureEndTime");
				// 判断当前时间是否在允许可检测时间中
				if (StringUtil.checkTimePeriod(signtureBeginTime, signtureEndTime)) {
					// Inside the check window, the signature is looked up first under spId +
					// signature, then under "0" + signature; when neither exists the result is
					// code 0, which rejects unless a group below replaces it.
					String oldSign = ReplaceSignUtil.hasSign(smsContent);
					Map<String, List<SpSignExtendCacheBO>> spSignExtendSubMap = spSignExtendConfigNewHandler
							.getSpSignExtendSubMap();
					Map<String, List<SpSignExtendCacheBO>> spSignExtendMap = spSignExtendConfigNewHandler
							.getSpSignExtendMap();
					String key = spId + oldSign;
					logger.info(spId + ",key:" + key + ",taskid:" + taskId + ",signGid:" + signGid + ",oldSign:"
							+ oldSign);

					// Code -1 means pass, and any other code rejects.
					SignLimitResult spSignValidResult = new SignLimitResult(-1, null);
					if (spSignExtendMap.containsKey(key)) {
						List<SpSignExtendCacheBO> signValue = spSignExtendMap.get(key);
						spSignValidResult = SingLimitUtil.getInstance().validSignLimit(oldSign, signValue,
								taskId, smsContent, isdomainLimit, sign_limit_rule, sign_template_limit, spId,
								distinguishFullwidth);
					} else {
						String signKey = "0" + oldSign;
						if (spSignExtendMap.containsKey(signKey)) {
							List<SpSignExtendCacheBO> signValue = spSignExtendMap.get(signKey);
							spSignValidResult = SingLimitUtil.getInstance().validSignLimit(oldSign, signValue,
									taskId, smsContent, isdomainLimit, sign_limit_rule, sign_template_limit,
									spId, distinguishFullwidth);
						} else {
							spSignValidResult = new SignLimitResult(0, null);
						}
					}

					// Each listed group id replaces the result when the sub map has an entry for
					// it, stopping at the first result other than -1; blank ids and the text
					// "null" are skipped. A code 0 from the main lookup thus becomes a pass when
					// the only matching group returns -1.
					if (StringUtils.isNotBlank(signGid)) {
						String[] gidArray = signGid.split(",");
						// 按签名组逐个校验，命中结果即停止
						for (String gid : gidArray) {
							if (StringUtils.isNotBlank(gid) && !gid.equals("null")) {
								String gKey = gid + oldSign;
								// 子通道校验
								if (spSignExtendSubMap.containsKey(gKey)) {
									List<SpSignExtendCacheBO> signList = spSignExtendSubMap.get(gKey);
									spSignValidResult = SingLimitUtil.getInstance().validSignLimit(oldSign,
											signList, taskId, smsContent, isdomainLimit, sign_limit_rule,
											sign_template_limit, spId, distinguishFullwidth);
									if (spSignValidResult.getCode() != -1) {
										break;
									}
								} else {
									// 子通道校验的情况不匹配默认取主通道的校验结果
								}
							}
						}
					}
					logger.info(spId + ",taskId:" + taskId + ",after sp sign valid result:" + spSignValidResult);
					int signResultCode = spSignValidResult.getCode();
					// 签名校验校验:1签名未报备 3防止SP签名透传 2域名限制 4模板赠送类型
					if (signResultCode != -1) {
						// Codes 1 to 4 pick a "signlimit:" description; code 0 and unlisted codes
						// keep plain "signlimit", which getReportString maps apart from the
						// "signlimit:" variants.
						String failDesc = "signlimit";
						// 默认特殊签名错误
						resp_str = ResponseCode.CHECK_SP_SIGN_ERROR;
						if (signResultCode == 0) { // 签名库匹配
							failDesc = "signlimit";
						} else if (signResultCode == 1) { // 签名未报备
							failDesc = "signlimit:d";
						} else if (signResultCode == 2) { // 域名限制
							failDesc = "signlimit:p";
						} else if (signResultCode == 3) { // 防止SP签名透传
							failDesc = "signlimit:dp";
						} else if (signResultCode == 4) { // 模板赠送类型
							failDesc = "signlimit:t";
						}
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
								"sendLimit");

						return resp_str;
					}

					// 把签名扩展码追加到扩展号后面
					if (StringUtils.isNotBlank(spSignValidResult.getExtCode())) {
						// A signature extension code is appended after "%;%", so subPort "12" with
						// code "34" gives "12%;%34"; getSubmitString and getReportString drop the
						// part after the separator when building CALLMDN.
						String subPortValue = smsRequest.getSubPort();
						if (StringUtils.isBlank(subPortValue)) {
							subPortValue = "";
						}
						String newSubPort = subPortValue + "%;%" + spSignValidResult.getExtCode();
						logger.info(spId + ",taskId:" + taskId + ",new sub port:" + newSubPort);
						smsRequest.setSubPort(newSubPort);
					}
				} else {
					logger.info(spId + "," + taskId + ",不在开启时间范围,企业配置的时间:" + signtureBeginTime + "-"
							+ signtureEndTime);
				}
			}

			// When the strategy is on, a Redis counter grows by the number count; its 3-hour
			// expiry is set only when the counter reads 1 after the increment.
			boolean sendCountStrategyIsEnable = SendCountStrategyConfigHandler.getInstance()
					.getSendCountStrategyIsEnable(spId);
			if (sendCountStrategyIsEnable) {
				String[] mobileArray = Optional.ofNullable(mobiles).orElse("").split(",");
				String sendCountKey = SendCountStrategyConfigHandler.getInstance().getCacheKey(spId);
				Long val = JedisUtil.incrBy(sendCountKey, mobileArray.length);
				logger.info(sendCountKey + "已发送:" + val);
				if (val == 1) {
					JedisUtil.expire(sendCountKey, 3 * 60 * 60);
				}
			}

			// The signature must exist and still hold text once its first and last characters are
			// removed and it is trimmed, so a bracket pair around a space is rejected as nosign.
			if ("1".equals(check_null_sign)) {
				// 检测空签名库
				String sign = ReplaceSignUtil.hasSign(smsContent);

				if (StringUtils.isBlank(sign)) {
					logger.info(spId + ",空签名拦截获取签名失败,短信内容:" + smsContent);
					createFailRecord(smsRequest, length, mobiles, "nosign", userId, map, null, "sendLimit");
					resp_str = ResponseCode.CHECK_NULL_SIGN_ERROR;
					return resp_str;
				}

				sign = sign.trim();
				sign = sign.substring(1, sign.length() - 1);
				sign = sign.trim();

				if (StringUtil.isNullOrEmpty(sign)) {
					logger.info(spId + ",空签名拦截获取签名失败,短信内容:" + smsContent);
					createFailRecord(smsRequest, length, mobiles, "nosign", userId, map, null, "sendLimit");
					resp_str = ResponseCode.CHECK_NULL_SIGN_ERROR;
					return resp_str;
				}

			}

			// 开启状态,进行签名内容校验
			String signContentValid = map.get("sign_content_valid");
			// The hasSign result must be a bracketed signature holding only Chinese characters,
			// letters and digits; anything else is rejected as signinvalid.
			if ("1".equals(signContentValid)) {
				String sign = ReplaceSignUtil.hasSign(smsContent);
				Matcher matcher = SIGN_CONTENT_VALID_PATTERN.matcher(sign);
				// 不匹配的话(签名内容不合法,只能为中英文数字)
				if (!matcher.matches()) {
					logger.warn(spId + "," + taskId + ",判断签名内容不匹配(中文/数字/字母),签名内容:" + sign);
					createFailRecord(smsRequest, length, mobiles, "signinvalid", userId, map, null,
							"sendLimit");
					resp_str = ResponseCode.SIGN_CONTENT_INVALID;
					return resp_str;
				}
			}

			// For content_type "2", client_send_condition chooses whether the unsubscribe text
			// must appear anywhere or at the very end of smsContent.
			if ("2".equals(content_type)) {
				String sendCondition = map.get("client_send_condition");
				if (Const.UNSUBSCRIBE_TEXT_ENABLE.equals(sendCondition) && !smsContent.contains(UNSUBSCRIBE_TEXT_CONTENT)) {
					resp_str = ResponseCode.CONTENT_NOT_CONTAIN_UNSUBSCRIBE
							.replace("#FALLLIST", mobiles);
					String failDesc = "unsub";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}

				if (Const.UNSUBSCRIBE_TEXT_ENABLE_AND_ENDING.equals(sendCondition) && !smsContent.endsWith(UNSUBSCRIBE_TEXT_CONTENT)) {
					resp_str = ResponseCode.CONTENT_NOT_CONTAIN_UNSUBSCRIBE
							.replace("#FALLLIST", mobiles);
					String failDesc = "unsub";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}

			}
			String urlContentIntercept = map.get("url_content_intercept");
			if (Const.URL_CONTENT_INTERCEPT_ENABLE.equals(urlContentIntercept)) {
				// Only the first URL-like match is logged; content with a link but without the
				// unsubscribe text is rejected and recorded as unsub.
				Matcher matcher = URL_CONTENT_PATTERN.matcher(smsContent);
				boolean findResult = matcher.find();
				if (findResult && !smsContent.contains(UNSUBSCRIBE_TEXT_CONTENT)) {
					String matchResult = matcher.group();
					logger.info(spId + "," + taskId + ",URL内容包含短链但是没有包含退订提示语的拦截:{}",
							matchResult);
					resp_str = ResponseCode.URL_CONTENT_NOT_CONTAIN_UNSUBSCRIBE
							.replace("#FALLLIST", mobiles);
					String failDesc = "unsub";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}

			}

			/*********************** 检测特殊签名相关 END *************************/
			String is_need_signture = map.get("is_need_signture");
			if ("0".equals(is_need_signture) && !"1".equals(inter)) {
				// 检验签名超长
				String oldSign = ReplaceSignUtil.hasSign(smsContent);
				// A positive signLength rejects a signature longer than it, recording the escaped
				// content as signtolong.
				if (signLength > 0 && (signLength < oldSign.length())) {
					String decodeContent = smsContent.replaceAll("\t", "\\\\t").replaceAll("\f", "\\\\f")
							.replaceAll("\b", "\\\\b").replaceAll("\r\n", "\\\\r\\\\n").replaceAll("\n",
									"\\\\n")
							.replaceAll(" ", "\\\\s");
					logger.info(spId + "," + taskId + "内容判断签名长度校验失败:" + oldSign);
					// 更新内容
					smsRequest.setContent(decodeContent);
					resp_str = ResponseCode.SIGN_ERROR_1;
					String failDesc = "signtolong";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}
			}

			// With the global flag on, limitWord checks the content against each channel
			// configured for the SP, and a hit adds that channel's opertorType. Numbers whose
			// ValidHandler.isValidMdn type is in that list are recorded as keyword_channel and
			// removed, and SEND_RULE_RESULT is returned when none are left.
			if (channel_limit_flag == 1) {
				List<Map<String, String>> spChannelConfigLocalCache = SpChannelConfigRefreshUtil
						.getSpChannelConfigLocalCache(spId);
				logger.info(taskId + ",通道敏感词前置校验:" + channel_limit_flag + ",spChannelConfigLocalCache:"
						+ JSON.toJSONString(spChannelConfigLocalCache) + ",spId:" + spId);
				List<Integer> opertorTypes = new ArrayList<>();
				for (Map<String, String> t : spChannelConfigLocalCache) {
					String result = limitWord(smsRequest, t.get("channelid"));
					// 命中通道敏感词
					if ("1".equals(result)) {
						opertorTypes.add(Integer.valueOf(t.get("opertorType")));
					}
				}

				if (CollectionUtil.isNotEmpty(opertorTypes) && StringUtils.isNotBlank(mobiles)) {
					List<String> faillist = new ArrayList<>();
					List<String> succlist = new ArrayList<>();

					for (int i = 0; i < phone_nums.length; i++) {
						int valid = ValidHandler.isValidMdn(phone_nums[i]);
						logger.info(taskId + ",opertorTypes:" + StringUtils.join(opertorTypes, ",")
								+ ",valid:" + valid);
						if (opertorTypes.contains(valid)) {
							faillist.add(phone_nums[i]);
						} else if (opertorTypes.contains(valid)) {
							faillist.add(phone_nums[i]);
						} else if (opertorTypes.contains(valid)) {
							faillist.add(phone_nums[i]);
						} else if (opertorTypes.contains(valid)) {
							faillist.add(phone_nums[i]);
						} else {
							succlist.add(phone_nums[i]);
						}
					}

					if (CollectionUtil.isNotEmpty(faillist)) {
						String failDesc = "keyword_channel";
						createFailRecord(smsRequest, length, StringUtils.join(faillist, ","), failDesc,
								userId, map, null, "sendLimit");
						logger.info(spId + "," + taskId + ",通道内容有敏感词校验失败号码:" + StringUtils.join(faillist, ","));
					}

					if (!CollectionUtil.isNotEmpty(succlist)) {
						return ResponseCode.SEND_RULE_RESULT.replace("#FALLLIST",
								StringUtils.join(faillist, ","));
					}

					smsRequest.setMobiles(StringUtils.join(succlist, ","));
					mobiles = StringUtils.join(succlist, ",");
					phone_nums = mobiles.split(",");
				}
			}

			// Any non-blank back_sign_flag other than "0" turns on the trailing-signature rule
			// described below.
			String back_sign_flag = map.get("back_sign_flag");
			if (back_sign_flag != null && !"".equals(back_sign_flag) && !"0".equals(back_sign_flag)) {
				int signSite = ReplaceSignUtil.signSite(smsContent);
				// back_sign_flag "2" rejects a trailing signature, and "1" moves it to the front,
				// so "hello【AB】" becomes "【AB】hello". Only smsContent changes; smsRequest keeps
				// the original text.
				if (signSite == 2) {// 获取签名在后面
					if ("2".equals(back_sign_flag)) {
						resp_str = ResponseCode.SIGN_SITE;
						String failDesc = "signsite";
						// 写失败记录
						createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null,
								"sendLimit");
						return resp_str;
					} else if ("1".equals(back_sign_flag)) {
						String oldSign = ReplaceSignUtil.hasSign(smsContent);
						smsContent = oldSign + smsContent.replaceFirst(Pattern.quote(oldSign), "");
					}
				}
			}
			String multi_sign_flag = map.get("multi_sign_flag");
			if (multi_sign_flag != null && !"".equals(multi_sign_flag) && "1".equals(multi_sign_flag)) {
				// When multi_sign_flag is "1", content that containsMultiSign reports as having
				// more than one signature is rejected.
				if (ReplaceSignUtil.containsMultiSign(smsContent)) {
					resp_str = ResponseCode.SIGN_MULTI;
					String failDesc = "multisign";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return resp_str;
				}
			}

			// sp_audit_type "1", the default when blank, matches this SP's templates first and
			// then the shared templates under id 0; with no match the content is marked for audit.
			// A signature from noaudit_sign skips this step.
			String spType = "1"; // 默认需要审核
			if (map.get("sp_audit_type") != null && !"".equals(map.get("sp_audit_type"))) {
				spType = map.get("sp_audit_type"); // 0不需要审核 1根据发送内容判断是否需要审核
			}
			boolean isAudit = false; // 默认不用审核
			// isNoAuditSign is computed on the signed content and also switches off the
			// sensitive-word, same-content and loop checks further down.
			boolean isNoAuditSign = hasNoauditSign(smsContent);
			String templateId = "";
			if (!isNoAuditSign && "1".equals(spType)) {
				long start = System.currentTimeMillis();
				// 判断特定的sp是否需要审核。
				AuditTemplate auditTemplate = SmsNoAuditNew.matchTemplate(Long.valueOf(spId), smsContent);
				if (auditTemplate == null) {
					auditTemplate = SmsNoAuditNew.matchTemplate(0L, smsContent);
					if (auditTemplate == null) {
						// 不免审
						isAudit = true;
					} else {
						templateId = auditTemplate.getId();
					}
				} else {
					templateId = auditTemplate.getId();
				}
				long duration = System.currentTimeMillis() - start;
				logger.info(
						taskId + ",spId:" + spId + ",audit:" + isAudit + ",templateId:" + templateId + ",d1:"
								+ duration);
				// With no template id and template_no_match "1", every number of the request is
				// rejected as templet.
				if (templateId == null || "".equals(templateId)) {
					String noTemplateRefuse = map.get("template_no_match");
					if ("1".equals(noTemplateRefuse)) {
						resp_str = ResponseCode.TEMPLATE_NOEXIST;
						String faillist = smsRequest.getMobiles();
						String failDesc = "templet";
						// 写失败记录
						createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null,
								"sendLimit");
						return resp_str;
					}
				}

			}

			// 如果模板不匹配则不免审
			String template_word_policy = "0";
			if (map.get("template_word_policy") != null && !"".equals(map.get("template_word_policy"))) {
				template_word_policy = map.get("template_word_policy");
			}

			boolean auditFlag = true; // 默认需要审核
			boolean templateOk = false; // 模板是否匹配
			// With template_word_policy "1", templateOk records whether a template matched; for
			// sp_audit_type "1" the earlier audit result is reused, otherwise templates are
			// matched here. templateOk later skips the sensitive-word, fixed-format, Arabic and
			// white-word checks and, with allow_temp_strategy "0", the number strategy.
			if (!isNoAuditSign && "1".equals(template_word_policy)) {
				if (!"1".equals(spType)) { // 如果是需要判断发送内容是否需要审核就要重新匹配模板
					if (!"".equals(templateId) && templateId != null) {
						auditFlag = false;
					} else {
						// 判断特定的sp是否需要审核。
						long start = System.currentTimeMillis();
						AuditTemplate auditTemplate = SmsNoAuditNew.matchTemplate(Long.valueOf(spId),
								smsContent);
						if (auditTemplate == null) {
							// 判断非白sp是否需要审核
							auditTemplate = SmsNoAuditNew.matchTemplate(0L, smsContent);
							if (auditTemplate == null) {
								auditFlag = true;
							} else {
								auditFlag = false;
								templateId = auditTemplate.getId();
							}
						} else {
							auditFlag = false;
							templateId = auditTemplate.getId();
						}
						long duration = System.currentTimeMillis() - start;
						logger.info(
								taskId + ",spId:" + spId + ",audit2:" + isAudit + ",templateId:" + templateId
										+ ",d1:" + duration);
					}
				} else {
					auditFlag = isAudit;
				}
				if (auditFlag == false) {
					templateOk = true;
				}
			}

			// isAudit, isAuditWord and auditWord gather audit reasons from the checks below; the
			// last check to set auditWord wins.
			boolean isAuditWord = false; // 默认不命中敏感词
			String auditWord = "";
			long startTimestamp = System.currentTimeMillis();
			// 时间段策略接口
			TimePeriodStrategyBO timePeriodsStrategy = TimePeriodStrategyConfigSync.getInstance()
					.getTimePeriodStrategyConfigSync(spId);
			// A configured time period strategy may answer "reject", which ends the request, or
			// "audit", which marks it for audit with a fixed audit word; other answers pass.
			if (timePeriodsStrategy != null) {
				String result = TimePeriodsStrategyInterceptor.getInstance()
						.validTimePeriodsStrategy(timePeriodsStrategy, spId, mobiles);
				logger.info("spId:" + spId + ",taskId:" + taskId + ",执行时间段策略ID:" + timePeriodsStrategy.getId()
						+ ",result:" + result);
				if (result.equals("reject")) {
					String failDesc = "timePeriodsStrategy";
					createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null, "sendLimit");
					return ResponseCode.TIME_PERIODS_STRATEGY_REJECT;
				} else if (result.equals("audit")) {
					isAudit = true;
					isAuditWord = true;
					auditWord = "时间段限制";
				}
			}
			long ds1 = System.currentTimeMillis() - startTimestamp;

			// 判断是否包含黑关键词
			// 系统敏感词校验的开关 0不校验 1校验
			String system_limit_flag = map.get("system_limit_flag") == null ? "0"
					: map.get("system_limit_flag");
			// 如果签名不免审和匹配到模板的信息就不走敏感词的校验流程
			if (!isNoAuditSign && !templateOk) {
				// 兼容老版本
				String type = "1";
				if ("1".equals(content_type)) {
					type = "2";
				}
				String is_audit_word = map.get("is_audit_word");
				String sensitive_word_type = map.get("sensitive_word_type");
				// validContent returns null to pass, a value starting with "2:" to send for audit
				// with the text after the colon as audit word, and anything else as the rejecting
				// response. For a rejection the keyword is the fourth "="-separated field of that
				// response without its last character.
				resp_str = ValidHandler.validContent(smsContent, is_audit_word, type, spId,
						sensitive_word_type);
				if (resp_str != null) {
					// 如果不是需要审核的内容，直接拦截
					if (!resp_str.startsWith("2:")) {
						String faillist = smsRequest.getMobiles();
						if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
							String keyword = resp_str.split("=")[3];
							// 写失败记录
							String failDesc = "keyword:" + keyword.substring(0, keyword.length() - 1);
							createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null,
									"sendLimit");
						}
						return resp_str;
					} else {
						isAuditWord = true;
						String[] respParts = resp_str.split(":");
						resp_str = null;
						if (respParts != null && respParts.length > 1) {
							auditWord = respParts[1];
						}
					}
				}

				// An empty result from validFixedFormatContent rejects with FIXED_FORMAT_RESULT; a
				// non-empty one passes.
				String fixedFormatResult = FixedFormatSendUtil.getInstance()
						.validFixedFormatContent(smsContent, spId, smsRequest.getMobiles());
				if (StringUtils.isEmpty(fixedFormatResult)) {
					logger.debug("手机号:" + smsRequest.getMobiles() + ",fixedFormatResult:" + fixedFormatResult);
					String failDesc = "fixedFormat";
					createFailRecord(smsRequest, length, smsRequest.getMobiles(), failDesc, userId, map, null,
							"sendLimit");
					return ResponseCode.FIXED_FORMAT_RESULT.replace("#FALLLIST",
							smsRequest.getMobiles());
				}
			}

			long ds2 = System.currentTimeMillis() - startTimestamp;
			// 内容包含阿拉伯文
			int arabSendState = StringUtil.isEmpty(map.get("arab_send")) ? 0
					: Integer.parseInt(map.get("arab_send"));
			logger.debug("阿拉伯文审核是否在模板中:" + templateOk + ",企业配置阿拉伯文是否审核(0关闭1开启):" + arabSendState);
			// When no template matched and the content holds Arabic code points, arab_send 1 sends
			// for audit and 2 rejects, while 0 or any other value ignores it. A non-numeric
			// arab_send throws into SYSTEM_ERROR.
			if (!templateOk) {
				if (isProbablyArabic(smsContent)) {
					if (arabSendState == 1) {
						logger.debug("包含阿拉伯文需要审核");
						isAuditWord = true;
						isAudit = true;
						auditWord = "阿拉伯文";
					} else if (arabSendState == 2) {
						logger.info("包含阿拉伯文需要直接拦截");
						String failDesc = "arab";
						createFailRecord(smsRequest, length, smsRequest.getMobiles(), failDesc, userId, map,
								null, "sendLimit");
						return ResponseCode.ARABIC_RESULT.replace("#FALLLIST",
								smsRequest.getMobiles());
					}
				}
			}

			// 非法内容校验
			long ds3 = System.currentTimeMillis() - startTimestamp;
			// The rule regex is compiled on each request. allow "0" applies it to every SP;
			// otherwise it applies only to SP ids in the comma list, compared exactly.
			Map<String, String> sendRuleMap = sendRuleConfigSyncHandler.getSendRuleMap();
			if (sendRuleMap.size() > 0) {
				String rule = sendRuleMap.get("rule");
				if (StringUtils.isNotBlank(rule)) {
					String effectSpId = sendRuleMap.get("allow");

					if (StringUtils.isNotBlank(effectSpId)) {
						if ("0".equals(effectSpId)) { // 指全局所有
							Pattern pattern = Pattern.compile(rule);
							Matcher matcher = pattern.matcher(smsContent);
							boolean found = matcher.find();
							if (found) {
								logger.info(spId + "," + taskId + ",发送内容包含非法内容需要直接拦截:" + rule + ",发送内容:"
										+ smsContent + ",手机号:" + smsRequest.getMobiles());
								String failDesc = "send_rule";

								createFailRecord(smsRequest, length, smsRequest.getMobiles(), failDesc, userId,
										map, null, "sendLimit");
								return ResponseCode.SEND_RULE_RESULT.replace(
										"#FALLLIST", smsRequest.getMobiles());
							}
						} else {
							// 仅对配置的spid生效
							String[] spIds = effectSpId.split(",");
							for (String effectSp : spIds) {
								if (effectSp.equals(spId)) {
									Pattern pattern = Pattern.compile(rule);
									Matcher matcher = pattern.matcher(smsContent);
									boolean found = matcher.find();
									if (found) {
										logger.info(spId + "," + taskId
												+ ",发送内容包含非法内容需要直接拦截:" + rule + ",发送内容:" + smsContent
												+ ",手机号:" + smsRequest.getMobiles());
										String failDesc = "send_rule";

										createFailRecord(smsRequest, length, smsRequest.getMobiles(),
												failDesc, userId, map, null, "sendLimit");
										return ResponseCode.SEND_RULE_RESULT
												.replace("#FALLLIST", smsRequest.getMobiles());
									}
								}
							}
						}
					}
				}

			}

			// 靓号和安全号码开关 0关闭 1开启
			String disableWithNumberConfig = map.getOrDefault("disable_with_number", "0");
			String disableNumberRule = map.getOrDefault("disable_number_rule", "");
			// 是否允许赋有营销语模板通过 0不允许 1允许
			String allowTempStrategy = map.getOrDefault("allow_temp_strategy", "0");
			String phoneSafeStrategy = map.get("phone_safe_strategy");

			// 进行一次灵活判断
			// 如果不允许模板命中通过 并且模板命中了就不用走号码策略
			boolean needEnableDrainageStrategy = true;
			// A matched template skips the number strategy unless allow_temp_strategy is "1".
			if ("0".equals(allowTempStrategy) && templateOk) {
				needEnableDrainageStrategy = false;
			}
			if (needEnableDrainageStrategy) { // 通用引流新策略
				// The number strategy runs only when disable_with_number is "1", a rule list is
				// set and SpSignWithNumberValidHandler allows the current time. A non-empty result
				// is both the failing list in the response and the suffix of the fail description.
				if ("1".equals(disableWithNumberConfig) && StringUtils.isNotBlank(disableNumberRule)
				// 再判断当前是否允许执行策略时间
						&& SpSignWithNumberValidHandler.getInstance().isAllowStrategyTime(map)) {
					List<String> allowRules = Arrays.asList(disableNumberRule.split(","));
					String result = SpSignWithNumberValidHandler.getInstance().valid(mobiles, smsContent,
							allowRules, phoneSafeStrategy, distinguishFullwidth);
					if (StringUtils.isNotEmpty(result)) {
						String failDesc = "phone:" + result;
						createFailRecord(smsRequest, length, smsRequest.getMobiles(), failDesc, userId, map,
								null, "sendLimit");
						return ResponseCode.DISABLE_WITH_NUMBER_RESULT.replace("#FALLLIST", result);
					}
				}
			}

			// 超速策略
			long ds4 = System.currentTimeMillis() - startTimestamp;
			String speedControl = map.get("speedControl");
			// speedControl "1" runs the over-speed strategy: "audit" marks the request for audit,
			// "intercept" records only its fail list and rejects with OVER_SPEED, and a null
			// result passes.
			if ("1".equals(speedControl)) {
				OverSpeedResult overSpeedStrategyResult = OverSpeedStrategyHandler.getInstance()
						.executeOverSpeedStrategy(smsRequest, map);
				logger.info("overSpeedStrategyResult:" + overSpeedStrategyResult);
				if (overSpeedStrategyResult != null) {
					if ("audit".equals(overSpeedStrategyResult.getResult())) {
						isAudit = true;
						isAuditWord = true;
						auditWord = "接口提交超速";
						logger.info("超速需要审核:" + overSpeedStrategyResult.getFailList());
					} else if ("intercept".equals(overSpeedStrategyResult.getResult())) {
						String res = ResponseCode.OVER_SPEED.replace("#FALLLIST",
								overSpeedStrategyResult.getFailList());
						logger.info(
								spId + "," + taskId + ",超速拦截:" + overSpeedStrategyResult.getFailList());

						// 写失败记录
						createFailRecord(smsRequest, length, overSpeedStrategyResult.getFailList(),
								overSpeedStrategyResult.getResult(), userId, map, null, "sendLimit");

						return res;
					}
				}

			}

			long ds5 = System.currentTimeMillis() - startTimestamp;

			// 后台参数.
			String beauty_phone_flag = map.get("beauty_phone_flag") == null ? "0"
					: map.get("beauty_phone_flag");
			// is_audit_black is forced to "1" for no-audit signatures and, when vcode_black_flag
			// is "0", for content that ValidHandler.isCodeContent accepts.
			String is_audit_black = map.get("is_audit_black");

			// 实现黑免.
			if (isNoAuditSign) {
				is_audit_black = "1";
			}
			String vcode_black_flag = map.get("vcode_black_flag");
			if ("0".equals(vcode_black_flag)) {
				boolean isCodeContent = ValidHandler.isCodeContent(smsContent);
				if (isCodeContent) {
					is_audit_black = "1";
				}
			}

			long ds6 = System.currentTimeMillis() - startTimestamp;
			String is_batch_black = map.get("is_batch_black");
			String grade = map.get("grade");

			// 用于校验区域，不送审方法
			String send_province = map.get("send_province");
			String unsend_province = map.get("unsend_province");

			ValidMdnResult result = null;
			try {
				// getWhiteOrCommonMdn splits the numbers into white, normal and several failure
				// lists; if it throws, every number is recorded as black and BLACK_USER is
				// returned.
				if (phone_nums.length > 0) {
					result = ValidHandler.getWhiteOrCommonMdn(phone_nums, id, network, length,
							is_audit_black, grade, send_province, unsend_province, smsContent, map,
							beauty_phone_flag, content_type, system_limit_flag, isBlack, is_batch_black,
							taskId);
				}
			} catch (Exception e) {
				logger.error(spId + "_" + taskId + "_" + e.getMessage(), e);
				String failDesc = "black";
				createFailRecord(smsRequest, length, mobiles, failDesc, userId, map, null);
				return ResponseCode.BLACK_USER;
			}

			long ds7 = System.currentTimeMillis() - startTimestamp;
			logger.info("spId:" + spId + ",taskid:" + taskId + "执行时间 ds1:" + ds1 + ",ds2:" + ds2 + ",ds3:"
					+ ds3 + ",ds4:" + ds4 + ",ds5:" + ds5 + ",ds6:" + ds6 + ",ds7:" + ds7);

			StringBuffer sb = new StringBuffer();

			int unicomMdn = result.getUnicomMdn();
			int mobileMdn = result.getMobileMdn();
			int telecomMdn = result.getTelecomMdn();
			int internationalMdn = result.getInternationalMdn();
			String mdns = result.getMdns();
			// otherMdn, the sum of the mobile and telecom counts, goes to createMessageAndTask
			// next to the unicom count.
			int otherMdn = mobileMdn + telecomMdn;
			String object = result.getObject();
			result.setFaillist(result.getFaillist() + sb.toString());

			/*********************** 白名单群发 START */
			// 白名单群发 检测白名单库
			int whiteUnicomMdn = result.getWhiteUnicomMdn();
			int whiteMobileMdn = result.getWhiteMobileMdn();
			int whiteTelecomMdn = result.getWhiteTelecomMdn();
			int whiteInternationalMdn = result.getWhiteInternationalMdn();
			String whiteMdns = result.getWhiteMdns();
			int whiteOtherMdn = whiteMobileMdn + whiteTelecomMdn;
			Set<String> whiteSet = result.getWhiteSet();
			logger.info(taskId + ",移动号码:" + mobileMdn + ",联通号码:" + unicomMdn + ",电信号码:" + telecomMdn
					+ ",国际号码:" + internationalMdn + ",白名单号码:" + whiteOtherMdn + ",黑名单号码:"
					+ result.getFaillist());

			String whiteResultStr = "";
			/*********************** 白名单群发 END */
			if (whiteSet != null && whiteSet.size() > 0) {
				logger.info(
						taskId + ",spId:" + spId + ",whiteSet:" + mobiles + ",isWhite:" + true);
				// White numbers are sent first as their own task with isWhite true and no audit
				// flags; its response replaces the one built below only when no normal number
				// remains, and otherwise the normal task's response is returned.
				whiteResultStr = createMessageAndTask(smsContent, whiteSet, length, whiteUnicomMdn,
						whiteOtherMdn, whiteMobileMdn, whiteTelecomMdn, object, result.getFaillist(),
						whiteMdns, smsRequest, map, result, false, true, false, "", whiteInternationalMdn,
						"", false, bookSendFlag, false, is_audit_black);
				logger.info(taskId + ",send white mdn response:" + whiteResultStr);
			}

			Set<String> set = result.getSet(); // 普通号码
			// With no normal numbers left, each failure list from result is recorded and appended
			// to desc as "&limit=", "&region=" and so on, e.g. "...&limit=a,b". MDN_ERROR becomes
			// BLACK_USER when result reports a third-party black hit.
			if (set.size() == 0) {
				Long startTime = System.currentTimeMillis();
				String faillist = result.getFaillist();
				String desc = ResponseCode.MDN_ERROR.replaceAll("#FAILLIST", faillist);
				boolean blackFlag = result.isThirdPartyBlack();
				if (blackFlag) {
					desc = ResponseCode.BLACK_USER.replaceAll("#FAILLIST", faillist);
				}

				if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
					String failDesc = "black";
					String deduct_black = map.get("deduct_black");
					if (StringUtils.isNotBlank(deduct_black) && "1".equals(deduct_black)) {
						deductSms(smsRequest, faillist, length, userId, result.getMdn_black_grade(), map);
					} else {
						createFailRecord(smsRequest, length, faillist, failDesc, userId, map, result);
					}
				}

				String limitlist = result.getLimitlist();
				if (limitlist != null && !"".equals(limitlist) && !",".equals(limitlist)) {
					String failDesc = "limit";
					String deduct_limit = map.get("deduct_limit");
					if (StringUtils.isNotBlank(deduct_limit) && "1".equals(deduct_limit)) {
						deductSmsLimit(smsRequest, limitlist, length, userId, map);
					} else {
						createFailRecord(smsRequest, length, limitlist, failDesc, userId, map, null);
					}
					desc += "&limit=" + limitlist;
				}

				String regionlist = result.getRegionlist();
				if (regionlist != null && !"".equals(regionlist) && !",".equals(regionlist)) {
					String failDesc = "region";
					createFailRecord(smsRequest, length, regionlist, failDesc, userId, map, null,
							"sendLimit");
					desc += "&region=" + regionlist;
				}

				String beautifulPhoneList = result.getBeautifulPhoneMdns();
				if (beautifulPhoneList != null && !"".equals(beautifulPhoneList)
						&& !",".equals(beautifulPhoneList)) {
					String[] beautifulArray = beautifulPhoneList.split(",");
					for (String beautifulItem : beautifulArray) {
						String[] beautifulItemArray = beautifulItem.split("_");
						// Each entry has the form number_tag, and the tag after the first
						// underscore goes into the fail description.
						String failDesc = "beautiful:" + beautifulItemArray[1]; // 靓号带价格标识
						createFailRecord(smsRequest, length, beautifulItemArray[0], failDesc, userId, map,
								null, "sendLimit");
					}
					desc += "&beautiful=" + beautifulPhoneList;
				}

				String systemLimitList = result.getSystemLimitMdns();
				if (systemLimitList != null && !"".equals(systemLimitList) && !",".equals(systemLimitList)) {
					logger.info("频次限制发送:{}", systemLimitList);
					String failDesc = "glimit";
					createFailRecord(smsRequest, length, systemLimitList, failDesc, userId, map, null);
					desc += "&glimit=" + systemLimitList;
				}

				String daySendNumberMdns = result.getDaySendNumberMdns();
				if (daySendNumberMdns != null && !"".equals(daySendNumberMdns)
						&& !",".equals(daySendNumberMdns)) {
					logger.info("每日发送限制:{}", daySendNumberMdns);
					String failDesc = "numLimit";
					createFailRecord(smsRequest, length, daySendNumberMdns, failDesc, userId, map, null);
					desc += "&day_number_limit=" + daySendNumberMdns;
				}

				String monthSendNumberMdns = result.getMonthSendNumberMdns();
				if (monthSendNumberMdns != null && !"".equals(monthSendNumberMdns)
						&& !",".equals(monthSendNumberMdns)) {
					logger.info("每月发送限制:{}", monthSendNumberMdns);
					String failDesc = "monLimit";
					createFailRecord(smsRequest, length, monthSendNumberMdns, failDesc, userId, map, null);
					desc += "&month_number_limit=" + monthSendNumberMdns;
				}

				String invalidPhoneMdns = result.getInvalidPhoneMdns();
				if (invalidPhoneMdns != null && !"".equals(invalidPhoneMdns) && !",".equals(invalidPhoneMdns)) {
					logger.info("非法号码:{}", invalidPhoneMdns);
					String failDesc = "invalid_phone";
					createFailRecord(smsRequest, length, invalidPhoneMdns, failDesc, userId, map, null);
					desc += "&invalid_phone=" + invalidPhoneMdns;
				}

				logger.debug(taskId + ",spId:" + spId + ",is_audit_black:" + is_audit_black + ",fail:"
						+ faillist + ",limit:" + limitlist + ",region:" + regionlist + "d="
						+ (System.currentTimeMillis() - startTime));
				if (whiteSet != null && whiteSet.size() > 0) {
					desc = whiteResultStr;
				}
				return desc;
			}

			// 相同内容校验
			boolean isSameMsgAudit = false;
			// The same-content check runs only with Mongo enabled and when nothing has marked the
			// request for audit. Value "1" sends for audit and "2" rejects as samesms, unless this
			// SP's own templates match, which sets templateId instead.
			if (!isNoAuditSign && "1".equals(userMongoFlag) && !isAuditWord && !isAudit) {
				if (templateId != null && !"".equals(templateId)) {
					isSameMsgAudit = false;
				} else {
					String value = ValidSameMdnContent.validSameContentFromMongo(smsContent, map);
					if ("1".equals(value)) {
						// 判断特定的sp是否需要审核。
						AuditTemplate auditTemplate = SmsNoAuditNew.matchTemplate(Long.valueOf(spId),
								smsContent);
						if (auditTemplate == null) {
							isSameMsgAudit = true;
						} else {
							isSameMsgAudit = false;
							templateId = auditTemplate.getId();
						}
					} else if ("2".equals(value)) {
						AuditTemplate auditTemplate = SmsNoAuditNew.matchTemplate(Long.valueOf(spId),
								smsContent);
						if (auditTemplate == null) {
							// 如果不是模板内容，则返回
							String faillist = smsRequest.getMobiles();
							String failDesc = "samesms";
							createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null);
							return ResponseCode.MDN_CONTENT_REPEAT;
						} else {
							isSameMsgAudit = false;
							templateId = auditTemplate.getId();
						}
					}
				}
			}
			// 循环短信判断
			boolean isLoopMsgAudit = false;
			if (!isNoAuditSign) {
				// When validLoopSms answers "1", loopsms_strategy "1" sends for audit and "2"
				// rejects as loopsms; other strategies pass.
				String isloopsms = ValidSameMdnContent.validLoopSms(smsContent, mdns, map);
				if ("1".equals(isloopsms)) {
					String loopsms_strategy = map.get("loopsms_strategy");
					if ("1".equals(loopsms_strategy)) {
						isLoopMsgAudit = true;
					} else if ("2".equals(loopsms_strategy)) {
						String faillist = smsRequest.getMobiles();
						if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
							String failDesc = "loopsms";
							createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null);
							return ResponseCode.LOOPSMS;
						}
					}
				}
			}
			// 相同内容号码计数
			if (!isNoAuditSign && "1".equals(userMongoFlag)) {
				// Same-content counts are added for the normal set whenever this block runs.
				// Because && binds tighter than ||, the day count also runs when samemdn_threeday
				// is set, or when both limit_days and samemdn_nday are set, unless max_cache_time
				// already covers those days; with the default max_cache_time of 1 it runs.
				String samemdn_threeday = map.get("samemdn_threeday");
				String limit_days = map.get("limit_days");
				String samemdn_nday = map.get("samemdn_nday");
				ValidSameMdnContent.addSameContentMdnNum(set, smsContent, map);
				if ((samemdn_threeday != null && !"".equals(samemdn_threeday))
						|| (limit_days != null && !"".equals(limit_days)) && samemdn_nday != null
								&& !"".equals(samemdn_nday)) {
					if ((samemdn_threeday != null && !"".equals(samemdn_threeday)
							&& max_cache_time >= 3)
							|| (limit_days != null && !"".equals(limit_days)
									&& max_cache_time >= 2
									&& Integer.valueOf(limit_days) <= max_cache_time)) {
						// 在缓存天数范围内，不追加
					} else {
						ValidSameMdnDays.addSameMdnDaysNum(set, map, Const.THREE_DAYS);
					}
				}
			}

			// 判断spid下白词库
			JSONObject spWhiteWords = SpWhiteWordCacheSyncHandler.getInstance().getSpWhiteWords(spId);
			// When the SP has white words and no template matched, content that
			// SpWhiteWordValidator does not accept is rejected.
			if (!templateOk && spWhiteWords != null && !spWhiteWords.isEmpty()) {
				boolean isMatch = SpWhiteWordValidator.getInstance().doValid(spWhiteWords, smsContent,
						spId);
				if (!isMatch) {
					String faillist = smsRequest.getMobiles();
					String failDesc = "whiteWord";
					createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null);
					return ResponseCode.WHITE_WORD.replace("#FALLLIST",
							faillist);
				}
			}

			// 物流反诈
			SmsLogisticsPreventFraudBO logisticsPreventFraudConfig = SmsLogisticsPreventFraudConfigHandler
					.getInstance().getLogisticsPreventFraudConfig(spId);
			if (logisticsPreventFraudConfig != null) {
				// A dispose result of 1 rejects, and the fail description carries the config id.
				int logisticsPreventFraudResult = SmsLogisticsDisposeHandler.getInstance()
						.dispose(logisticsPreventFraudConfig, smsContent, taskId, mobiles);
				if (logisticsPreventFraudResult == 1) {
					String faillist = smsRequest.getMobiles();
					String failDesc = "logistics:" + logisticsPreventFraudConfig.getId();
					createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null);
					return ResponseCode.LOGISTICS_PREVENT_FRAUD.replace("#FALLLIST",
							faillist);
				}
			}

			// 入库
			resp_str = createMessageAndTask(smsContent, set, length, unicomMdn, otherMdn, mobileMdn,
					telecomMdn, object, result.getFaillist(), mdns, smsRequest, map, result, isAudit, false,
					isAuditWord, auditWord, internationalMdn, templateId, isSameMsgAudit, bookSendFlag,
					isLoopMsgAudit, is_audit_black);

			// 对失败的要进行日志写入
			if (StringUtils.isNotBlank(result.getFaillist())) {
				// After the task is created, each failure list is recorded and appended to the
				// response as in the no-normal-number path; here the limit list is recorded with
				// limit type "gsendLimit".
				String faillist = result.getFaillist();
				if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
					String failDesc = "black";
					String deduct_black = map.get("deduct_black");
					if (StringUtils.isNotBlank(deduct_black) && "1".equals(deduct_black)) {
						deductSms(smsRequest, faillist, length, userId, result.getMdn_black_grade(), map);
					} else {
						createFailRecord(smsRequest, length, faillist, failDesc, userId, map, result);
					}
				}
			}

			if (StringUtils.isNotBlank(result.getLimitlist())) {
				String faillist = result.getLimitlist();
				if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
					String failDesc = "limit";
					String deduct_limit = map.get("deduct_limit");
					if (StringUtils.isNotBlank(deduct_limit) && "1".equals(deduct_limit)) {
						deductSmsLimit(smsRequest, faillist, length, userId, map);
					} else {
						createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null,
								"gsendLimit");
					}
					resp_str += "&limit=" + faillist;
				}
			}

			if (StringUtils.isNotBlank(result.getRegionlist())) {
				String faillist = result.getRegionlist();
				if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
					String failDesc = "region";
					createFailRecord(smsRequest, length, faillist, failDesc, userId, map, null);
					resp_str += "&region=" + faillist;
				}
			}

			String beautifulPhoneList = result.getBeautifulPhoneMdns();
			if (beautifulPhoneList != null && !"".equals(beautifulPhoneList) && !",".equals(beautifulPhoneList)) {
				String[] beautifulArray = beautifulPhoneList.split(",");
				for (String beautifulItem : beautifulArray) {
					String[] beautifulItemArray = beautifulItem.split("_");
					String failDesc = "beautiful:" + beautifulItemArray[1]; // 靓号带价格标识
					createFailRecord(smsRequest, length, beautifulItemArray[0], failDesc, userId, map, null);
				}
				resp_str += "&beautiful=" + beautifulPhoneList;
			}

			String systemLimitList = result.getSystemLimitMdns();
			if (systemLimitList != null && !"".equals(systemLimitList) && !",".equals(systemLimitList)) {
				logger.info("频次限制发送:{}", systemLimitList);
				String failDesc = "glimit";
				createFailRecord(smsRequest, length, systemLimitList, failDesc, userId, map, null);
				resp_str += "&glimit=" + systemLimitList;
			}

			String daySendNumberMdns = result.getDaySendNumberMdns();
			if (daySendNumberMdns != null && !"".equals(daySendNumberMdns) && !",".equals(daySendNumberMdns)) {
				logger.info("每日发送限制:{}", daySendNumberMdns);
				String failDesc = "numLimit";
				createFailRecord(smsRequest, length, daySendNumberMdns, failDesc, userId, map, null);
				resp_str += "&day_number_limit=" + daySendNumberMdns;
			}

			String monthSendNumberMdns = result.getMonthSendNumberMdns();
			if (monthSendNumberMdns != null && !"".equals(monthSendNumberMdns) && !",".equals(monthSendNumberMdns)) {
				logger.info("每月发送限制:{}", monthSendNumberMdns);
				String failDesc = "monLimit";
				createFailRecord(smsRequest, length, monthSendNumberMdns, failDesc, userId, map, null);
				resp_str += "&month_number_limit=" + monthSendNumberMdns;
			}

			String invalidPhoneMdns = result.getInvalidPhoneMdns();
			if (invalidPhoneMdns != null && !"".equals(invalidPhoneMdns) && !",".equals(invalidPhoneMdns)) {
				logger.info("非法号码:{}", invalidPhoneMdns);
				String failDesc = "invalid";
				createFailRecord(smsRequest, length, invalidPhoneMdns, failDesc, userId, map, null);
				resp_str += "&invalid_phone=" + invalidPhoneMdns;
			}

			return resp_str;

		} catch (Exception e) {
			// Anything not handled above is logged with SP and task id and answered with
			// SYSTEM_ERROR, possibly after some fail records or stats were already written.
			logger.error(spId + "_" + taskId + "_" + e.getMessage(), e);
			return ResponseCode.SYSTEM_ERROR;
		}
	}

	/**
	 * Treats the content as a template code optionally followed by "#"-separated values: "T1#a#b"
	 * gives code "T1" with v1=a and v2=b. Blank values are skipped but keep their position, so
	 * "T1##b" sets only v2. A blank or unknown code returns "", which the caller reads as keep the
	 * content, and placeholders are filled only for templates of type 1.
	 */
	private static String getContetByTemId(String smsContent, String taskId, String[] phone_nums) {
		String tid = "";
		Map<String, Object> param = new HashMap<>();
		if (smsContent.contains("#")) {
			String[] split = smsContent.split("#");
			tid = split[0];
			for (int i = 1; i < split.length; i++) {
				if (StringUtils.isNotBlank(split[i])) {
					param.put("v" + i, split[i]);
				}
			}
		} else {
			tid = smsContent;
		}

		if (StringUtils.isBlank(tid)) {
			return "";
		}

		Map<String, JSONObject> sendTemplateCacheMap = AntsTemplateSyncHandler.getInstance()
				.getSendTemplateCacheMap();
		JSONObject templateInfo = sendTemplateCacheMap.get(tid);
		if (templateInfo == null || templateInfo.isEmpty()) {
			logger.error("[{}] templateCode not allowed,templateCode:{},phone_nums:{}", taskId, tid,
					phone_nums);
			return "";
		}
		Integer type = templateInfo.getInteger("type");
		String templateContent = templateInfo.getString("content");
		if (type == 1 && param.size() > 0) {
			templateContent = ReplaceUtils.ReplaceStr(templateContent, param);
		}

		return templateContent;
	}

	/**
	 * 判断内容中是否包含免审词
	 *
	 * @param smsContent
	 * @return
	 */
	private static boolean hasNoauditSign(String smsContent) {
		// A blank config exempts no content; otherwise the first non-empty entry found anywhere in
		// the content returns true.
		if (noaudit_sign != null && !"".equals(noaudit_sign)) {
			String[] noauditSigns = noaudit_sign.split(",");
			for (int i = 0; i < noauditSigns.length; i++) {
				String sign = noauditSigns[i];
				if (sign != null && !"".equals(sign)) {
					if (smsContent.contains(sign)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Implemented by subclasses to store the accepted numbers and create the task. sendMessage
	 * calls it for the white set with isWhite true and for the normal set, and the returned string
	 * becomes the response, with failure suffixes added for the normal set. Exceptions it throws
	 * reach sendMessage's outer catch.
	 */
	public abstract String createMessageAndTask(String messageContent, Set set, int length,
			Integer unicomMdn, Integer otherMdn, Integer mobileMdn, Integer telecomMdn, String object,
			String faillist, String mdns, SmsRequest smsRequest, Map<String, String> map, ValidMdnResult vr,
			boolean isAudit, boolean isWhite, boolean isAuditWord, String auditWord,
			Integer internationalMdn, String templateId, boolean isSameMsgAudit, int bookSendFlag,
			boolean isLoopMsgAudit, String isAuditBlack) throws Exception;

	/**
	 * Packs the arguments into a BatchBlackBO through its setters; the set, request and result are
	 * stored as given.
	 */
	public BatchBlackBO createMessageAndTaskBean(String MessageContent, Set set, int length, String mdns,
			SmsRequest smsRequest, ValidMdnResult result, boolean isAudit, boolean isAuditWord,
			String auditWord, String templateId, boolean isSameMsgAudit, int bookSendFlag,
			boolean isLoopMsgAudit) {
		BatchBlackBO batchBlackBO = new BatchBlackBO();
		batchBlackBO.setMessageContent(MessageContent);
		batchBlackBO.setSet(set);
		batchBlackBO.setLength(length);
		batchBlackBO.setMdns(mdns);
		batchBlackBO.setSmsRequest(smsRequest);
		batchBlackBO.setResult(result);
		batchBlackBO.setAudit(isAudit);
		batchBlackBO.setIsAuditWord(isAuditWord);
		batchBlackBO.setAuditWord(auditWord);
		batchBlackBO.setTemplateId(templateId);
		batchBlackBO.setSameMsgAudit(isSameMsgAudit);
		batchBlackBO.setBookSendFlag(bookSendFlag);
		batchBlackBO.setLoopMsgAudit(isLoopMsgAudit);
		return batchBlackBO;
	}

	/**
	 * Queues the task map through putQNew and returns SUCCESS with #SMSID replaced by the task id,
	 * whatever the queue reports.
	 */
	public static String send(Long task_id, Map<String, String> taskmap) {

		// 插入消息进对列等待发送
		putQNew(taskmap);
		return ResponseCode.SUCCESS.replaceAll("#SMSID", task_id + "");
	}

	/**
	 * 获取短信长度
	 *
	 * @param inter
	 * @param smsContent
	 * @param smsRequest
	 * @return
	 */
	public static int getLen(String inter, String smsContent, SmsRequest smsRequest) {
		// Counts segments. Domestic content fits one segment up to 70 characters, then 67 each, so
		// 71 characters give 70 / 67 + 1 = 2. International content that passes the GSM-7 check
		// uses 160 and 153 on its GSM-7 length and sets msgFmt "0"; other international content
		// uses 70 and 67. Special countries add specialLength first, so 158 GSM-7 characters plus
		// 3 give 161, which is 2 segments.
		int length = 0;
		if ("1".equals(inter)) {
			boolean isValid = Gsm7BitCharsetValidUtil.getInstance().validString(smsContent);
			if (isValid) {
				int gsm7BitLength = Gsm7BitCharsetValidUtil.getInstance().getGsm7BitLength(smsContent);

				if (StringUtils.isNotBlank(smsRequest.getSpecialCountry())) {
					gsm7BitLength += smsRequest.getSpecialLength();
				}
				if (gsm7BitLength <= 160) {
					length = 1;
				} else {
					length = ((gsm7BitLength - 1) / 153 + 1);
				}
				smsRequest.setMsgFmt("0");
			} else {
				int gsm7BitLength = smsContent.length();
				if (StringUtils.isNotBlank(smsRequest.getSpecialCountry())) {
					gsm7BitLength += smsRequest.getSpecialLength();
				}
				if (gsm7BitLength <= 70) {
					length = 1;
				} else {
					length = ((gsm7BitLength - 1) / 67 + 1);
				}
			}
			logger.info("inter send content:" + smsContent + ",length:" + length + ",valid:" + isValid);
		} else {
			if (smsContent.length() <= 70)
				length = 1;
			else
				length = ((smsContent.length() - 1) / 67 + 1);
		}
		return length;
	}

	/**
	 * Records without a limit type, so the report line carries no LIMIT_TYPE field.
	 */
	public static void createFailRecord(SmsRequest sendRequest, int len, String faillist, String failDesc,
			String uid, Map map, ValidMdnResult result) {
		createFailRecord(sendRequest, len, faillist, failDesc, uid, map, result, null);
	}

	/**
	 * 批量写失败记录
	 */
	public static void createFailRecord(SmsRequest sendRequest, int len, String faillist, String failDesc,
			String uid, Map map,
			ValidMdnResult result, String limitType) {
		// 写失败记录
		if (faillist != null && !"".equals(faillist) && !",".equals(faillist)) {
			// A blank or "," list writes nothing. Each number is priced by its
			// ValidHandler.isValid type: 1 from lt_price, 2 from dx_price, 3 from yd_price, 4 from
			// the request's price map keyed by the number itself; other types get an empty price.
			String[] blackmdns = faillist.split(",");

			String lt_price = (String) map.get("lt_price");
			String yd_price = (String) map.get("yd_price");
			String dx_price = (String) map.get("dx_price");
			String price = "";
			if (blackmdns != null && blackmdns.length > 0) {
				String inter_price_group = (String) map.get("inter_price_group");
				for (int i = 0; i < blackmdns.length; i++) {
					String mdn = blackmdns[i];
					price = "";
					int mdnType = ValidHandler.isValid(mdn);
					if (mdnType == 1) {
						if (lt_price != null)
							price = lt_price + "";
					} else if (mdnType == 2) {
						if (dx_price != null)
							price = dx_price + "";
					} else if (mdnType == 3) {
						if (yd_price != null)
							price = yd_price + "";
					} else if (mdnType == 4) {
						Map<String, String> price_map = sendRequest.getPrice_map();
						if (price_map != null && price_map.containsKey(mdn)) {
							price = price_map.get(mdn);
						}
					}

					putFailSubmitAndReport(sendRequest, len, mdn, failDesc, uid, price, result,
							inter_price_group, limitType);
				}
			}

		}
	}

	/**
	 * 记录写入到队列
	 *
	 * @param sendRequest
	 * @param len
	 * @param mdn
	 * @param failDesc
	 * @param uid
	 */
	public static void putFailSubmitAndReport(SmsRequest sendRequest, int len, String mdn, String failDesc,
			String uid, String price,
			ValidMdnResult result, String inter_price_group, String limitType) {
		// Writes one submit and one report line per segment, with NUM from 0 to len - 1, so a
		// 3-segment message to one number gives 6 queue entries and len 0 gives none. A "black"
		// description with a grade in result becomes "black:<grade>". International sends take the
		// country price of inter_price_group and go to inter_submit and inter_report instead of
		// sms_submit and sms_report.
		for (int i = 0; i < len; i++) {
			String new_failDesc = failDesc;
			if ("black".equals(failDesc) && result != null) {
				Map<String, String> mdn_black_grade = result.getMdn_black_grade();
				if (mdn_black_grade != null) {
					String grade = mdn_black_grade.get(mdn);
					if (grade != null && !"".equals(grade)) {
						new_failDesc = "black:" + grade;
					}
				}
			}
			// 国际价格
			if ("1".equals(sendRequest.getInter())) {
				Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap()
						.get(inter_price_group);
				String country = CountryCodeHandler.getMdnCountry(mdn);
				price = price_map.get(country);
			}

			String submit = getSubmitString(sendRequest, len, mdn, i, new_failDesc, uid, price);
			String report = getReportString(sendRequest, len, mdn, i, new_failDesc, uid, price, limitType);

			if ("1".equals(sendRequest.getInter())) {
				putQue(submit, "inter_submit", sendRequest.getSmsId());
				putQue(report, "inter_report", sendRequest.getSmsId());
			} else {
				putQue(submit, "sms_submit", sendRequest.getSmsId());
				putQue(report, "sms_report", sendRequest.getSmsId());
			}
		}
	}

	public static void putQue(String str, String queuename, String taskId) {
		long begin = System.currentTimeMillis();
		// MQ sends carry an empty tag, and Redis mode pushes to the list named by queuename; the
		// outcome is only logged, not returned.
		if ("mq".equals(mq_type) || "rocket".equals(mq_type)) {
			boolean result = SendToMQHandler.getInstance().send(str, queuename, "", taskId);
			long duration = System.currentTimeMillis() - begin;
			logger.info(queuename + "," + str + "," + result + "(" + duration + "ms)");
		} else {
			long mq_size = JedisUtil.lpush(queuename, str);
			long duration = System.currentTimeMillis() - begin;
			logger.info(queuename + "," + str + ",len:" + mq_size + "(" + duration + "ms)");
		}
	}

	/**
	 * 获取submit
	 */
	public static String getSubmitString(SmsRequest sendRequest, int len, String mdn, int num,
			String failDesc, String uid, String price) {
		// Builds tab-separated KEY=VALUE fields in a fixed order; SN, UID and PRICE appear only
		// when non-blank, and SOURCE comes last.
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=");
		buffer.append(sendRequest.getSmsId());
		buffer.append("\t");
		buffer.append("MESSAGEID=0");
		buffer.append("\t");
		buffer.append("SEQUENCENO=0");
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(len);
		buffer.append("\t");

		// 去掉号码的国家码前缀
		if (mdn != null && mdn.startsWith("+86")) {
			mdn = mdn.substring(3);
		} else if (mdn != null && mdn.startsWith("86")) {
			mdn = mdn.substring(2);
		} else if (mdn != null && mdn.startsWith("0086")) {
			mdn = mdn.substring(4);
		}
		// One leading prefix was stripped just above, trying "+86", then "86", then "0086", so
		// "86" followed by 11 digits keeps the 11 digits.
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(num);
		buffer.append("\t");
		buffer.append("RESULT=1");
		buffer.append("\t");
		buffer.append("DESC=");
		buffer.append(failDesc);
		buffer.append("\t");
		String subPort = StringUtils.isNotBlank(sendRequest.getSubPort()) ? sendRequest.getSubPort() : "";
		if (subPort.contains("%;%")) {
			// 去除签名扩展码
			subPort = subPort.split("%;%")[0];
		}
		buffer.append("CALLMDN=10699000" + subPort);
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Tabs in the content become form feeds so the field separator stays unique.
		buffer.append(sendRequest.getContent().replaceAll("\t", "\f"));

		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(sendRequest.getSpId());

		buffer.append("\t");
		buffer.append("SEND_TIME=");

		buffer.append(SUBMIT_FORMAT.format(new Date()));

		buffer.append("\t");
		buffer.append("CHANNELID=0");

		String sn = sendRequest.getSn();
		if (sn != null && !"".equals(sn)) {
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}

		if (uid != null && !"".equals(uid)) {
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}

		if (price != null && !"".equals(price)) {
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}

		buffer.append("\t");
		String inter = sendRequest.getInter();
		if ("1".equals(inter)) {
			buffer.append("SOURCE=interapi");
		} else {
			if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {
				buffer.append("SOURCE=aimapi");
			} else {
				buffer.append("SOURCE=api");
			}
		}

		return buffer.toString();
	}

	/**
	 * 获取report内容
	 */
	public static String getReportString(SmsRequest sendRequest, int len, String mdn, int num,
			String failDesc, String uid, String price,
			String limitType) {
		// Builds the report line in its own field order; DESC is the fail description turned into
		// a result code where one is listed.
		logger.info("getReportString:{}", failDesc);
		StringBuffer buff = new StringBuffer();
		String spid = sendRequest.getSpId();
		buff.append("SPID=");
		buff.append(spid);

		buff.append("\t");
		buff.append("MESSAGEID=0");

		buff.append("\t");
		buff.append("CHANNELID=0");

		buff.append("\t");
		String subPort = StringUtils.isNotBlank(sendRequest.getSubPort()) ? sendRequest.getSubPort() : "";
		if (subPort.contains("%;%")) {
			// 去除签名扩展码
			subPort = subPort.split("%;%")[0];
		}
		buff.append("CALLMDN=10699000" + subPort);

		buff.append("\t");
		if (mdn != null && mdn.startsWith("+86")) {
			mdn = mdn.substring(3);
		} else if (mdn != null && mdn.startsWith("86")) {
			mdn = mdn.substring(2);
		} else if (mdn != null && mdn.startsWith("0086")) {
			mdn = mdn.substring(4);
		}
		buff.append("MDN=");
		buff.append(mdn);

		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);

		buff.append("\t");
		buff.append("RESULT=1");

		buff.append("\t");
		buff.append("DESC=");
		// Order matters: "black" is tested first, keyword, beautiful, phone, whiteWord and
		// logistics by prefix, and exact "signlimit" before the "signlimit:" prefix. Black
		// descriptions lose ":b" and then any colon, so "black:b2" and "black:2" both become
		// "black2". Descriptions not listed, such as contentIntercept or send_rule, are written as
		// they stand.
		if (failDesc != null && failDesc.startsWith("black")) {
			String newfailDesc = failDesc.replace(":b", "");
			newfailDesc = newfailDesc.replace(":", "");
			buff.append(newfailDesc);
		} else if ("limit".equals(failDesc)) {
			buff.append("DB:1037");
		} else if (failDesc != null && failDesc.startsWith("keyword")) {
			buff.append("DB:0007");
		} else if ("nosign".equals(failDesc)) {
			buff.append("DB:1035");
		} else if ("signtolong".equals(failDesc)) {
			buff.append("DB:1065");
		} else if ("nofee".equals(failDesc)) {
			buff.append("DB:0013");
		} else if ("signlimit".equals(failDesc)) {
			buff.append("DB:1040");
		} else if ("region".equals(failDesc)) {
			buff.append("GB:0007");
		} else if ("loopsms".equals(failDesc)) {
			buff.append("GB:1032");
		} else if ("glimit".equals(failDesc)) {
			buff.append("DB:1037");
		} else if (failDesc != null && failDesc.startsWith("beautiful")) {
			buff.append("DB:1043");
		} else if ("numLimit".equals(failDesc)) {
			buff.append("DB:1044");
		} else if ("invalid".equals(failDesc)) {
			buff.append("DB:1045");
		} else if ("timeErr".equals(failDesc)) {
			buff.append("DB:1036");
		} else if ("signsite".equals(failDesc)) {
			buff.append("DB:1046");
		} else if ("multisign".equals(failDesc)) {
			buff.append("DB:1047");
		} else if ("intercept".equals(failDesc)) {
			buff.append("DB:1048");
		} else if ("monLimit".equals(failDesc)) {
			buff.append("DB:1052");
		} else if ("fixedFormat".equals(failDesc)) {
			buff.append("DB:1050");
		} else if ("unsub".equals(failDesc)) {
			buff.append("DB:1053");
		} else if (failDesc != null && failDesc.startsWith("extendno")) {
			buff.append("DB:1054");
		} else if ("befDay".equals(failDesc)) {
			buff.append("DB:1055");
		} else if ("befMon".equals(failDesc)) {
			buff.append("DB:1056");
		} else if ("mdnIntercept".equals(failDesc)) {
			buff.append("DB:1069");
		} else if ("signinvalid".equals(failDesc)) {
			buff.append("DB:1057");
		} else if ("timePeriodsStrategy".equals(failDesc)) {
			buff.append("DB:1070");
		} else if (failDesc != null && failDesc.startsWith("phone")) {
			buff.append("DB:1071");
		} else if ("samesms".equals(failDesc)) {
			buff.append("DB:1072");
		} else if (failDesc != null && failDesc.startsWith("whiteWord")) {
			buff.append("DB:1083");
		} else if (failDesc != null && failDesc.startsWith("logistics")) {
			buff.append("DB:1084");
		} else if (failDesc != null && failDesc.startsWith("signlimit:")) {
			buff.append("DB:1085");
		} else if ("templet".equals(failDesc)) {
			buff.append("DB:1086");
		} else if ("uDayLimit".equals(failDesc)) {
			buff.append("DB:1087");
		} else if ("uMonthLimit".equals(failDesc)) {
			buff.append("DB:1088");
		} else {
			buff.append(failDesc);
		}
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		// The same instant is written twice: formatted as ARRIVE_TIME and as raw milliseconds in
		// SENDTIME.
		long now = System.currentTimeMillis();
		String reportTime = REPORT_FORMAT.format(new Date(now));
		buff.append(reportTime);

		buff.append("\t");

		String taskid = sendRequest.getSmsId();
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");

		buff.append("SIZES=");
		buff.append(len);
		buff.append("\t");

		buff.append("SENDTIME=");
		buff.append(now);
		buff.append("\t");

		String content = sendRequest.getContent();
		// CONTENT is written only for non-empty content.
		if (content != null && !"".equals(content)) {
			buff.append("CONTENT=");
			buff.append(content);
			buff.append("\t");
		}

		String inter = sendRequest.getInter();
		String sn = sendRequest.getSn();
		if ("1".equals(inter)) {
			buff.append("SOURCE=interapi");
		} else {
			if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {
				buff.append("SOURCE=aimapi");
			} else {
				buff.append("SOURCE=api");
			}
		}
		if (sn != null && !"".equals(sn)) {
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}

		if (uid != null && !"".equals(uid)) {
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}

		if (price != null && !"".equals(price)) {
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}

		// LIMIT_TYPE comes last and only when a limit type was given.
		if (limitType != null && !"".equals(limitType)) {
			buff.append("\t");
			buff.append("LIMIT_TYPE=");
			buff.append(limitType);
		}

		return buff.toString();
	}

	/**
	 * 判断金额是否充足。若返回1金额不够，返回0就继续执行下面的流程
	 *
	 * @param spid
	 * @param allnumber
	 */
	public static int bsQuery_apiV2(String spid, String allnumber, String userId, String daySendLimit,
			String monthSendLimit, String dateStr, SmsRequest smsRequest, String sub_account_billing_mode) {
		// Starts at 1 and becomes 0 only when validDayMonthChargeOperate returns flag 0, in which
		// case the returned value is stored as the request's leftover. A non-numeric count or
		// limit throws inside the try, is logged and leaves 1.
		int lockReserveResult = 1; // 默认返回值为1,表示系统异常
		long begin = System.currentTimeMillis();
		String smsId = smsRequest.getSmsId();
		try {
			Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeOperate(spid, userId,
					Long.valueOf(allnumber), Long.valueOf(daySendLimit), Long.valueOf(monthSendLimit),
					dateStr, sub_account_billing_mode, smsId);
			if (resultMap.containsKey("flag") && resultMap.get("flag") == 0) {
				String leftover = resultMap.get("value") == null ? "" : resultMap.get("value") + "";
				smsRequest.setLeftover(leftover);
				lockReserveResult = 0;
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info(smsId + "," + spid + "," + allnumber + ",checkfee:" + lockReserveResult + "("
					+ duration + "ms)");
		} catch (Exception e) {
			logger.error(smsId + "," + spid + "," + allnumber + "_" + e.getMessage(), e);
		}
		return lockReserveResult;
	}

	/**
	 * 判断金额是否充足。若返回1金额不够，返回0就继续执行下面的流程
	 *
	 * @param spid
	 * @param phone_nums
	 */
	public static int bsQueryMoney_api(String spid, String[] phone_nums, Map map, String userId,
			SmsRequest smsRequest, int length, String sub_account_billing_mode) {
		// Adds length per number to the lt, dx or yd counter by isValid type, with type 4 also
		// counted as yd, and prices them with the map's integer prices. Two type-1 numbers of 2
		// segments at lt_price 5 give 20. A missing or non-integer price throws, is logged and
		// leaves 1; numbers of other types cost nothing.
		int lockReserveResult = 1; // 默认返回值为1,表示系统异常
		long begin = System.currentTimeMillis();
		String smsId = smsRequest.getSmsId();
		int allnumber = 0;
		try {
			int ltnumber = 0;
			int ydnumber = 0;
			int dxnumber = 0;
			for (int i = 0; i < phone_nums.length; i++) {
				String mdn = phone_nums[i];
				int mdnType = ValidHandler.isValid(mdn);
				if (mdnType == 1) {
					ltnumber += length;
				} else if (mdnType == 2) {
					dxnumber += length;
				} else if (mdnType == 3) {
					ydnumber += length;
				} else if (mdnType == 4) {
					ydnumber += length;
				}
			}

			int lt_price = Integer.valueOf((String) map.get("lt_price"));
			int yd_price = Integer.valueOf((String) map.get("yd_price"));
			int dx_price = Integer.valueOf((String) map.get("dx_price"));
			allnumber = ltnumber * lt_price + ydnumber * yd_price + dxnumber * dx_price;
			Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeMoney(spid, (long) allnumber,
					userId, sub_account_billing_mode);
			if (resultMap.containsKey("flag") && resultMap.get("flag") == 0) {
				String leftover = resultMap.get("value") == null ? "" : resultMap.get("value") + "";
				smsRequest.setLeftover(leftover);
				lockReserveResult = 0;
			}
			long duration = System.currentTimeMillis() - begin;
			logger.info(smsId + "," + spid + "," + allnumber + ",checkfee:" + lockReserveResult + "("
					+ duration + "ms)");
		} catch (Exception e) {
			logger.error(smsId + "," + spid + "," + allnumber + "_" + e.getMessage(), e);
		}
		return lockReserveResult;
	}

	/**
	 * 国际用的
	 *
	 * @param spid
	 * @param phone_nums
	 */
	public static int bsQueryMoney_api_inter(String spid, List<String> phone_nums, Map map, String userId,
			SmsRequest smsRequest, int length) {
		// Returns 1 unless the billing endpoint answers; a blank price group, an empty price map
		// or a reply without returnCode all keep 1. inter_price_rate defaults to "1".
		int lockReserveResult = 1; // 默认返回值为1,表示系统异常
		long begin = System.currentTimeMillis();
		String inter_price_group = (String) map.get("inter_price_group");
		String inter_price_rate = (String) map.get("inter_price_rate");
		if (inter_price_rate == null || "".equals(inter_price_rate)) {
			inter_price_rate = "1";
		}

		String smsId = smsRequest.getSmsId();
		int allnumber = 0;
		if (inter_price_group != null && !"".equals(inter_price_group)) {
			try {
				// 获取国家编号和价格map
				Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap()
						.get(inter_price_group);
				if (price_map != null && price_map.size() > 0) {
					for (int i = 0; i < phone_nums.size(); i++) {
						String mdn = phone_nums.get(i);
						String country = CountryCodeHandler.getMdnCountry(mdn);
						if (country != null) {
							String price = price_map.get(country);
							// Each priced number costs length × (int)(price × rate), truncated
							// after multiplying: price "4.5" and rate "2" give 9, so 2 segments
							// add 18. A number with no country is skipped.
							int lt_price = (int) (Float.valueOf(price) * Float.valueOf(inter_price_rate));
							allnumber += length * lt_price;
						}
					}
					Map<String, String> conditions = new HashMap<String, String>();
					conditions.put("opertor", "validDayMonthCharge");
					conditions.put("allnumber", String.valueOf(allnumber));
					conditions.put("spid", spid);
					// The reply's returnCode becomes the result as an int, and leftover is stored
					// only when it is "0"; a non-numeric code throws and returns 1.
					String resp = HttpClientUtil.post(money_query_url, conditions, "utf-8");
					org.codehaus.jettison.json.JSONObject res = new org.codehaus.jettison.json.JSONObject(resp);
					if (!res.isNull("returnCode")) {
						String ja = res.getString("returnCode");

						if (ja != null && "0".equals(ja)) {
							String leftover = res.getString("leftover") == null ? ""
									: res.getString("leftover");
							smsRequest.setLeftover(leftover);
						}
						lockReserveResult = Integer.parseInt(ja);

						long duration = System.currentTimeMillis() - begin;
						logger.info(
								smsId + "," + spid + "," + allnumber + ",checkfee:" + ja + "(" + duration + "ms)");
					}
				}
			} catch (Exception e) {
				logger.error(smsId + "," + spid + "," + allnumber + "_" + e.getMessage(), e);
				return lockReserveResult;
			}
		}

		// Any non-zero outcome is logged with the endpoint.
		if (lockReserveResult != 0) {
			logger.info("bsQuery spid:" + spid + ", result:" + lockReserveResult + ", path:"
					+ money_query_url);
		}

		return lockReserveResult;
	}

	/**
	 * 统计总数
	 *
	 * @param send_type
	 * @param total
	 */
	public static void statTask(String send_type, String total, String spId, String taskId, int allnumber,
			Map<String, String> map, String sn, String[] phone_nums, String isHttp) {
		// Adds this request to Redis summary hashes for the current time bucket through one
		// pipeline, synced at the end. pnow rounds epoch seconds down to REDIS_SUMMARY_INTERVAL:
		// with 30, second 1000000017 falls in bucket 999999990. Redis errors are logged and
		// swallowed, so a failed stat does not stop the send.
		Long begin = System.currentTimeMillis();
		long pnow = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;
		Long d1 = null;
		Long d2 = null;

		Jedis jedis = null;
		Pipeline pipeline = null;

		try {
			jedis = JedisUtil.getJedis();
			pipeline = jedis.pipelined();

			String key = "sp_sum_" + pnow;
			// Each send type has its own hash key prefix and a flag hash whose field for this
			// bucket is set to "0"; send type "200" has a branch here, though sendMessage passes
			// only 1000, 4000 or 8000.
			if ("200".equals(send_type)) {
				key = "sp_mms_sum_" + pnow;
				pipeline.hset("sp_mms_sum_flag", String.valueOf(pnow), "0");
			} else if ("4000".equals(send_type)) { // 国际
				key = "inter_sp_sum_" + pnow;
				pipeline.hset("inter_sp_sum_flag", String.valueOf(pnow), "0");
			} else if ("8000".equals(send_type)) { // aim
				key = "aim_sp_sum_" + pnow;
				pipeline.hset("aim_sp_sum_flag", String.valueOf(pnow), "0");
			} else {
				pipeline.hset("sp_sum_flag", String.valueOf(pnow), "0");
			}

			// stat taskSet
			d1 = System.currentTimeMillis() - begin;
			StringBuffer totalKeySb = new StringBuffer();
			// Field names join the prefix, the SP id, "20" and the first six characters of taskId;
			// a taskId shorter than six characters throws and the stats are skipped.
			String spDayKey = totalKeySb.append("total").append("_").append(spId).append("_20")
					.append(taskId.substring(0, 6)).toString();
			if ("8000".equals(send_type)) { // aim
				String aimSn = sn.replace("aimapi:", "");
				for (int i = 0; i < phone_nums.length; i++) {
					String mdn = phone_nums[i];
					int otype = ValidHandler.isValid(mdn);

					// Each number counts once under its operator type. The allnumber counters
					// below add its parts.
					pipeline.hincrBy(key, spDayKey + "_" + aimSn + "_" + otype, 1);
				}
			} else {
				// Other send types add the caller's original number count in one field.
				pipeline.hincrBy(key, spDayKey, Integer.parseInt(total));
			}

			// stat intT
			d2 = System.currentTimeMillis() - begin;
			StringBuffer allnumberKeySb = new StringBuffer();
			spDayKey = allnumberKeySb.append("allnumber").append("_").append(spId).append("_20")
					.append(taskId.substring(0, 6)).toString();
			if ("8000".equals(send_type)) { // aim
				String aimSn = sn.replace("aimapi:", "");
				for (int i = 0; i < phone_nums.length; i++) {
					String mdn = phone_nums[i];
					int otype = ValidHandler.isValid(mdn);

					// Each aim number adds allnumber / count with integer division: 7 across 3
					// numbers adds 2 each, 6 in all.
					pipeline.hincrBy(key, spDayKey + "_" + aimSn + "_" + otype, allnumber / phone_nums.length);
				}
			} else {
				pipeline.hincrBy(key, spDayKey, allnumber);
			}

			String alarm_flag = map.get("alarm_flag");
			if ("1".equals(alarm_flag)) {
				// smsSpAlarm writes straight through JedisUtil, outside the pipeline.
				smsSpAlarm(spId, allnumber, taskId);
			}

			pipeline.sync();
		} catch (Exception e) {
			logger.error("statTask redis pipeline error: " + e.getMessage(), e);
		} finally {
			// Pipeline and connection are closed in the finally block so the connection is
			// released even after an error.
			if (pipeline != null) {
				try {
					pipeline.close();
				} catch (IOException e) {
					logger.error("statTask pipeline close error: " + e.getMessage(), e);
				}
			}
			if (jedis != null) {
				jedis.close();
			}
		}

		long d = System.currentTimeMillis() - begin;
		logger.info("spId:" + spId + ",taskId:" + taskId + ",statTask:" + allnumber + ",d=" + d + ",d1="
				+ d1 + ",d2=" + d2);
	}

	/**
	 * 短信平台告警功能，按企业统计提交量
	 *
	 */
	protected static void smsSpAlarm(String spid, int allnumber, String taskId) {
		// Adds allnumber to a per-SP counter keyed by "sp_all_", the SP id, "20" and the first ten
		// characters of taskId. The 7200-second expiry is set only when the counter reads 1 after
		// the increment; errors are logged as warnings.
		try {
			String stat_type = "sp_all";
			StringBuffer sb = new StringBuffer();
			String spDayKey = sb.append(stat_type).append("_").append(spid).append("_20")
					.append(taskId.substring(0, 10)).toString();
			long v = JedisUtil.incrBy(spDayKey, allnumber);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	/**
	 * 每家企业接口提交的情况进行统计
	 *
	 * @param spid
	 */
	protected static void smsApiAlarm(String spid, String type) {
		// Counts one submission per call under the key "sapi_<type>_<spid>_<minute>"; the
		// 7200-second expiry is set when the counter reads 1.
		try {
			String stat_type = "sapi_" + type + "_";
			StringBuffer sb = new StringBuffer();
			String spDayKey = sb.append(stat_type).append(spid).append("_")
					.append(MINUTE_FORMAT.format(System.currentTimeMillis())).toString();
			long v = JedisUtil.incrBy(spDayKey, 1);
			if (v == 1) {
				JedisUtil.expire(spDayKey, 7200);
			}
		} catch (Exception e) {
			logger.warn("statSmsData error: " + e);
		}
	}

	public static void putQNew(Map<String, String> map) {

		// Builds a fixed 19-slot JSON array: price, task id, intMdns, SP id, the unicom, mobile
		// and telcom totals, priority, the three number lists, content, extension, the three pa
		// counts, user id, sn and msgFmt. Fields are positional, so a missing key stays null in
		// its slot instead of shifting later ones; only extendAccessNum defaults to "". The queue
		// name comes from the map's queuename.
		String taskID = map.get("taskId");
		String spId = map.get("spId");

		String[] fields = new String[19];
		fields[0] = map.get("price");
		fields[1] = map.get("taskId");
		fields[2] = map.get("intMdns");
		fields[3] = map.get("spId");
		fields[4] = map.get("unicom_total");
		fields[5] = map.get("mobile_total");
		fields[6] = map.get("telcom_total");
		fields[7] = map.get("taskPriority");
		fields[8] = map.get("unicomMdns");
		fields[9] = map.get("mobileMdns");
		fields[10] = map.get("telcomMdns");
		fields[11] = map.get("content");
		fields[12] = map.get("extendAccessNum") == null ? "" : map.get("extendAccessNum");
		fields[13] = map.get("unicom_pa_num");
		fields[14] = map.get("mobile_pa_num");
		fields[15] = map.get("telcom_pa_num");
		fields[16] = map.get("userId");
		if (map.get("sn") != null) {
			fields[17] = map.get("sn");
		}
		if (map.get("msgFmt") != null) {
			fields[18] = map.get("msgFmt");
		}

		long begin = System.currentTimeMillis();
		JSONArray array = new JSONArray();
		for (int i = 0; i < fields.length; i++) {
			array.add(fields[i]);
		}
		String array_string = array.toString();
		String queuename = map.get("queuename");
		if ("mq".equals(mq_type) || "rocket".equals(mq_type)) {
			// MQ sends use the tag "apipc"; otherwise the array is pushed onto the Redis list.
			boolean result = SendToMQHandler.getInstance().send(array_string, queuename, "apipc", taskID);
			long duration = System.currentTimeMillis() - begin;
			logger.info(queuename + "," + spId + ",tId:" + taskID + "," + result + "(" + duration + "ms)");
		} else {
			long mq_size = JedisUtil.lpush(queuename, array_string);
			long duration = System.currentTimeMillis() - begin;
			logger.info(queuename + "," + spId + ",tId:" + taskID + ",len:" + mq_size + "(" + duration + "ms)");
		}
	}

	/**
	 * 获取具体国家的价格
	 *
	 * @param mdn
	 * @param map
	 * @return
	 */
	public static String getCountryPrice(String mdn, Map<String, String> map) {
		// Only numbers starting with "00" and at most 30 characters long are priced. The first map
		// key that the number starts with wins, in the map's iteration order, so overlapping
		// prefixes depend on that order; null means no price.
		if (mdn.startsWith("00") && mdn.length() <= 30) {
			for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
				String country = it.next();
				if (mdn.startsWith(country)) {
					return map.get(country);
				}
			}
		}
		return null;
	}

	/**
	 * 判断是否包含阿拉伯文
	 *
	 * @param s
	 * @return
	 */
	public static boolean isProbablyArabic(String s) {
		// Walks code points, stepping two chars past surrogate pairs, and returns true at the
		// first one in U+0600 to U+06E0; empty text returns false.
		for (int i = 0; i < s.length();) {
			int c = s.codePointAt(i);
			if (c >= 0x0600 && c <= 0x06E0)
				return true;
			i += Character.charCount(c);
		}
		return false;
	}

	/**
	 * 按照黑名单处理的钱
	 *
	 * @param map
	 * @param smsRequest
	 * @return
	 */
	public int blackCheckFee(Map<String, String> map, SmsRequest smsRequest) {
		// Repeats sendMessage's billing step and returns 1 when the balance or quota check fails,
		// 0 when it passes or when is_api_billing is "1". For international sends it narrows the
		// request's numbers to the priced ones and sets the price map as a side effect, and it
		// bills spId directly, with no conversion SP lookup.
		int flag = 0;
		String mobiles = "";
		String spId = "";
		String userId = map.get("createid"); // 客戶ID
		String is_api_billing = map.get("is_api_billing");
		String inter = smsRequest.getInter();
		mobiles = smsRequest.getMobiles();
		spId = smsRequest.getSpId();
		String[] phone_nums = mobiles.split(",");
		String smsContent = smsRequest.getContent();
		Integer length = getLen(inter, smsContent, smsRequest);
		// 发送条数
		int allnumber = phone_nums.length * length;
		if (!"1".equals(is_api_billing)) {
			// 查询金额,当返回的值为0时，查询通过。否则为余额不足。通知到sp
			int j = 0;
			if ("1".equals(inter)) {
				String inter_price_group = map.get("inter_price_group");
				Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap()
						.get(inter_price_group);
				List<String> phoneList = new ArrayList<String>();
				StringBuffer sb = new StringBuffer();
				Map<String, String> pricebuffer = new HashMap<String, String>();
				StringBuffer errorSb = new StringBuffer();
				int n = 0;
				int m = 0;
				for (int i = 0; i < phone_nums.length; i++) {
					String mdn = phone_nums[i];
					if (price_map != null && price_map.size() > 0) {
						// 修改成真实国家的国家码名称
						String country = CountryCodeHandler.getMdnCountry(mdn);
						if (country != null) {
							logger.info(
									spId + "," + mdn + " country:" + country + ",price_map:" + price_map);
							String price = price_map.get(country);
							if (price != null && !"".equals(price)) {
								phoneList.add(mdn);
								pricebuffer.put(mdn, price);
								if (n == 0) {
									sb.append(mdn);
								} else {
									sb.append(",").append(mdn);
								}
								n++;
								continue;
							}
						}
					}

					if (m == 0) {
						errorSb.append(mdn);
					} else {
						errorSb.append(",").append(mdn);
					}
					m++;
				}
				mobiles = sb.toString();
				smsRequest.setMobiles(mobiles);
				smsRequest.setPrice_map(price_map);

				j = bsQueryMoney_api_inter(spId, phoneList, map, userId, smsRequest, length);
			} else {
				// 子账户
				String sa_id = map.get("sa_id");
				if (sa_id != null && !"".equals(sa_id)) {
					String billing_mode = map.get("billing_mode");
					String sub_account_billing_mode = map.get("sub_account_billing_mode");
					String role_id = map.get("role_id");
					if (!"1".equals(role_id)) {
						sub_account_billing_mode = "0";
					}
					logger.info("spid:{},useid:{},sub_account_billing_mode:{},role_id:" + role_id, spId, userId,
							sub_account_billing_mode);
					if (!"1".equals(billing_mode)) {
						// 老版本
						j = bsQueryMoney_api(spId, phone_nums, map, userId, smsRequest, length,
								sub_account_billing_mode);
					} else {
						String day_limit_num = map.get("day_limit_num");
						String month_limit_num = map.get("month_limit_num");
						String dateStr = fdf.format(Calendar.getInstance());
						j = bsQuery_apiV2(spId, String.valueOf(allnumber), userId, day_limit_num,
								month_limit_num, dateStr, smsRequest, sub_account_billing_mode);
					}
				} else {
					// 主账户
					String day_limit_num = map.get("day_limit_num");
					String month_limit_num = map.get("month_limit_num");
					String sub_account_billing_mode = map.get("sub_account_billing_mode");
					String role_id = map.get("role_id");
					if (!"1".equals(role_id)) {
						sub_account_billing_mode = "0";
					}
					logger.info("spid:{},useid:{},sub_account_billing_mode:{},role_id:" + role_id, spId, userId,
							sub_account_billing_mode);
					String dateStr = fdf.format(Calendar.getInstance());
					j = bsQuery_apiV2(spId, String.valueOf(allnumber), userId, day_limit_num,
							month_limit_num, dateStr, smsRequest, sub_account_billing_mode);
				}
			}

			if (j != 0) {
				flag = 1;
			}
		}

		return flag;
	}

	/**
	 * 黑名单流向话单
	 *
	 * @param sendRequest
	 * @param failList
	 * @param len
	 */
	public static void deductSms(SmsRequest sendRequest, String failList, Integer len, String userId,
			Map<String, String> mdn_black_grade, Map<String, String> map) {
		// Pushes one JSON job per number, not per segment, with size carrying len, onto the Redis
		// list deduct_sms, with desc "black:" plus the number's grade. Form feeds in the content
		// are turned into newlines, and price follows the same type rules as createFailRecord and
		// is left out when empty.
		String[] failLists = failList.split(",");
		for (String mdn : failLists) {
			JSONObject json = new JSONObject();
			String inter = sendRequest.getInter();
			String sn = sendRequest.getSn();
			if ("1".equals(inter)) {
				json.put("source", "interapi");
			} else {
				if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {
					json.put("source", "aimapi");
				} else {
					json.put("source", "api");
				}
			}
			json.put("mdn", mdn);
			json.put("spId", sendRequest.getSpId());
			String msgcontent = sendRequest.getContent().replaceAll("\f", "\n");
			json.put("content", msgcontent);
			json.put("taskId", sendRequest.getSmsId());
			json.put("callMdn", "10699000");
			json.put("size", len);

			json.put("uId", userId);
			json.put("version", "smsapp");
			if (sn != null && !"".equals(sn)) {
				json.put("sn", sn);
			}
			String msgFmt = sendRequest.getMsgFmt();
			if (msgFmt != null && !"".equals(msgFmt)) {
				json.put("msgFmt", msgFmt);
			}
			json.put("cId", "0");
			// A number without an entry in mdn_black_grade gets the desc "black:null".
			String grade = mdn_black_grade.get(mdn);
			json.put("desc", "black:" + grade);

			String lt_price = map.get("lt_price");
			String yd_price = map.get("yd_price");
			String dx_price = map.get("dx_price");
			String price = "";
			int mdnType = ValidHandler.isValid(mdn);
			if (mdnType == 1) {
				if (lt_price != null)
					price = lt_price + "";
			} else if (mdnType == 2) {
				if (dx_price != null)
					price = dx_price + "";
			} else if (mdnType == 3) {
				if (yd_price != null)
					price = yd_price + "";
			} else if (mdnType == 4) {
				Map<String, String> price_map = sendRequest.getPrice_map();
				if (price_map != null && price_map.containsKey(mdn)) {
					price = price_map.get(mdn);
				}
			}

			if (price != null && !"".equals(price)) {
				json.put("price", price);
			}
			long begin = System.currentTimeMillis();
			String prefix = "deduct_sms";
			Long queue_size = JedisUtil.lpush(prefix, json.toJSONString());
			logger.info(json.toJSONString() + ",deduct_sms_pid:" + 0 + ",size:" + queue_size + ",time4"
					+ (System.currentTimeMillis() - begin));
		}
	}

	/*
	 * 限速流向话单
	 */
	public static void deductSmsLimit(SmsRequest sendRequest, String failList, Integer len, String userId,
			Map<String, String> map) {
		// Same job format and deduct_sms list as deductSms, with desc fixed to "limit" and no
		// grade lookup.
		String[] failLists = failList.split(",");
		for (String mdn : failLists) {
			JSONObject json = new JSONObject();
			String inter = sendRequest.getInter();
			String sn = sendRequest.getSn();
			if ("1".equals(inter)) {
				json.put("source", "interapi");
			} else {
				if (!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")) {
					json.put("source", "aimapi");
				} else {
					json.put("source", "api");
				}
			}
			json.put("mdn", mdn);
			json.put("spId", sendRequest.getSpId());
			String msgcontent = sendRequest.getContent().replaceAll("\f", "\n");
			json.put("content", msgcontent);
			json.put("taskId", sendRequest.getSmsId());
			json.put("callMdn", "10699000");
			json.put("size", len);

			json.put("uId", userId);
			json.put("version", "smsapp");
			if (sn != null && !"".equals(sn)) {
				json.put("sn", sn);
			}
			String msgFmt = sendRequest.getMsgFmt();
			if (msgFmt != null && !"".equals(msgFmt)) {
				json.put("msgFmt", msgFmt);
			}
			json.put("cId", "0");
			json.put("desc", "limit");

			String lt_price = map.get("lt_price");
			String yd_price = map.get("yd_price");
			String dx_price = map.get("dx_price");
			String price = "";
			int mdnType = ValidHandler.isValid(mdn);
			if (mdnType == 1) {
				if (lt_price != null)
					price = lt_price + "";
			} else if (mdnType == 2) {
				if (dx_price != null)
					price = dx_price + "";
			} else if (mdnType == 3) {
				if (yd_price != null)
					price = yd_price + "";
			} else if (mdnType == 4) {
				Map<String, String> price_map = sendRequest.getPrice_map();
				if (price_map != null && price_map.containsKey(mdn)) {
					price = price_map.get(mdn);
				}
			}

			if (price != null && !"".equals(price)) {
				json.put("price", price);
			}
			long begin = System.currentTimeMillis();
			String prefix = "deduct_sms";
			Long queue_size = JedisUtil.lpush(prefix, json.toJSONString());
			logger.info(json.toJSONString() + ",limit deduct_sms_pid:" + 0 + ",size:" + queue_size + ",time4"
					+ (System.currentTimeMillis() - begin));
		}
	}

	/**
	 * 校验内容是否包含通道敏感词,命中即返回"1"
	 *
	 * @param smsRequest
	 * @param paId
	 * @return
	 */
	public String limitWord(SmsRequest smsRequest, String paId) {
		// 不包含返回
		String result = "0";
		// Returns "1" at the first entry that matches. Plain entries match as substrings; entries
		// containing "%;%" match only when every part is present, so "a%;%b" needs both a and b. A
		// channel with no list, or an exception, yields "0".
		try {
			String content = smsRequest.getContent();
			List<String> list = wordHandler.getChannelWordMap().get(paId);
			if (list != null && list.size() > 0) {
				for (int m = 0; m < list.size(); m++) {
					String w = list.get(m);
					if (w != null && !"".equals(w)) {
						if (!w.contains("%;%")) {
							// 单个词
							if (content.contains(w)) {
								return "1";
							}
						} else {
							// 多个词
							String[] sub_ws = w.split("%;%");
							if (sub_ws != null) {
								boolean allmatch = false;
								for (int i = 0; i < sub_ws.length; i++) {
									String sub_w = sub_ws[i];
									if (!content.contains(sub_w)) {
										// 一个不包含就直接返回
										allmatch = false;
										break;
									}
									// 循环的都包含的话，就是匹配上了
									allmatch = true;
								}
								if (allmatch) {
									return "1";
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(smsRequest.getSmsId() + ",paId:" + paId + "_" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Exceptions from the map removal or the Redis hdel are printed and logged, not thrown.
	 */
	public static void removeRedisMqConsumerMap(String topic) {
		try {
			redisMqConsumerMap.remove(topic);
			JedisUtil.hdel("count_black_batch", topic);
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("removeRedisMqConsumerMap:" + topic + "_" + e.getMessage(), e);
		}

	}
}
