/*
 * Turns one validated API send request into a send task, then routes it to immediate dispatch, to
 * scheduled records or to audit records. It returns a response string built from ResponseCode
 * templates with the task id filled in. createMessageAndTask is the entry point: it works out the
 * task status and writes the submit record. For a task that can be sent now it tries, in order,
 * the per-spId IP strategy (sendIpSmsCheck), the iptype handlers, the configured oppo spId list
 * (sendOppo), the xiaoMiSpId list and finally the ordinary path, and every route ends in
 * batchBlackSend. Channel ids starting with "g" name a channel group, resolved by weighted round
 * robin; the robins are cached in two static maps keyed by group id and rebuilt when the group's
 * modifyTime changes.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.bo.SystemLimitConfig;
import cn.com.talrolor.sms.dao.SendApiCrontabTaskDao;
import cn.com.talrolor.sms.dao.SendTaskDAO;
import cn.com.talrolor.sms.dao.SmsSpChannelDAO;
import cn.com.talrolor.sms.redis.RedisMqConsumer;
import cn.com.talrolor.sms.systemCheck.SXYDKX.SXYDKXBO;
import cn.com.talrolor.sms.systemCheck.SystemCheckFactory;
import cn.com.talrolor.sms.systemCheck.SystemCheckHandler;
import cn.com.talrolor.sms.util.IpFilterUtil;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.sms.util.SecuritySHA1Utils;
import cn.com.talrolor.sync.SyncToDbFactory;
import cn.com.talrolor.util.ChannelWeight;
import cn.com.talrolor.util.Const;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;
import cn.com.talrolor.util.HttpClientUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.ResponseCode;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ValidMdnResult;
import cn.com.talrolor.util.WeightRoundRobin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 任务生成入口调用类
 */
public class SmsSendHandler extends SendHandler{
	private static final Logger logger = LoggerFactory.getLogger(SmsSendHandler.class);
	/**
	 * Shared by all calls; record maps are handed to it through putQ, except for spType "3" when
	 * hl_mongodbflag is "1".
	 */
	private static WriterAPIRecordHandler writerAPIRecordHandler = new WriterAPIRecordHandler();
	/**
	 * Only the value "1" sends spType "3" submit records to MongoDB through insertSubmit; any
	 * other value keeps them on the writerAPIRecordHandler queue.
	 */
	private static String hl_mongodbflag = SystemMessage.getString("hl_mongodbflag", "0");
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Wrapped in commas so that contains(","+spId+",") matches whole ids only: a configured "7,12"
	 * becomes ",7,12,", where id 12 matches but id 2 (",2,") does not.
	 */
	private static String xiaoMiSpId = ","+SystemMessage.getString("xiaoMiSpId", "")+",";
	private static String xiaoMiChannelId = SystemMessage.getString("xiaoMiChannelId", "");
	private static String xiaoMiCallmdn = SystemMessage.getString("xiaoMiCallmdn", "");
	/**
	 * Holds one WeightRoundRobin per channel group id; it is reused only while
	 * groupWeightModifyTimeMap holds the same modifyTime that the group configuration currently
	 * reports.
	 */
	private static Map<String,WeightRoundRobin> groupWeightMap = new ConcurrentHashMap<String,WeightRoundRobin> ();// 组ID taskWeightMap
	/**
	 * Paired with groupWeightMap: getGroupWeightRoundChannelId writes both maps together whenever
	 * it rebuilds a group's robin.
	 */
	private static Map<String,String> groupWeightModifyTimeMap = new ConcurrentHashMap<String, String>();//组修改时间
	private static MongoDBManager manager = MongoDBManager.getInstance();
	private static String sms_ip_mdn_check_url = SystemMessage.getString("sms_ip_mdn_check_url", "http://sms-check.example:9119/sms/mobile/check");
	/**
	 * Values of rc_mode: "0" replaces the sub port with the random value and "2" appends the
	 * random value to the sub port; any other mode leaves the sub port unchanged.
	 */
	private static final String RANDOM_EXTEND_MODE_PRIFIX = "0";//前缀
	private static final String RANDOM_EXTEND_MODE_SPLIC = "2";//拼接
	/**
	 * 生成发送任务：直发、定时或送审核
	 */
	@Override
	public  String createMessageAndTask(String MessageContent,
			Set set, int ssize, Integer unicomMdn, Integer otherMdn,
			Integer mobileMdn, Integer telecomMdn, String requestLoginName,
			String faillist, String mdns, SmsRequest smsRequest,
			Map<String, String> map, ValidMdnResult result, boolean isAudit,boolean isWhite,boolean isAuditWord,
			String auditWord, Integer internationalMdn,String templateId,boolean isSameMsgAudit,int bookSendFlag, boolean isLoopMsgAudit,String is_audit_black) throws Exception {
		// startTime is used only in the audit branch, to log how long the task took to reach it.
		Long startTime = System.currentTimeMillis();
		Long spId = Long.valueOf(map.get("id"));
		String loginName = map.get("username");
		String feeType = map.get("fee_type");
		String groupid = map.get("groupid");
		String extendAccessNum = smsRequest.getSubPort();
		String randomCallMdnSuffix = map.get("randomCallMdnSuffix");//随机接入长度
		// The random extension applies only when randomCallMdnSuffix is a non-empty length other
		// than "0". With length "4" and rc_mode "2", sub port "12" and random value "3456" give
		// extendAccessNum "123456", and a blank sub port gives just "3456". Integer.parseInt
		// throws on a non-numeric length.
		if(StringUtils.isNotEmpty(randomCallMdnSuffix) && !"0".equals(randomCallMdnSuffix)) {
			String rcMode = map.get("rc_mode");//随机接入拓展模式
			String randomExtend = StringUtil.getRandomNum(Integer.parseInt(randomCallMdnSuffix));
			if(RANDOM_EXTEND_MODE_PRIFIX.equals(rcMode)) {//前缀
				extendAccessNum = randomExtend;
				logger.info("启用随机长度接入号功能,随机接入号扩展:"+rcMode+"随机接入号:"+randomExtend+",完整接入号:"+extendAccessNum+",spId:"+spId+",mdn:"+mdns);
			}else if(RANDOM_EXTEND_MODE_SPLIC.equals(rcMode)) {
				extendAccessNum = StringUtils.isNotEmpty(extendAccessNum)?(extendAccessNum+randomExtend):(randomExtend);
				logger.info("启用随机长度接入号功能,用户扩展号+随机扩展:"+rcMode+"随机接入号:"+randomExtend+",完整接入号:"+extendAccessNum+",spId:"+spId+",mdn:"+mdns);
			}
		}
		String sp_audit_number = map.get("sp_audit_number");//SP全局参数
		String spType = map.get("content_type");//spType=1 行业 2 营销
		String userId = map.get("createid");
		String apialarm_flag = map.get("apialarm_flag");
		String is_batch_black = map.get("is_batch_black");
		// Defaults to "3" when the account has no sp_audit_type; the value is then passed to
		// ValidHandler.getTaskStatus.
		String sp_audit_type = "3";
		String reserve = smsRequest.getReserve();
		if(map.get("sp_audit_type") != null && !"".equals(map.get("sp_audit_type"))){
			sp_audit_type = map.get("sp_audit_type");
		}
		String resp_str = "";
		int num_size = set.size();
		String verification_code_free_review = map.get("verification_code_free_review");//验证码免审
		boolean isCodeContent = false;
		// The code-content exemption is checked only for spType "1" accounts with
		// verification_code_free_review "1". When it holds, none of the audit triggers below can
		// force status 1, and the task level becomes "5".
		if("1".equals(spType) && verification_code_free_review != null && "1".equals(verification_code_free_review)){
			isCodeContent = ValidHandler.isCodeContent(MessageContent);
		}
		// bookSendFlag 0 marks an immediate task ("1"); any other value marks a scheduled one
		// ("2").
		String taskType = bookSendFlag == 0 ? "1":"2";
		String queuename_prefix = "apipc_yx_";
		int task_status = 0;
		String auditReason = SystemMessage.getString("audit_reason", "limit");
		// White-listed requests keep status 0 and skip every audit rule. Otherwise status 0 means
		// send now, and any other value routes to the audit branch; status 10 from getTaskStatus
		// becomes 1 with reason "template". When several triggers hold, the last one checked sets
		// auditReason, so a loop-message hit overrides "samecontent".
		if(!isWhite){
			task_status = ValidHandler.getTaskStatus(sp_audit_type, num_size, sp_audit_number, isCodeContent, isAudit);
			if(!isCodeContent && task_status == 10) {
				task_status = 1;
				auditReason = "template";
			}
			if(!isCodeContent && isAuditWord) {
				task_status = 1;
			}
			if(!isCodeContent && isSameMsgAudit) {
				task_status = 1;
				auditReason = "samecontent";
			}
			if(!isCodeContent && isLoopMsgAudit){
				task_status = 1;
				auditReason = "loopsms";
			}
		}
		// 创建任务记录
		Long smsId = 0L;
		if(smsRequest.getSmsId() != null && !"".equals(smsRequest.getSmsId())){
			smsId = Long.valueOf(smsRequest.getSmsId());
		}
		// The returned map is written with writeImTaskRecord only on the immediate direct-send
		// path, after status 4, the table name and tmid have been added.
		Map<String, String> task_map = SendTaskDAO.createSendTaskToMap(groupid, feeType, spId, MessageContent, ssize, 
				smsId, unicomMdn, otherMdn, num_size, mobileMdn, telecomMdn, task_status, extendAccessNum, userId,
				taskType,internationalMdn);
		Long task_id = smsId;
		
		// Puts the task id into the logging MDC, so later log lines on this thread carry it.
		MDC.put("taskid", task_id.toString());
		
		if(logger.isDebugEnabled()){
			logger.debug("create send task: " + task_id+ ",bookSendFlag: " + bookSendFlag + ",task_status: " + task_status);
		}
		String subPort = smsRequest.getSubPort();
		Map<String,Object> record_map = new HashMap<String, Object>();
		record_map.put("taskId", task_id.toString());
		record_map.put("spId", spId.toString());
		record_map.put("mdns", set);
		record_map.put("content", MessageContent);
		record_map.put("subPort", subPort);
		record_map.put("isHttp", smsRequest.getIsHttp());
		// Every request produces a submit record before routing. For spType "3" with
		// hl_mongodbflag "1", one MongoDB document per number and part is written synchronously
		// instead of being queued.
		if(!"3".equals(spType)){
			writerAPIRecordHandler.putQ(record_map);
		}else{
			if("1".equals(hl_mongodbflag)){
				insertSubmit(record_map);
			}else{
				writerAPIRecordHandler.putQ(record_map);
			}
		}		
		// The queue name is prefix plus level: spType "1" with code content gives "apipc_hy_5",
		// and spType "2" without send_priority gives "apipc_yx_1". Every type other than "1" uses
		// the "apipc_yx_" prefix.
		String level = map.get("send_priority");
		// 任务 level
		if(level == null || "".equals(level)){
			level = "1";
		}
		if(isCodeContent){
			level = "5";
		}
		if("1".equals(spType)){
			queuename_prefix = "apipc_hy_";
		}else if("2".equals(spType)){
			queuename_prefix = "apipc_yx_";
		}else if("3".equals(spType)){
			queuename_prefix = "apipc_yx_";
		}
		
		//判断是否是直发任务
		Integer isAimMsg = smsRequest.getIsAimMsg();
		// For isAimMsg 1, AimSendHandler validates and rebuilds the request and may change its
		// content, so MessageContent is read again from the request. Any result other than
		// Const.AIM_SUCCESS, or any exception, ends the call with that result. The result is split
		// on "&" into "name=value" parts: "a=1&b=2&c=3" gives code "1" and fail list "3" for the
		// fail record, and with fewer than three parts no fail record is written.
		if(isAimMsg!=null && isAimMsg == 1){
			int len = SendHandler.getLen("0",smsRequest.getContent(),smsRequest);
			smsRequest.getLoginName();
			String aimUserId = map.get("createid");
			try{
				String aimResult = AimSendHandler.getInstance().validAndBuildAimSmsSend(smsRequest,map);
				MessageContent = smsRequest.getContent();
				logger.info("aim send result:{}", aimResult);
				if(!Const.AIM_SUCCESS.equals(aimResult)){
					String resultParts[] = aimResult.split("&");
					if (resultParts.length > 2) {
						String failMdn = resultParts[2].split("=")[1];
						String code = resultParts[0].split("=")[1];
						createFailRecord(smsRequest, len, failMdn, code, aimUserId, map, null);
					}
					return aimResult;
				}
			}catch(Exception e){
				logger.error("aim send error:{}", e.getMessage(), e);
				// On an exception, the AIM_FAIL template gets the request's mobiles in place of
				// "#FALLLIST", so the same parsing can pull them out for the fail record.
				String aimResult = ResponseCode.AIM_FAIL.replace("#FALLLIST", smsRequest.getMobiles());
				String resultParts[] = aimResult.split("&");
				if (resultParts.length > 2) {
					String failMdn = resultParts[2].split("=")[1];
					String code = resultParts[0].split("=")[1];
					createFailRecord(smsRequest, len, failMdn, code, aimUserId, map, null);
				}
				return aimResult;
			}
		}
		String inter = smsRequest.getInter();
		if(task_status == 0){ // 短信可直接发送
			Map<String,String> taskmap = new HashMap<String,String>();
			String is_api_billing = map.get("is_api_billing");
			// Unless is_api_billing is "1", a price is set. Accounts with a sa_id and a
			// billing_mode other than "1" get the three prices joined as "lt,yd,dx", for example
			// "5,4,6", and all other accounts get "". Integer.valueOf throws if any of those
			// prices is missing or non-numeric.
			if(!"1".equals(is_api_billing)){
				if(map.get("sa_id") != null && !"".equals(map.get("sa_id"))){
					String billing_mode = map.get("billing_mode");
					if(!"1".equals(billing_mode)){
						int lt_price = Integer.valueOf(map.get("lt_price"));
						int yd_price = Integer.valueOf(map.get("yd_price"));
						int dx_price = Integer.valueOf(map.get("dx_price"));							
						taskmap.put("price", lt_price+","+yd_price+","+dx_price);
					}else{
						taskmap.put("price", "");
					}
				}else{
					taskmap.put("price", "");
				}
				
			}
			taskmap.put("taskId",String.valueOf(task_id));
			taskmap.put("spId",String.valueOf(spId));
			taskmap.put("inter", inter);
			// Each carrier total is its count divided by ssize using integer division: unicomMdn 9
			// with ssize 3 gives "3". An ssize of 0 makes the division throw.
			taskmap.put("unicom_total", String.valueOf(unicomMdn/ssize));
			taskmap.put("mobile_total", String.valueOf(mobileMdn/ssize));
			taskmap.put("telcom_total", String.valueOf(telecomMdn/ssize));
			// sn、msgFmt 非空时放入 taskmap
			String sn = smsRequest.getSn();
			if(sn != null && !"".equals(sn)){
				taskmap.put("sn", sn);
			}
			String msgFmt = smsRequest.getMsgFmt();
			if(msgFmt != null && !"".equals(msgFmt)){
				taskmap.put("msgFmt", msgFmt);
			}
			taskmap.put("source", "api");
			// A sn starting with "aimapi:" marks the source as "aimapi" instead of "api"; the same
			// rule is repeated for the send JSON built further down.
			if(!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")){//aim直发
				taskmap.put("source", "aimapi");
			}
			taskmap.put("taskPriority", "0");
			// White-listed requests carry only the white-list number strings from the validation
			// result; other requests use the regular carrier lists.
			if(isWhite){
				taskmap.put("unicomMdns", result.getWhiteUnicomMdns());
				taskmap.put("mobileMdns", result.getWhiteMobileMdns());
				taskmap.put("telcomMdns", result.getWhiteTelcomMdns());
				taskmap.put("intMdns", result.getWhiteinternationalMdns());
			}else{
				taskmap.put("unicomMdns", result.getUnicomMdns());
				taskmap.put("mobileMdns", result.getMobileMdns());
				taskmap.put("telcomMdns", result.getTelcomMdns());
				taskmap.put("intMdns", result.getInternationalMdns());
			}
			taskmap.put("content",MessageContent);
			taskmap.put("extendAccessNum", (extendAccessNum == null) ? "" : extendAccessNum);
			taskmap.put("unicom_pa_num", (map.get("unicom_num") == null) ? "" : map.get("unicom_num"));
			taskmap.put("mobile_pa_num", (map.get("mobile_num") == null) ? "" : map.get("mobile_num"));
			taskmap.put("telcom_pa_num", (map.get("telecom_num") == null) ? "" : map.get("telecom_num"));
			taskmap.put("userId", userId);
			taskmap.put("size", (ssize+""));
			taskmap.put("queuename", queuename_prefix+level);
			// From here on, spId holds the group id whenever groupid is not "0". The IP strategy
			// lookup, the spId list checks, the Redis keys and the records therefore all use the
			// group id.
			if(!"0".equals(map.get("groupid"))){
				spId = Long.valueOf(map.get("groupid"));
			}
			// 如果是国际的话不做预约
			if("1".equals(inter)){
				bookSendFlag = 0;
			}
			String internationalMdns = taskmap.get("intMdns");
			// Booked tasks are split by SendApiCrontabTaskDao into scheduled records. Each record
			// goes through batchBlackSend's "audit" path, which either parks it in Redis or writes
			// it with writeImTaskRecord, and the response is SUCCESS whatever that path returns.
			if(bookSendFlag == 1){ //api定时任务
				String send_type = "1000";
				List<Map<String, String>> apiAudit_list =  SendApiCrontabTaskDao.createSmsApiCronTaskToMap(set, spId, task_id,extendAccessNum,smsRequest.getSn(), smsRequest.getMsgFmt(),MessageContent,unicomMdn, mobileMdn, telecomMdn, num_size, send_type,taskType,auditReason,userId,result.getInternationalMdns(),internationalMdn,result,reserve,isWhite);
				if(apiAudit_list != null && apiAudit_list.size() > 0){
					for(int i=0; i < apiAudit_list.size(); i++){
						Map<String,String> apiAuditTaskToMap = apiAudit_list.get(i);
						batchBlackSend(loginName, "audit", is_batch_black,is_audit_black, spId, task_id, null,set,"",null,apiAuditTaskToMap ,isWhite,result.isCheckBlack());
					}
				}
				resp_str = ResponseCode.SUCCESS.replaceAll("#SMSID", task_id+"");
			}else{
				// Status 4, the API task table and the template id are set on the task record
				// before it is written for the direct-send path.
				task_map.put("status", String.valueOf(4));
				task_map.put("table", "sms_send_task_api");
				task_map.put("tmid", templateId);
				SyncToDbFactory.getInstance().writeImTaskRecord(task_map);
				if(!"1".equals(is_api_billing)){
					String inter_price_group = map.get("inter_price_group");
					Map<String,String> price_map = (Map<String,String>) CountryPriceHandler.getInstance().getCountryPriceMap().get(inter_price_group);
					logger.info(spId+","+task_id+" inter:"+inter+",internationalMdns:"+internationalMdns+","+price_map);
					// The international price replaces the one set above. Each number's country
					// price from the account's inter_price_group is joined with commas, and
					// numbers without a price are skipped: prices "5", none and "7" for three
					// numbers give "5,7". Without a price map the result is "".
					if("1".equals(inter) && internationalMdns != null && !"".equals(internationalMdns)){ //国际
						String[] phone_nums = internationalMdns.split(",");
						StringBuffer pricebuffer = new StringBuffer();
						int priceCount = 0;
						for (int i = 0; i < phone_nums.length; i++) {
							String mdn = phone_nums[i];
							if(price_map !=null && price_map.size()>0){
								String country = CountryCodeHandler.getMdnCountry(mdn);
								String price = price_map.get(country);
								logger.info(spId+","+mdn+" country:"+country+",price:"+price);
								if(price == null || "".equals(price)){
									continue;
								}	
								if(priceCount == 0){
									pricebuffer.append(price);
								}else{
									pricebuffer.append(",").append(price);
								}
								priceCount ++;
							}
						}
						taskmap.put("price", pricebuffer.toString());
					}
				}				
				//----------通过IP单独判断发送的通道--------------
				JSONArray ipSmsConfig = SmsIpStrategyHandler.getInstance().getSmsIpStrategyJson().getJSONArray(spId.toString());
				logger.info("spId:"+spId+",taskId:"+task_id+",ipSmsConfig:"+ipSmsConfig);
				logger.debug("spId:"+spId+",taskId:"+task_id+",ipSmsConfig:"+ipSmsConfig+",smsRequest:"+smsRequest);
				if(ipSmsConfig != null){
					boolean isIp = sendIpSmsCheck(extendAccessNum,map,ipSmsConfig,taskmap,MessageContent,spId,task_id,userId,smsRequest.getSn(),is_batch_black,is_audit_black,set,loginName,isWhite,result.isCheckBlack());
					if(isIp){ //如果已经处理就返回。
						resp_str = ResponseCode.SUCCESS.replaceAll("#SMSID", task_id+"");
						return resp_str;
					}
				}
				//------------------
				//--------oppo通道指定 是否oppo
				String sp_id = ","+spId.toString()+",";
				List<String> mobiles = new ArrayList<String>();
				SystemLimitConfig systemLimitConfig = GlobalLimitHandler.getInstance().getSystemLimitConfig();
				String oppoSpid = "";
				// iptype is a comma-separated list of type codes, each mapped to a type name
				// through IpTypeHandler.getSpInfoMap and tried in order. The first branch that
				// reports the message as handled ends the call with IP_LIMIT, where #SMSID becomes
				// task id, name and code: task 100, name "vivo" and code "3" give "100vivo3".
				String iptype = map.get("iptype");
				if(StringUtils.isNotBlank(iptype)){
					Map<String, String> ipmap = IpTypeHandler.getSpInfoMap();
					String[] iptypes = iptype.split(",");
					for (String type : iptypes) {
						String typeName = ipmap.get(type);
						SystemCheckHandler systemCheckHandler = SystemCheckFactory.getHandler(typeName);
						// A type name that has a SystemCheckFactory handler never reaches the name
						// checks below. Only "sxydkx" gets a filled SXYDKXBO and a sendCheck call;
						// any other such name moves on to the next code through continue.
						if(systemCheckHandler != null){
							boolean handled = false;
							if(typeName.equals("sxydkx")){
								SXYDKXBO sxydkxbo = new SXYDKXBO();
								sxydkxbo.setTaskmap(taskmap);
								sxydkxbo.setType(type);
								sxydkxbo.setLength( ssize);
								sxydkxbo.setUserId( userId);
								sxydkxbo.setMap( map);
								sxydkxbo.setSpId(spId);
								sxydkxbo.setTaskId( task_id);
								sxydkxbo.setSmsRequest( smsRequest);
								sxydkxbo.setUnicomMdn( unicomMdn);
								sxydkxbo.setMobileMdn( mobileMdn);
								sxydkxbo.setTelecomMdn( telecomMdn);
								sxydkxbo.setSet( set);
								sxydkxbo.setExtendAccessNum( extendAccessNum);
								sxydkxbo.setTaskType( taskType);
								sxydkxbo.setAuditReason(auditReason);
								sxydkxbo.setResult(result);
								handled = systemCheckHandler.sendCheck(sxydkxbo,type);
							}
							if(handled){
								// Here the #SMSID text is built from the handler's getTYPE()
								// instead of a literal type name.
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+systemCheckHandler.getTYPE()+type);
								return resp_str;
							}
							continue;
						}
						if("oppo".equals(typeName)){
							boolean handled = IpFilterUtil.sendBloomIp(spId,task_id,resp_str,MessageContent,userId,taskmap,spType,smsRequest,ssize,map,type,typeName);
							if(handled){
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+"oppo"+type);
								return resp_str;
							}
						}
						if("vivo".equals(typeName)){
							boolean handled = IpFilterUtil.sendBloomIp(spId,task_id,resp_str,MessageContent,userId,taskmap,spType,smsRequest,ssize,map,type,typeName);
							if(handled){
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+"vivo"+type);
								return resp_str;
							}
						}
						if("honor".equals(typeName)){
							boolean handled = IpFilterUtil.sendBloomIp(spId,task_id,resp_str,MessageContent,userId,taskmap,spType,smsRequest,ssize,map,type,typeName);
							if(handled){
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+"honor"+type);
								return resp_str;
							}
						}
						if("xiaomi".equals(typeName)){
							boolean handled = IpFilterUtil.xiaomi(spId,task_id,resp_str,MessageContent,userId,taskmap,spType,smsRequest,ssize,map,type);
							if(handled){
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+"xiaomi"+type);
								return resp_str;
							}
						}
						if("kxcheck".equals(typeName)){
							boolean handled = IpFilterUtil.sendKxcheck(set,spId,task_id,resp_str,MessageContent,userId,taskmap,spType,smsRequest,ssize,map,type,unicomMdn,mobileMdn,telecomMdn,extendAccessNum,taskType,auditReason,result);
							if(handled){
								resp_str = ResponseCode.IP_LIMIT.replaceAll("#SMSID", task_id+"kxcheck"+type);
								return resp_str;
							}
						}
					}
				}
				// The configured spId list gets a comma at each end so that it can be matched with
				// contains against ","+spId+",", including its first and last entry.
				if(systemLimitConfig != null && StringUtils.isNotBlank(systemLimitConfig.getOppoSpId())){
					oppoSpid = ","+systemLimitConfig.getOppoSpId()+",";
				}
				// When the config has no spId list, oppoSpid stays "" and never contains sp_id, so
				// sendOppo runs only for listed ids. It returns true only when the lookup
				// confirmed the number, and the call then reports SUCCESS.
				if(oppoSpid.contains(sp_id)){ 
					//处理oppo用户的短信发送
					boolean isOppo = sendOppo(spId,task_id,resp_str,MessageContent,userId,systemLimitConfig,taskmap,spType,smsRequest.getSn(),is_batch_black,is_audit_black,set,loginName,isWhite,result.isCheckBlack());
					if(isOppo){//如果已经处理就返回。
						resp_str = ResponseCode.SUCCESS.replaceAll("#SMSID", task_id+"");
						return resp_str;
					}
				}
				// The xiaoMiSpId path looks only at domestic numbers. With more than one number
				// the task goes straight to send, bypassing batchBlackSend; with no domestic
				// numbers the loop never runs and the response stays "".
				if(xiaoMiSpId.contains(sp_id)){
					String unicomMdns = taskmap.get("unicomMdns");
					String mobileMdns = taskmap.get("mobileMdns");
					String telcomMdns = taskmap.get("telcomMdns");
					if(StringUtils.isNotBlank(unicomMdns)){
						mobiles.addAll(Arrays.asList(unicomMdns.split(",")));
					}
					if(StringUtils.isNotBlank(mobileMdns)){
						mobiles.addAll(Arrays.asList(mobileMdns.split(",")));
					}
					if(StringUtils.isNotBlank(telcomMdns)){
						mobiles.addAll(Arrays.asList(telcomMdns.split(",")));
					}
					if(mobiles.size()<=1){
						int size = 1;
						// Up to 70 characters is one part; longer content counts 67 characters per
						// part, so 140 characters give 139/67 + 1 = 3. The same formula appears in
						// insertSubmit, sendOppo and sendIpSmsCheck.
						if(MessageContent.length()>70){
							size = (MessageContent.length()-1)/67 + 1;
						}
						for (String mobile : mobiles) {
							long mibegin = System.currentTimeMillis();
							DBObject dbObject = new BasicDBObject();
							// Each number is looked up in the t_xiaomi collection by its SHA-1
							// value under key "m". A hit sends through the xiaoMi channel on the
							// "ip" path, and a miss falls back to the ordinary task path.
							String mdnsec = SecuritySHA1Utils.shaEncode(mobile);
							dbObject.put("m", mdnsec);
							DBObject xiaomiRecord = manager.findOne("t_xiaomi", dbObject);
							long end = System.currentTimeMillis()-mibegin;
							logger.info("xiaomi,"+xiaoMiChannelId+",mdnsec:"+mdnsec+",mobile:"+mobile+",task_id:"+task_id+",obj:"+xiaomiRecord+",时间:"+end+"ms");
							if(xiaomiRecord != null){
								String typeChannelId = xiaoMiChannelId;
								// spType "2" accounts use the YxXiaoMi channel when one is
								// configured. An id beginning with "g" is a group id resolved by
								// weighted round robin, which gives null when the group has no
								// usable channel.
								if("2".equals(spType) && StringUtils.isNotBlank(systemLimitConfig.getYxXiaoMiChannelId())){
									typeChannelId = systemLimitConfig.getYxXiaoMiChannelId();
								}
								if(typeChannelId.startsWith("g")){//小米如果是 权重 通道
									typeChannelId = getSpGroupWeightOneChannel(typeChannelId.substring(1));
								}
								
								long nanoTime = System.currentTimeMillis();
								JSONObject send_json = new JSONObject();
								if(!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")){//aim直发
									send_json.put("source", "aimapi");
								}else{
									send_json.put("source", "api");
								}
								send_json.put("mdn", mobile);
								send_json.put("spId", spId.toString());
								send_json.put("content", MessageContent);
								send_json.put("taskId", String.valueOf(task_id));
								send_json.put("callMdn", xiaoMiCallmdn);
								send_json.put("size", size);
								send_json.put("uId", userId);
								send_json.put("version", "smsapp");
								send_json.put("sn", smsRequest.getSn());
								send_json.put("inter", inter);
								resp_str = batchBlackSend(loginName,"ip", is_batch_black,is_audit_black, spId, task_id, taskmap,set,typeChannelId,send_json,null,isWhite,result.isCheckBlack());

							}else{
								resp_str = batchBlackSend(loginName,"", is_batch_black,is_audit_black, spId, task_id, taskmap,set,"",null,null,isWhite,result.isCheckBlack());
							}
						}
					}else{
						resp_str= send(task_id,taskmap);
					}
				}else{
					resp_str = batchBlackSend(loginName,"", is_batch_black,is_audit_black, spId, task_id, taskmap,set,"",null,null,isWhite,result.isCheckBlack());			
				}
			}
		}else{ // 短信审核
			// A non-empty auditWord replaces the reason chosen above, so it takes precedence over
			// "template", "samecontent" and "loopsms".
			if(auditWord != null && !"".equals(auditWord)){
				auditReason = auditWord;
			}
			// 如果是国际的话不做预约
			if("1".equals(inter)){
				bookSendFlag = 0;
				// International tasks lose their reserve value as well as the booking flag.
				reserve = "";
			}
			Long elapsed = System.currentTimeMillis() - startTime;
			logger.info("task: " + task_id + ",internationalMdn: " + internationalMdn + ",task_status: " + task_status + ",d:" + elapsed);
			/* 审核国际 */
			Long interStart = System.currentTimeMillis();
			String send_type = "1000";// api审核任务标识
			// The capacity is only an initial size; international records are added first, then
			// domestic ones.
			List<Map<String, String>> apiAudit_list = new ArrayList<Map<String,String>>(internationalMdn + 64);
			//国际
			if(internationalMdn > 0){
				num_size -= internationalMdn; // 国内
				send_type = "4000";
				List<Map<String, String>> apiAuditIntList = SendApiCrontabTaskDao.createInterSmsApiAuditTask(spId, task_id, extendAccessNum
						, smsRequest.getSn(), smsRequest.getMsgFmt(), MessageContent,send_type,taskType,auditReason,userId,result.getInternationalMdns(),ssize);
				apiAudit_list.addAll(apiAuditIntList);
			}
			elapsed = System.currentTimeMillis() - interStart;
			logger.info("task: " + task_id + ",unicomMdn: " + unicomMdn + ",mobileMdn: " + mobileMdn + ",telecomMdn: " + telecomMdn +  ",task_status: " + task_status + ",d:" + elapsed);
			/* 审核国内 */
			if(unicomMdn > 0 || mobileMdn > 0 || telecomMdn > 0){
				send_type = "1000";
				List<Map<String, String>> apiAuditDomesticList = SendApiCrontabTaskDao.createSmsApiAuditTaskToMap(set, spId, task_id,extendAccessNum,smsRequest.getSn(), smsRequest.getMsgFmt(),MessageContent,unicomMdn, mobileMdn, telecomMdn, num_size, send_type,taskType,auditReason,userId,result.getInternationalMdns(),0,result,reserve);
				apiAudit_list.addAll(apiAuditDomesticList);
			}
			
			// 国内和国际的审核任务一起处理
			if(apiAudit_list != null && apiAudit_list.size() > 0){
				// Each record goes through batchBlackSend's "audit" path. Its return values are
				// overwritten by SUCCESSTOAUDIT below, so the caller always gets the to-audit
				// response from this branch.
				for(int i = 0;i<apiAudit_list.size(); i++){
					Map<String,String> apiAuditTaskToMap = apiAudit_list.get(i);
					resp_str = batchBlackSend(loginName,"audit", is_batch_black,is_audit_black, spId, task_id, null,set,"",null,apiAuditTaskToMap,isWhite,result.isCheckBlack());
				}
			}
			// When apialarm_flag is "1", the inherited smsApiAlarm is called with "au" after the
			// audit records have been handed off.
			if("1".equals(apialarm_flag)){
				smsApiAlarm(spId.toString(),"au");
			}
			resp_str = ResponseCode.SUCCESSTOAUDIT.replaceAll("#SMSID", task_id+"");
		}
		return resp_str;
	} 
	
	/**
	 * 单号码且开启黑名单批量时写入redis汇聚，否则按类型直接发送
	 */
	public String batchBlackSend(String loginName,String smsType,String is_batch_black,String is_audit_black,Long spId,Long taskId,Map<String,String> taskMap,Set set,String typeChannelId,JSONObject send_json,Map<String,String> apiAuditTaskToMap,boolean isWhite,boolean checkBlack ) {
		String resp_str = "";
		// Redis parking applies only when all of these hold: is_batch_black is "1", the set has
		// exactly one number, is_audit_black is not "1", and the request is neither white-listed
		// nor flagged checkBlack. Otherwise the message is dispatched at once according to
		// smsType.
		if(is_batch_black != null && "1".equals(is_batch_black) && set.size()==1 && !"1".equals(is_audit_black) && !isWhite && !checkBlack){
			Jedis jedis = null;
			Pipeline pipelined = null;
			long startTime=System.nanoTime();
			Iterator<String> it = set.iterator();
			String mdn = "";
			if (it.hasNext()) {
				mdn =it.next();		
			}
			// The payload key "bk_<spId>_<taskId>_<mdn>" and the list entry
			// "<spId>_<taskId>_<mdn>_<loginName>" carry the same spId, taskId and mdn. Payloads
			// expire after 3600 * 24 = 86400 seconds.
			String key = "bk_"+spId+"_"+taskId+"_"+mdn;
			try{
				jedis= JedisUtil.getJedis();
				pipelined = jedis.pipelined();	
				
				// The stored payload depends on smsType. "ip" stores send_json tagged with sy and
				// with the channel id in cId, "audit" stores the audit record tagged with sy, and
				// anything else stores the task map; the tags are added to the caller's own
				// objects.
				if("ip".equals(smsType)){
					send_json.put("sy", smsType);
					send_json.put("cId", typeChannelId);
					pipelined.setex(key, 3600 * 24, send_json.toJSONString());  
				}else if("audit".equals(smsType)){
					apiAuditTaskToMap.put("sy", smsType);
					pipelined.setex(key, 3600 * 24, JSON.toJSONString(apiAuditTaskToMap));
				}else{
					pipelined.setex(key, 3600 * 24, JSON.toJSONString(taskMap));
				}
				pipelined.lpush("black_batch_"+spId, spId+"_"+taskId+"_"+mdn+"_"+loginName);
				// One RedisMqConsumer per "black_batch_<spId>" list is kept in the inherited
				// redisMqConsumerMap. The second lookup inside the lock stops two threads from
				// both creating one, and only the creating call queues the count_black_batch hash
				// field on the same pipeline.
				RedisMqConsumer mqc = redisMqConsumerMap.get("black_batch_"+spId);
				if(mqc==null){//不存在直接加
					synchronized (this) {
						mqc = redisMqConsumerMap.get("black_batch_"+spId);
						if(mqc==null){
							mqc = new RedisMqConsumer("black_batch_"+spId);
							redisMqConsumerMap.put("black_batch_"+spId, mqc);
							pipelined.hset("count_black_batch","black_batch_"+spId,"1");
						}
					}
				}					
				// Nothing queued on the pipeline reaches Redis until sync. If an exception is
				// thrown before that point, the call logs it and returns "".
				pipelined.sync();
				long endTime=System.nanoTime();
				logger.info(taskId+",black_batch_"+spId+":"+";is_batch_black:"+is_batch_black+";mdns:"+mdn+";is_batch_black:"+is_batch_black+";is_audit_black:"+is_audit_black+"，耗时:"+((endTime-startTime)/1000000)+"ms");
				// A parked message returns this marker text instead of a ResponseCode result.
				resp_str = "黑名单汇聚";
			} catch (Exception e) {  
				logger.error("缓存对象:"+key, e);  
			} finally {
				// The pipeline and the connection are closed in finally, so both are released on
				// success and on failure.
				if (pipelined != null) {
					try {
						pipelined.close();
					} catch (IOException e) {
						logger.error("statTask pipeline close error: " + e.getMessage(), e);
					}
				}
				if (jedis != null) {
					jedis.close();
				}
			}  
		}else{
			// A direct "ip" send pushes send_json onto the "pm_<channelId>" list through
			// JedisUtil.lpush with CHANNEL_QUEUE_INDEX and returns SUCCESS. A direct "audit"
			// writes the record and returns "", and anything else goes through the inherited send.
			if("ip".equals(smsType)){
				long begin = System.currentTimeMillis();
				Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, "pm_"+typeChannelId, new String[]{send_json.toJSONString()});
				logger.info("ip,"+typeChannelId+",len:"+queue_size+",lpush:"+send_json.toJSONString()+"("+(System.currentTimeMillis()-begin)+"ms)");
				resp_str = ResponseCode.SUCCESS.replaceAll("#SMSID", taskId+"");
			}else if("audit".equals(smsType)){
				SyncToDbFactory.getInstance().writeImTaskRecord(apiAuditTaskToMap);
				logger.info("audit taskId :{},result:send audit",taskId);
			}else{
				resp_str= send(taskId,taskMap);
				logger.info("send taskId:{},result:{}",taskId,resp_str);
			}
		}
		return resp_str;
	}
	
	/**
	 * Writes one sms_submit document per number and per message part, with NUM counting parts from
	 * 0 and SIZE holding the total: two numbers with 140-character content give six documents. Any
	 * exception stops the loops and is only printed, so documents already inserted stay.
	 */
	private static void insertSubmit(Map<String,Object> map){
		String taskID = (String)map.get("taskId");
		String spId   = (String) map.get("spId");
		String content= (String)map.get("content");
		Set<String> mdns = (Set<String>)map.get("mdns");
		int size = 1;
		if(content.length()>70){
			size = (content.length()-1)/67 + 1;
		}
		try{
			if(mdns!=null&&mdns.size()>0){
				Iterator<String> it = mdns.iterator();
				while (it.hasNext()) {
					String mdn =it.next();
					for (int i = 0; i < size; i++) {
						long begin = System.currentTimeMillis();
						DBObject submit = new BasicDBObject();
						submit.put("SID",spId);
						submit.put("TID",taskID);
						submit.put("MDN",mdn);
						submit.put("SIZE", String.valueOf(size));
						submit.put("NUM", String.valueOf(i));
						submit.put("MSG",content);
						// CTIME uses the shared FastDateFormat with pattern yyyyMMddHHmmss, which
						// can be used from several threads at once.
						submit.put("CTIME",sdf.format(new Date()));
						MongoDBManager.getInstance().insert("sms_submit", submit);
						logger.info(submit.toString()+",("+(System.currentTimeMillis()-begin) + " mill)");
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
				
	}
	
	/**
	 *  oppo通道指定手机号
	 */
	public boolean sendOppo(Long spId,Long task_id,String resp_str,String MessageContent,String userId,SystemLimitConfig config,Map<String,String> taskmap,String spType,String sn
			,String is_batch_black,String is_audit_black,Set set,String loginName,boolean isWhite,boolean checkBlack){
		// The lookup URL comes from the oppourl setting, with a built-in default.
		String url= SystemMessage.getString("oppourl", "http://phone-check.example:3800/oppo/getIsOppoPhone.do");
		boolean isOppo = false;
		try{
			// The channel is the configured one, replaced by the Yx channel for spType "2" when
			// that is set, and resolved through the group robin when it begins with "g". A blank
			// or unresolved channel skips the lookup, so the method returns false.
			String oppoChannelId = config.getOppoChanneld();
			if("2".equals(spType) && StringUtils.isNotBlank(config.getYxOppoChanneld())){
				oppoChannelId = config.getYxOppoChanneld();
			}
			if(oppoChannelId.startsWith("g")){//如果是 权重 通道
				oppoChannelId = getSpGroupWeightOneChannel(oppoChannelId.substring(1));
			}
			String oppoSpId = config.getOppoSpId();
			String oppoCallmdn = config.getOppoCallmdn();
			List<String> mobiles = new ArrayList<String>();
			String unicomMdns = taskmap.get("unicomMdns");
			String mobileMdns = taskmap.get("mobileMdns");
			String telcomMdns = taskmap.get("telcomMdns");
			if(StringUtils.isNotBlank(unicomMdns)){
				mobiles.addAll(Arrays.asList(unicomMdns.split(",")));
			}
			if(StringUtils.isNotBlank(mobileMdns)){
				mobiles.addAll(Arrays.asList(mobileMdns.split(",")));
			}
			if(StringUtils.isNotBlank(telcomMdns)){
				mobiles.addAll(Arrays.asList(telcomMdns.split(",")));
			}
			int size = 1;
			if(MessageContent.length()>70){
				size = (MessageContent.length()-1)/67 + 1;
			}
			logger.info("oppop,"+oppoChannelId+",mobiles.size:"+mobiles.size()+",task_id:"+task_id);
			// Only tasks with at most one domestic number are checked. Each number is posted as
			// "phone" and the reply is read with Boolean.valueOf, so only a case-insensitive
			// "true" counts as a hit and routes the message to the channel on the "ip" path.
			if(mobiles.size()<=1){
				String res = null;
				if(!StringUtils.isBlank(oppoChannelId)){
					Map<String, String> map = new HashMap<String,String>();
					for (String mobile : mobiles) {
						long opbegin = System.currentTimeMillis();
						map.put("phone", mobile);
						res = HttpClientUtil.post(url, map, "utf-8");
						isOppo = Boolean.valueOf(res);
						logger.info("oppoChannelId,"+oppoChannelId+",mobile:"+mobile+",task_id:"+task_id+",isOppo:"+isOppo+"("+(System.currentTimeMillis()-opbegin)+"ms)");
						if(isOppo){
							long nanoTime = System.currentTimeMillis(); 
							JSONObject send_json = new JSONObject();
							if(!StringUtil.isNullOrEmpty(sn) && sn.startsWith("aimapi:")){//aim直发
								send_json.put("source", "aimapi");
							}else{
								send_json.put("source", "api");
							}
							send_json.put("mdn", mobile);
							send_json.put("spId", spId.toString());
							send_json.put("content", MessageContent);
							send_json.put("taskId", String.valueOf(task_id));
							send_json.put("callMdn", oppoCallmdn);
							send_json.put("size", size);
							send_json.put("uId", userId);
							send_json.put("version", "smsapp");
							send_json.put("sn", sn);
							resp_str = batchBlackSend(loginName,"ip", is_batch_black,is_audit_black, spId, task_id, null,set,oppoChannelId,send_json,null,isWhite,checkBlack);
						}
					}	
				}	
			}
		}catch(Exception e){
			// Any failure is logged at info level and the method returns the flag as far as it
			// got, so after a failed lookup the caller moves on to the next route.
			logger.info(e.getMessage());
		}
		return isOppo;
	}
	
	/**
	 *  IP通道指定：单号码命中签名与模板规则时发往IP通道
	 */
	public boolean sendIpSmsCheck(String extendAccessNum,Map<String, String> map,JSONArray ipSmsConfig,Map<String,String> taskmap,String MessageContent,Long spId,Long task_id,String userId,String sn
			,String is_batch_black,String is_audit_black,Set set,String loginName,boolean isWhite,boolean checkBlack){
		boolean result = false;
		try{
			List<String> mdnList = new ArrayList<String>();
			String unicomMdns = taskmap.get("unicomMdns");
			String mobileMdns = taskmap.get("mobileMdns");
			String telcomMdns = taskmap.get("telcomMdns");
			if(StringUtils.isNotBlank(unicomMdns)){
				mdnList.addAll(Arrays.asList(unicomMdns.split(",")));
			}
			if(StringUtils.isNotBlank(mobileMdns)){
				mdnList.addAll(Arrays.asList(mobileMdns.split(",")));
			}
			if(StringUtils.isNotBlank(telcomMdns)){
				mdnList.addAll(Arrays.asList(telcomMdns.split(",")));
			}
			//need 1 mdn
			if(mdnList.size() != 1){
				logger.info("spId:"+spId+",taskId:"+task_id+",sendIpSmsCheck mdn size > 2 ,"+mdnList);
				return false;
			}
			String mdn = mdnList.get(0);
			logger.info("spId:"+spId+",taskId:"+task_id+",mdn："+mdn+",ipSmsConfig:"+ipSmsConfig);
			//loop 规则
			for (int i = 0; i < (ipSmsConfig.size()) ; i++) {
				JSONObject item = ipSmsConfig.getJSONObject(i);
				String channelId = item.getString("channelId");
				String factory = item.getString("factory");
				JSONArray signs= item.getJSONArray("sign");
				JSONArray templates = item.getJSONArray("template");
				// 签名和模板都未配置的规则跳过
				if(!((signs.size() > 0) || (templates.size() > 0))){
					continue;
				}
				if(StringUtil.isNullOrEmpty(channelId) || StringUtil.isNullOrEmpty(factory)){
					continue;
				}
				String timestamp = System.currentTimeMillis()+"";
				String pawd = map.get("pawd");
				// The request signature is the upper-case MD5 of spId, the millisecond timestamp
				// and the account's pawd joined together. A factory value "a,b" becomes the
				// dataTypes array ["a","b"].
				String token = MD5Util.getMD5(spId+timestamp+pawd).toUpperCase();
				JSONObject req_param = new JSONObject();
				req_param.put("timestamp", timestamp);
				req_param.put("mobile", mdn);
				req_param.put("spId", spId);
				req_param.put("signature", token);
				String []factories = factory.split(",");
				req_param.put("dataTypes", new com.alibaba.fastjson.JSONArray().fluentAddAll(Arrays.asList(factories)));
				long startTime = System.currentTimeMillis();
				String resp = HttpClientUtil.post(sms_ip_mdn_check_url, req_param, "utf-8");
				long endTime = System.currentTimeMillis();
				logger.info(spId+",url:"+sms_ip_mdn_check_url+",param:"+req_param+",resp:"+resp+",t:"+(endTime-startTime)+"ms");
				if(StringUtil.isNullOrEmpty(resp)){
					continue;
				}
				JSONObject resp_json = JSONObject.parseObject(resp);
				String code = resp_json.getString("code");
				if(!"0".equals(code)){// 0 是 成功 响应
					continue;
				}
				String data = resp_json.getString("data");
				com.alibaba.fastjson.JSONArray data_json = com.alibaba.fastjson.JSONArray.parseArray(data);
				if(data_json.size() <= 0) {
					continue;
				}
				//判断 中间签名, 有则true
				boolean signFlag = false;
				// An empty sign list counts as a match. Otherwise the sign that
				// ReplaceSignUtil.hasSign returns for the content must equal one configured sign
				// exactly.
				if(signs.size() > 0){
					String sign = ReplaceSignUtil.hasSign(MessageContent);
					for (int j = 0; j < signs.size(); j++) {
						String itemSign = signs.getString(j);
						if(itemSign.equals(sign)){
							signFlag = true;
							logger.info("spId:"+spId+",taskId:"+task_id+",mdn："+mdn+",ip_sms hit sign:"+itemSign);
							break;
						}
					}
				}else{
					signFlag = true;
				}
				//判断模板是否存在
				boolean templateFlag = false;
				if(templates.size() > 0){
					for (int templateIndex = 0; templateIndex < templates.size(); templateIndex++) {
						String template = templates.getString(templateIndex);
						//模板各段都须包含在内容中
						String []parts = template.split("%;%");
						boolean allPartsFound = true;
						for (String part : parts) {
							if(!MessageContent.contains(part)){
								allPartsFound = false;
								break;
							}
						}
						if(allPartsFound){
							templateFlag = true;
							logger.info("spId:"+spId+",taskId:"+task_id+",mdn："+mdn+",ip_sms hit template:"+template);
							break;
						}
					}
				}else{
					templateFlag = true;
				}
				//都true 才能发起ip 短信请求
				if(!(signFlag && templateFlag)){
					continue;
				}
				int  size = 1;
				if(MessageContent.length() > 70){
					size = (MessageContent.length()-1)/67 + 1;
				}
				// A "g" channel id is first resolved to one channel of its group. That channel's
				// mobilePrefix becomes the caller number, followed by extendAccessNum unless it is
				// empty or the text "null".
				String realChannelId = channelId;
				if(channelId.startsWith("g")){
					realChannelId = getSpGroupWeightOneChannel(channelId.substring(1));
				}
				Map<String, String> prefix = SmsChannelPrefixHandler.getInstance().getChannelPrefix().get(realChannelId);
				JSONObject send_json = new JSONObject();
				send_json.put("source","api");
				send_json.put("mdn", mdn);
				send_json.put("spId", spId);
				send_json.put("content", MessageContent);
				send_json.put("taskId", String.valueOf(task_id));
				if(StringUtil.isNullOrEmpty(extendAccessNum) || "null".equals(extendAccessNum)){
					send_json.put("callMdn", prefix.get("mobilePrefix"));
				}else{
					send_json.put("callMdn", prefix.get("mobilePrefix") + extendAccessNum);
				}
				send_json.put("size", size);
				send_json.put("uId", userId);
				send_json.put("version", "smsapp");
				send_json.put("sn", sn);
				// Once a rule passes, the method reports true whatever batchBlackSend returns, and
				// the caller answers SUCCESS.
				batchBlackSend(loginName, "ip", is_batch_black, is_audit_black, spId, task_id, null, set, realChannelId, send_json, null, isWhite, checkBlack);
				result = true;
				break;
			}
			logger.info("spId:"+spId+",taskId:"+task_id+",mdn："+mdn+",ip_sms check result:"+result);
			return result;
		}catch(Exception e){
			logger.error("sendSmsIpCheck error!"+e.getMessage(), e);
		}
		return result;
	}

	/**
	 *  按通道组权重轮询选取一个通道ID
	 */
	public static String getSpGroupWeightOneChannel(String groupId){
		// Returns null for a blank group id, or when the group yields no channel id.
		if(StringUtils.isNotBlank(groupId)){
			String channelId = getGroupWeightRoundChannelId(groupId);
			logger.info("groupId："+groupId+",weight channelId:"+channelId);
			if(channelId != null && StringUtils.isNotBlank(channelId)){
				return channelId;
			}
		}
		
		return null;
	}
	
	
	
/**
 * While the group's modifyTime equals the one recorded with its cached robin, the robin's next
 * channel is returned. Otherwise a new robin is built from the current channels and weight lists
 * and stored together with that modifyTime. Weights are matched to channels by position, and
 * channels whose weight is missing, blank or "0" are left out: channels "11,12,13" with weights
 * "3,0" keep only 11, with weight 3. With no channel left, or on any exception, the result is
 * null.
 */
private static String getGroupWeightRoundChannelId(String groupId) {
		
		try {
			// 得到分组通道组最新配置
			Map<String,String> groupMap=getGroupChannelsAndWeight(groupId);
			// 分组通道权重组最新配置生效时间
			String lastModify= groupWeightModifyTimeMap.get(groupId);
			
			String  now_modifyTime=groupMap.get("modifyTime");
			// A null modifyTime never matches, so a group without one has its robin rebuilt on
			// every call.
			if(now_modifyTime!=null && now_modifyTime.equals(lastModify)){//返回权重轮询的组合通道
				
				WeightRoundRobin weightRoundRobin=groupWeightMap.get(groupId);
				if(weightRoundRobin!=null){
					ChannelWeight channelWeight=weightRoundRobin.round();
					if(channelWeight!=null)
						return channelWeight.getChannelId();
				}
			}
			logger.info(",Weight："+groupId+":"+groupMap+","+lastModify+":"+now_modifyTime);
			
			if(groupMap==null){
				return null;
			}
			String channels=groupMap.get("channels");
			String weight=groupMap.get("weight");
			
			if(channels==null){
				return null;
			}
			
			String[] channel_strs = channels.split(",");
			String[] weights = weight.split(",");
			
			if(channel_strs==null || channel_strs.length<=0){//无通道组
				return null;
			}
			
			List<ChannelWeight> list=new ArrayList<ChannelWeight>();
			
			for (int i = 0; i < channel_strs.length; i++) {
				String channelId = channel_strs[i];
				String weightValue = null;
				if(weights.length > i){
					weightValue = weights[i].trim();
				}
				if(weightValue == null || "".equals(weightValue)){
					weightValue = "0";
				}
				if(channelId==null || "0".equals(weightValue)){
					continue;
				}
				list.add(new ChannelWeight(channelId, Integer.valueOf(weightValue)));
			}
			if(list.size()<=0){
				return null;
			}
			//加载最新的  
			WeightRoundRobin newRoundRobin = new WeightRoundRobin(list);
			// Both caches are updated after the robin is built, so the next call with an unchanged
			// modifyTime reuses it and continues its rotation.
			groupWeightMap.put(groupId,newRoundRobin);
			groupWeightModifyTimeMap.put(groupId, now_modifyTime);
			ChannelWeight channelWeight=newRoundRobin.round();
			if(channelWeight==null){
				return null;
			}
			return channelWeight.getChannelId();
		} catch (Exception e) {
			logger.error("getGroupWeightRoundChannelId_"+groupId+"_"+e.getMessage(), e);
		}
		
		return null;
	
	}
	
	
	
	/**
	 * 查询组合通道配置，缓存无有效配置时从库中加载并写回缓存
	 * @param groupId
	 * @return
	 */
	public static Map<String, String> getGroupChannelsAndWeight(String groupId) {
		Map<String, String> groupMap = GroupChannelsAndWeightRefreshUtil.getGroupChannelsAndWeight(groupId);
		try {
			if(groupMap == null || groupMap.isEmpty()){
				groupMap = SmsSpChannelDAO.getGroupChannelsAndWeightFromDB(Integer.valueOf(groupId));
				if(groupMap == null || groupMap.isEmpty()){
					return null;
				} else {
					GroupChannelsAndWeightRefreshUtil.setGroupChannelsAndWeight(groupId, handleMap(groupMap));
				}
			} else {
				String now_modifyTime=groupMap.get("modifyTime");
				if(now_modifyTime == null){
					groupMap = SmsSpChannelDAO.getGroupChannelsAndWeightFromDB(Integer.valueOf(groupId));
					if(groupMap == null || groupMap.isEmpty()){
						return null;
					} else {
						GroupChannelsAndWeightRefreshUtil.setGroupChannelsAndWeight(groupId, handleMap(groupMap));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return groupMap;
	}
	//将组合通道配置中的空白值处理为 ""
	private static Map<String, String> handleMap(Map<String, String> mapParam) {
		for (String key : mapParam.keySet()) {
			String value = mapParam.get(key);
			if(StringUtils.isBlank(value)){
				mapParam.put(key, "");
			}
		}
		return mapParam;
	}
}
