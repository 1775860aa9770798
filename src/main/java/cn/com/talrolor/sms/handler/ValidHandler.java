/*
 * Runs static checks before an SMS batch is sent: number type by operator pattern, account status,
 * msgid count, signature placement, send window, verification-code detection, audit status and
 * sensitive words. getWhiteOrCommonMdn is the main pipeline for a batch of numbers. It drops
 * duplicates and invalid numbers, then passes the rest through white list, black list, province,
 * pretty number, system frequency, per-sp day and month counts and same-number limits. Each stage
 * removes its numbers, so a number lands in at most one bucket and stage order decides which.
 * Lists come from MySQL through queryByMdns; counters live in Redis db 0 and db 2 and are
 * incremented only for numbers left at the end.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SystemLimitConfig;
import cn.com.talrolor.sms.util.DbUtil;
import cn.com.talrolor.sms.util.JedisUtil;
import cn.com.talrolor.util.GlobalLimitUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ResponseCode;
import cn.com.talrolor.util.StopChar;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.ValidMdnResult;
import cn.com.talrolor.util.ValidSameMdnDays;
import cn.com.talrolor.util.VerificationCodeUtil;
import cn.hutool.dfa.FoundWord;
import cn.hutool.dfa.WordTree;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 号码、内容、账户状态等发送前校验
 */
public class ValidHandler {

    private static final Logger logger = LoggerFactory.getLogger(ValidHandler.class);

    /**
     * 系统频次计数gl_<yyyyMMdd>_<mdn>所在的redis库
     */
    private static final int GLOBAL_LIMIT_DB = 2;

    /**
     * 1联通 2电信 3移动 4国际(00开头且国家码已配置) 0无效
     */
    public static int isValidMdn(String mdn) {
        if (mdn == null || "".equals(mdn)) {
            return 0;
        }
        // Patterns are tried in the order unicom, telecom, mobile, so a number matching more than
        // one gets the first code, and a null pattern is skipped. A number starting with "00"
        // counts as international only when CountryCodeHandler finds a country for it.
        MdnRegexUtil regex = MdnRegexUtil.getInstance();
        if (regex.getLt() != null && regex.getLt().matcher(mdn).matches()) {
            return 1;
        }
        if (regex.getDx() != null && regex.getDx().matcher(mdn).matches()) {
            return 2;
        }
        if (regex.getYd() != null && regex.getYd().matcher(mdn).matches()) {
            return 3;
        }
        if (mdn.startsWith("00") && CountryCodeHandler.getMdnCountry(mdn) != null) {
            return 4;
        }
        return 0;
    }

    /**
     * 逗号分隔的号码都有效时返回第一个号码的类型，有一个无效即返回0
     */
    public static int isValid(String mdns) {
        if (mdns == null) {
            return 0;
        }
        // An empty string splits into one empty item and returns 0. Example: a valid unicom number
        // followed by a valid mobile number gives 1, the type of the first; one bad number
        // anywhere gives 0.
        String[] phones = mdns.split(",");
        int first = 0;
        for (int i = 0; i < phones.length; i++) {
            int type = isValidMdn(phones[i]);
            if (type == 0) {
                return 0;
            }
            if (i == 0) {
                first = type;
            }
        }
        return first;
    }

    /**
     * sp状态(sp_status)为空或"0"正常，返回null；否则返回账户状态不正常
     */
    public static String validSpStatus(Map<String, String> map) {
        // map must be non-null. Any other non-blank status, such as "1", is reported as an account
        // error.
        String spStatus = map.get("sp_status");
        if (StringUtils.isBlank(spStatus) || "0".equals(spStatus)) {
            return null;
        }
        return ResponseCode.SP_STATUS_ERROR;
    }

    /**
     * sn为逗号分隔的msgid，每条短信一个，个数须与条数相同；aim的sn("aimapi:"开头)和国际短信(条数按国家再算)不校验
     */
    public static String validSn(String inter, String sn, int length) {
        if (StringUtils.isBlank(sn) || sn.startsWith("aimapi:") || "1".equals(inter)) {
            return null;
        }
        // length is the number of message parts. Example: sn "a,b" with length 3 gives SN_ERROR.
        // String.split drops trailing empty items, so "a,b," counts as 2.
        if (sn.split(",").length != length) {
            return ResponseCode.SN_ERROR;
        }
        return null;
    }

    /**
     * 去掉原签名后加上sp签名，site "2"加在末尾，其他加在开头；sp签名为空时内容不变
     */
    public static String addSpSign(String oldSign, String content, String sign, String site) {
        if (StringUtils.isBlank(sign)) {
            return content;
        }
        if (StringUtils.isNotBlank(oldSign)) {
            // replace removes every occurrence of oldSign, not only the leading one. Example:
            // oldSign "【A】", content "【A】hi", sign "【B】" and site "1" give "【B】hi".
            content = content.replace(oldSign, "");
        }
        if ("2".equals(site)) {
            return content + sign;
        }
        return sign + content;
    }

    /**
     * 可发送时段：在beginTime-endTime内返回null；时段外sendType为"1"时预约到下一个planSendTime(HH:mm，空时取beginTime)，
     * 返回预约时间"yyyy-MM-dd HH:mm:ss"；其他返回"1"拒绝
     */
    public static String validSendTime(String taskId, Date now, String beginTime, String endTime, String sendType,
            String planSendTime) {
        if (StringUtil.checkTimePeriod(beginTime, endTime)) {
            return null;
        }
        if (!"1".equals(sendType)) {
            logger.info(taskId + ",不在可发送时段:" + beginTime + "-" + endTime);
            return "1";
        }
        // planSendTime is used only when it is non-blank and contains ':'. Otherwise beginTime
        // must carry the hour before its ':'.
        String plan = StringUtils.isNotBlank(planSendTime) && planSendTime.contains(":") ? planSendTime : beginTime;
        String[] hm = plan.split(":");
        LocalDateTime current = LocalDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault());
        LocalDateTime reserve = current.withHour(Integer.parseInt(hm[0].trim()))
                .withMinute(hm.length > 1 && StringUtils.isNotBlank(hm[1]) ? Integer.parseInt(hm[1].trim()) : 0)
                .withSecond(0).withNano(0);
        // A time that is not after now moves to the next day. Example: plan "08:30" at 22:10 gives
        // 08:30 the next day, while at 07:00 it gives 08:30 the same day. The time is taken in the
        // system default zone with seconds and nanos set to zero.
        if (!reserve.isAfter(current)) {
            reserve = reserve.plusDays(1);
        }
        logger.info(taskId + ",不在可发送时段:" + beginTime + "-" + endTime + ",预约发送:" + reserve);
        return StringUtil.date2Str(reserve);
    }

    /**
     * 内容包含验证码关键字(VerificationCodeUtil)时为验证码短信
     */
    public static boolean isCodeContent(String content) {
        VerificationCodeUtil.getInstance();
        String vcode = VerificationCodeUtil.getV_code();
        if (content == null || StringUtils.isBlank(vcode)) {
            return false;
        }
        // Keywords are comma-separated and trimmed, and blanks are skipped. A plain substring hit
        // on any one of them marks the content.
        for (String word : vcode.split(",")) {
            if (StringUtils.isNotBlank(word) && content.contains(word.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 0直接发送 1审核 10因未匹配模板审核。验证码内容和sp_audit_type "0"不审核；号码数达到sp_audit_number的审核；
     * sp_audit_type "1"(按内容判断)未匹配到模板(isAudit)的审核
     */
    public static int getTaskStatus(String spAuditType, int numSize, String spAuditNumber, boolean isCodeContent,
            boolean isAudit) {
        if (isCodeContent || "0".equals(spAuditType)) {
            return 0;
        }
        // spAuditNumber counts only as a positive integer after trimming; "0", "-5" or non-digit
        // text disable the size rule. Example: "100" with 150 numbers gives 1, while with 50
        // numbers the method falls through to the template check.
        if (StringUtils.isNotBlank(spAuditNumber) && StringUtils.isNumeric(spAuditNumber.trim())
                && Integer.parseInt(spAuditNumber.trim()) > 0 && numSize >= Integer.parseInt(spAuditNumber.trim())) {
            return 1;
        }
        if ("1".equals(spAuditType) && isAudit) {
            return 10;
        }
        return 0;
    }

    /**
     * 敏感词校验，词库见SensitiveWordHandler：strategy "1"拦截词、"2"审核词，type为词库类型，spid "0"对所有sp生效。
     * sp配置了sensitive_word_type(逗号分隔的词库类型)时按它校验，否则按type。命中拦截词返回CONTENT_ERROR，
     * #word为命中的词，每个词后接","；is_audit_word为"1"时命中审核词返回"2:"+词；未命中返回null
     */
    public static String validContent(String content, String isAuditWord, String type, String spId,
            String sensitiveWordType) {
        if (content == null) {
            return null;
        }
        // When set, sensitiveWordType replaces type entirely; blank items in it are skipped later.
        String[] types = StringUtils.isNotBlank(sensitiveWordType) ? sensitiveWordType.split(",")
                : new String[] { type };
        // Reject words are checked first and returned at once, so audit words are looked at only
        // when no reject word hits. Example: hits "x" and "y" replace #word with "x,y,".
        Set<String> rejectWords = matchWords("1", types, spId, content);
        if (rejectWords.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String word : rejectWords) {
                sb.append(word).append(",");
            }
            logger.info(spId + ",内容包含拦截词:" + sb);
            return ResponseCode.CONTENT_ERROR.replace("#word", sb.toString());
        }
        if ("1".equals(isAuditWord)) {
            Set<String> auditWords = matchWords("2", types, spId, content);
            if (auditWords.size() > 0) {
                logger.info(spId + ",内容包含审核词:" + auditWords);
                // The audit result joins the hit words with commas and no trailing comma, giving
                // for example "2:x,y".
                return "2:" + StringUtils.join(auditWords, ",");
            }
        }
        return null;
    }

    /**
     * 某策略下各词库命中的词：词树按 strategy_type_spid(spid为"0"和本sp)，组合词/带${num}/带拼音的词按 strategy_type
     */
    private static Set<String> matchWords(String strategy, String[] types, String spId, String content) {
        Set<String> words = new LinkedHashSet<String>();
        // Stop characters are removed only for the list words below; the word trees search the raw
        // content.
        StringBuilder filtered = new StringBuilder();
        for (char ch : content.toCharArray()) {
            if (StopChar.isNotStopChar(ch)) {
                filtered.append(ch);
            }
        }
        String text = filtered.toString();
        for (String t : types) {
            t = t.trim();
            if ("".equals(t)) {
                continue;
            }
            // The trees for all sps ("0") and for this sp are both searched. When spId is "0" the
            // same tree is searched twice, and the set drops the repeats.
            for (String sp : new String[] { "0", spId }) {
                WordTree tree = SensitiveWordHandler.getWordTree(strategy + "_" + t + "_" + sp);
                if (tree != null) {
                    // A limit of -1 returns every match. The LinkedHashSet keeps hits in
                    // first-found order without duplicates.
                    for (FoundWord found : tree.matchAllWords(content, -1)) {
                        words.add(found.getWord());
                    }
                }
            }
            List<JSONObject> list = SensitiveWordHandler.getWordList(strategy + "_" + t);
            if (list != null) {
                for (JSONObject word : list) {
                    String wordSp = word.getString("spid");
                    // List words whose spid is blank, "0" or this sp apply; all others are
                    // skipped.
                    if (StringUtils.isNotBlank(wordSp) && !"0".equals(wordSp) && !wordSp.equals(spId)) {
                        continue;
                    }
                    if (matchListWord(word, text)) {
                        // The reported word is the content, or the pinyin when the content is
                        // null.
                        words.add(word.getString("content") != null ? word.getString("content")
                                : word.getString("pingyi"));
                    }
                }
            }
        }
        return words;
    }

    /**
     * 组合词"a%;%b"各段都出现才命中，段中"${num}"匹配一串数字；pingyi为词的拼音，内容含拼音(不分大小写)也算命中
     */
    private static boolean matchListWord(JSONObject word, String text) {
        String content = word.getString("content");
        if (StringUtils.isNotEmpty(content)) {
            boolean all = true;
            // Every %;% part must be found; the first missing part ends the loop and leaves only
            // the pinyin test.
            for (String part : content.split("%;%")) {
                if (part.contains("${num}")) {
                    // Limit -1 keeps trailing empty pieces: "${num}元" gives ["", "元"] and
                    // "满${num}" gives ["满", ""], and both are still joined with \d+. Quoting makes
                    // each piece's regex characters match literally. Example: "加${num}元" matches
                    // "加100元" but not "加元".
                    String[] pieces = part.split("\\$\\{num\\}", -1);
                    List<String> quoted = new ArrayList<String>();
                    for (String piece : pieces) {
                        quoted.add(Pattern.quote(piece));
                    }
                    if (!Pattern.compile(StringUtils.join(quoted, "\\d+")).matcher(text).find()) {
                        all = false;
                        break;
                    }
                } else if (!text.contains(part)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        String pingyi = word.getString("pingyi");
        // Pinyin is tried even when the content exists but failed to match, comparing in lower
        // case against the filtered text.
        return StringUtils.isNotBlank(pingyi) && text.toLowerCase().contains(pingyi.toLowerCase());
    }

    /**
     * 把号码分到ValidMdnResult的各个列表，依次：无效号码；白名单(sms_white_mdn，不再做其他校验)；黑名单(sms_black_mdn，
     * 只算sp的grade中的等级，grade为空时全部；is_audit_black为"1"时不查，is_batch_black为"1"且单个号码时留给黑名单汇聚)；
     * 国内号码不在send_province或在unsend_province(号段表sms_mdn_segment)；靓号(sms_beautiful_mdn，"号码_价格")；
     * 系统频次限制(GlobalLimitUtil，db2 gl_<yyyyMMdd>_<mdn>)；sp的号码日/月发送限制(mdl_/mml_计数)；
     * 同号码N天限制(ValidSameMdnContent/ValidSameMdnDays记在Mongo的次数)；其余为普通号码，按运营商分列表，
     * 各运营商数量为号码数x条数。普通号码计入系统频次和日/月计数。
     */
    public static ValidMdnResult getWhiteOrCommonMdn(String[] phoneNums, Long id, String network, int length,
            String isAuditBlack, String grade, String sendProvince, String unsendProvince, String content,
            Map<String, String> map, String beautyPhoneFlag, String contentType, String systemLimitFlag,
            String isBlack, String isBatchBlack, String taskId) throws Exception {
        ValidMdnResult result = new ValidMdnResult();
        Set<String> set = new LinkedHashSet<String>();
        result.setSet(set);
        Set<String> whiteSet = new LinkedHashSet<String>();
        result.setWhiteSet(whiteSet);
        String spId = String.valueOf(id);

        Map<String, Integer> types = new LinkedHashMap<String, Integer>();
        List<String> invalid = new ArrayList<String>();
        // Duplicates in phoneNums are checked only once, and invalid numbers keep their input
        // order. types keeps first-seen order, which every later list follows.
        for (String mdn : phoneNums) {
            if (types.containsKey(mdn) || invalid.contains(mdn)) {
                continue;
            }
            int type = isValidMdn(mdn);
            if (type == 0) {
                invalid.add(mdn);
            } else {
                types.put(mdn, type);
            }
        }
        result.setInvalidPhoneMdns(StringUtils.join(invalid, ","));
        List<String> mdns = new ArrayList<String>(types.keySet());

        // 白名单
        List<String> white = new ArrayList<String>();
        // The query needs at least one number, because queryByMdns would otherwise build an empty
        // IN list.
        if (mdns.size() > 0) {
            for (String[] row : queryByMdns("select mdn,sp_id from sms_white_mdn where sp_id in (0,?) and mdn in ",
                    mdns, id)) {
                white.add(row[0]);
            }
        }
        // ordered puts white rows back into input order with each number once, because the query
        // may return the same number for both sp 0 and this sp.
        white = ordered(mdns, white);
        whiteSet.addAll(white);
        // White numbers skip every later check and are never counted.
        mdns.removeAll(white);
        List<List<String>> whiteLists = operatorLists(white, types);
        result.setWhiteUnicomMdns(StringUtils.join(whiteLists.get(0), ","));
        result.setWhiteTelcomMdns(StringUtils.join(whiteLists.get(1), ","));
        result.setWhiteMobileMdns(StringUtils.join(whiteLists.get(2), ","));
        result.setWhiteinternationalMdns(StringUtils.join(whiteLists.get(3), ","));
        // Counts are numbers times parts: 3 unicom white numbers with length 2 give 6.
        result.setWhiteUnicomMdn(whiteLists.get(0).size() * length);
        result.setWhiteTelecomMdn(whiteLists.get(1).size() * length);
        result.setWhiteMobileMdn(whiteLists.get(2).size() * length);
        result.setWhiteInternationalMdn(whiteLists.get(3).size() * length);
        result.setWhiteMdns(StringUtils.join(white, ","));

        // 黑名单
        boolean checkBlack = !"1".equals(isAuditBlack) && !("1".equals(isBatchBlack) && phoneNums.length == 1);
        // phoneNums.length counts the raw input, duplicates and invalid numbers included. Only a
        // batch of exactly one entry is therefore left to black-list aggregation.
        result.setCheckBlack(checkBlack);
        if (checkBlack && mdns.size() > 0) {
            Map<String, String> blackGrade = getBlackMdnGrade(mdns, id, grade);
            List<String> black = ordered(mdns, new ArrayList<String>(blackGrade.keySet()));
            for (String mdn : black) {
                // Only graded hits go into the grade map, but every hit still joins faillist and
                // is removed.
                if (StringUtils.isNotBlank(blackGrade.get(mdn))) {
                    result.getMdn_black_grade().put(mdn, blackGrade.get(mdn));
                }
            }
            mdns.removeAll(black);
            result.setFaillist(StringUtils.join(black, ","));
            result.setThirdPartyBlack(black.size() > 0);
        }

        // 发送省份
        if ((StringUtils.isNotBlank(sendProvince) || StringUtils.isNotBlank(unsendProvince)) && mdns.size() > 0) {
            Map<String, String> segments = new HashMap<String, String>();
            for (String mdn : mdns) {
                // International numbers have no segment and are never filtered by province.
                if (types.get(mdn) != 4) {
                    // The segment is the first seven of the last eleven digits: "13800000000"
                    // gives "1380000", and the 13-digit "8613800000000" gives the same.
                    segments.put(mdn, mdn.substring(mdn.length() - 11, mdn.length() - 4));
                }
            }
            Map<String, String> provinces = new HashMap<String, String>();
            if (segments.size() > 0) {
                for (String[] row : queryByMdns("select segment,province from sms_mdn_segment where segment in ",
                        new ArrayList<String>(new LinkedHashSet<String>(segments.values())))) {
                    provinces.put(row[0], row[1]);
                }
            }
            List<String> region = new ArrayList<String>();
            for (Map.Entry<String, String> entry : segments.entrySet()) {
                String province = provinces.get(entry.getValue());
                // A send list excludes numbers whose province is unknown or not listed. An unsend
                // list excludes only known provinces that it names. Example: send "A,B" drops a
                // number from C and a number with no segment row; unsend "C" drops only the number
                // from C.
                if ((StringUtils.isNotBlank(sendProvince)
                        && (province == null || !Arrays.asList(sendProvince.split(",")).contains(province)))
                        || (StringUtils.isNotBlank(unsendProvince) && province != null
                                && Arrays.asList(unsendProvince.split(",")).contains(province))) {
                    region.add(entry.getKey());
                }
            }
            region = ordered(mdns, region);
            mdns.removeAll(region);
            result.setRegionlist(StringUtils.join(region, ","));
        }

        // 靓号
        if ("1".equals(beautyPhoneFlag) && mdns.size() > 0) {
            List<String> beautiful = new ArrayList<String>();
            List<String> items = new ArrayList<String>();
            for (String[] row : queryByMdns("select mdn,price from sms_beautiful_mdn where mdn in ", mdns)) {
                beautiful.add(row[0]);
                // A blank price becomes "0", giving items such as "mdn_0", and items follow
                // database order.
                items.add(row[0] + "_" + (StringUtils.isBlank(row[1]) ? "0" : row[1]));
            }
            mdns.removeAll(beautiful);
            result.setBeautifulPhoneMdns(StringUtils.join(items, ","));
        }

        // Dates use the default time zone; month is the yyyyMM prefix of today.
        String today = FastDateFormat.getInstance("yyyyMMdd").format(new Date());
        String month = today.substring(0, 6);
        SystemLimitConfig limitConfig = GlobalLimitHandler.getInstance().getSystemLimitConfig();
        // A system limit counts as configured when getOneDay or getThirdDay is non-blank, or when
        // both getCustomerDay and getCustomerTimes are.
        boolean hasSystemLimit = limitConfig != null && (StringUtils.isNotBlank(limitConfig.getOneDay())
                || StringUtils.isNotBlank(limitConfig.getThirdDay())
                || (StringUtils.isNotBlank(limitConfig.getCustomerDay())
                        && StringUtils.isNotBlank(limitConfig.getCustomerTimes())));
        String dayLimit = map.get("mdn_day_limit");
        String monthLimit = map.get("mdn_month_limit");
        try (Jedis jedis = JedisUtil.getJedis()) {
            // 系统频次限制：今天已发次数加本次
            if ("1".equals(systemLimitFlag) && hasSystemLimit && mdns.size() > 0) {
                jedis.select(GLOBAL_LIMIT_DB);
                List<String> systemLimit = new ArrayList<String>();
                for (String mdn : mdns) {
                    String sent = jedis.get("gl_" + today + "_" + mdn);
                    // The stored count for today plus this send is checked: a stored "4" is
                    // checked as 5, and a missing key counts as 0.
                    long val = (StringUtils.isBlank(sent) ? 0 : Long.parseLong(sent)) + 1;
                    // A non-null result from validSystemLimit marks the number as over the limit.
                    if (GlobalLimitUtil.getInstance().validSystemLimit(limitConfig, val, mdn) != null) {
                        systemLimit.add(mdn);
                    }
                }
                mdns.removeAll(systemLimit);
                result.setSystemLimitMdns(StringUtils.join(systemLimit, ","));
            }

            // sp的号码日、月发送限制
            jedis.select(0);
            // The select just above switches back to db 0, where the mdl_ and mml_ counters live,
            // because the system check may have selected db 2.
            if (StringUtils.isNotBlank(dayLimit) && mdns.size() > 0) {
                // The count before this send is compared. With limit 3, a stored 3 is refused,
                // while a stored 2 passes and becomes 3 below. A non-numeric limit makes parseLong
                // throw.
                List<String> over = overLimit(jedis, "mdl_" + spId + "_" + today + "_", mdns, Long.parseLong(dayLimit));
                mdns.removeAll(over);
                result.setDaySendNumberMdns(StringUtils.join(over, ","));
            }
            if (StringUtils.isNotBlank(monthLimit) && mdns.size() > 0) {
                List<String> over = overLimit(jedis, "mml_" + spId + "_" + month + "_", mdns,
                        Long.parseLong(monthLimit));
                mdns.removeAll(over);
                result.setMonthSendNumberMdns(StringUtils.join(over, ","));
            }

            // 同号码N天限制
            if (mdns.size() > 0) {
                List<String> limit = ValidSameMdnDays.getSameMdnLimitList(mdns, map);
                mdns.removeAll(limit);
                result.setLimitlist(StringUtils.join(limit, ","));
            }

            // 普通号码计数
            if (mdns.size() > 0) {
                // Increments run only for numbers left after every check, and they are sent in one
                // round trip at sync. Each increment renews the expiry: 2 days for day keys, and
                // 32 days for month and system keys.
                Pipeline pipeline = jedis.pipelined();
                for (String mdn : mdns) {
                    if (StringUtils.isNotBlank(dayLimit)) {
                        pipeline.incr("mdl_" + spId + "_" + today + "_" + mdn);
                        pipeline.expire("mdl_" + spId + "_" + today + "_" + mdn, 2 * 24 * 3600);
                    }
                    if (StringUtils.isNotBlank(monthLimit)) {
                        pipeline.incr("mml_" + spId + "_" + month + "_" + mdn);
                        pipeline.expire("mml_" + spId + "_" + month + "_" + mdn, 32 * 24 * 3600);
                    }
                }
                // System counters are kept whenever a system limit is configured, even when
                // systemLimitFlag is not "1" and the check above was skipped.
                if (hasSystemLimit) {
                    // This select is queued in the pipeline, so only the gl_ commands after it run
                    // on db 2.
                    pipeline.select(GLOBAL_LIMIT_DB);
                    for (String mdn : mdns) {
                        pipeline.incr("gl_" + today + "_" + mdn);
                        pipeline.expire("gl_" + today + "_" + mdn, 32 * 24 * 3600);
                    }
                }
                pipeline.sync();
                // Puts the connection back on db 0 after the pipelined switch to db 2, before the
                // connection is closed.
                jedis.select(0);
            }
        }

        // set and the operator lists hold only the numbers that passed every stage, in input
        // order.
        set.addAll(mdns);
        List<List<String>> lists = operatorLists(mdns, types);
        result.setUnicomMdns(StringUtils.join(lists.get(0), ","));
        result.setTelcomMdns(StringUtils.join(lists.get(1), ","));
        result.setMobileMdns(StringUtils.join(lists.get(2), ","));
        result.setInternationalMdns(StringUtils.join(lists.get(3), ","));
        result.setUnicomMdn(lists.get(0).size() * length);
        result.setTelecomMdn(lists.get(1).size() * length);
        result.setMobileMdn(lists.get(2).size() * length);
        result.setInternationalMdn(lists.get(3).size() * length);
        result.setMdns(StringUtils.join(mdns, ","));
        logger.info(taskId + ",spId:" + spId + ",common:" + result.getMdns() + ",white:" + result.getWhiteMdns()
                + ",black:" + result.getFaillist() + ",invalid:" + result.getInvalidPhoneMdns() + ",region:"
                + result.getRegionlist() + ",beautiful:" + result.getBeautifulPhoneMdns() + ",glimit:"
                + result.getSystemLimitMdns() + ",day:" + result.getDaySendNumberMdns() + ",month:"
                + result.getMonthSendNumberMdns() + ",limit:" + result.getLimitlist());
        return result;
    }

    /**
     * 号码中的黑名单(sms_black_mdn，sp_id为0或本sp)：号码 -> 等级(无等级为"")。grade(sp的等级，逗号分隔)不为空时
     * 只算其中的等级和无等级的号码
     */
    public static Map<String, String> getBlackMdnGrade(List<String> mdns, Long spId, String grade) throws Exception {
        // A blank grade string turns off the grade filter, and ungraded rows always count.
        List<String> grades = StringUtils.isBlank(grade) ? null : Arrays.asList(grade.split(","));
        Map<String, String> black = new LinkedHashMap<String, String>();
        for (String[] row : queryByMdns("select mdn,grade from sms_black_mdn where sp_id in (0,?) and mdn in ", mdns,
                spId)) {
            if (grades == null || StringUtils.isBlank(row[1]) || grades.contains(row[1])) {
                // A number keeps its first non-blank grade: rows "" then "2" store "2", while rows
                // "2" then "3" keep "2".
                if (StringUtils.isBlank(black.get(row[0]))) {
                    black.put(row[0], row[1] == null ? "" : row[1]);
                }
            }
        }
        return black;
    }

    /**
     * 联通、电信、移动、国际四个列表
     */
    private static List<List<String>> operatorLists(List<String> mdns, Map<String, Integer> types) {
        List<List<String>> lists = new ArrayList<List<String>>();
        for (int i = 0; i < 4; i++) {
            lists.add(new ArrayList<String>());
        }
        for (String mdn : mdns) {
            // types holds 1 to 4, which gives indexes 0 to 3, so every number passed here must be
            // a key of types.
            lists.get(types.get(mdn) - 1).add(mdn);
        }
        return lists;
    }

    /**
     * 计数已达上限的号码
     */
    private static List<String> overLimit(Jedis jedis, String prefix, List<String> mdns, long limit) {
        List<String> over = new ArrayList<String>();
        // mget returns values in key order, with null for missing keys, and a missing key counts
        // as under the limit.
        List<String> counts = jedis.mget(keys(prefix, mdns));
        for (int i = 0; i < mdns.size(); i++) {
            if (StringUtils.isNotBlank(counts.get(i)) && Long.parseLong(counts.get(i)) >= limit) {
                over.add(mdns.get(i));
            }
        }
        return over;
    }

    private static String[] keys(String prefix, List<String> mdns) {
        String[] keys = new String[mdns.size()];
        for (int i = 0; i < mdns.size(); i++) {
            keys[i] = prefix + mdns.get(i);
        }
        return keys;
    }

    private static List<String> ordered(List<String> mdns, List<String> part) {
        List<String> list = new ArrayList<String>(mdns);
        // Keeps the order of mdns and its single copies; the HashSet makes each lookup constant
        // time.
        list.retainAll(new HashSet<String>(part));
        return list;
    }

    /**
     * 按号码(或号段)查询两列，sql以"in "结尾，args为号码前的参数
     */
    private static List<String[]> queryByMdns(String sql, List<String> mdns, Object... args) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // One placeholder per number: 3 numbers give "(?,?,?)". An empty list would give "()",
            // so callers check the size first.
            StringBuilder marks = new StringBuilder("(");
            for (int i = 0; i < mdns.size(); i++) {
                marks.append(i == 0 ? "?" : ",?");
            }
            stmt = conn.prepareStatement(sql + marks.append(")"));
            // Extra args are bound first, matching the sp_id placeholder that comes before IN.
            // With spId and 3 numbers, index 1 is spId and indexes 2 to 4 are the numbers.
            int index = 1;
            for (Object arg : args) {
                stmt.setObject(index++, arg);
            }
            for (String mdn : mdns) {
                stmt.setString(index++, mdn);
            }
            ResultSet rs = stmt.executeQuery();
            List<String[]> rows = new ArrayList<String[]>();
            while (rs.next()) {
                rows.add(new String[] { rs.getString(1), rs.getString(2) });
            }
            return rows;
        } finally {
            // Errors reach the caller, and the connection and statement are closed here either
            // way.
            DbUtil.closeConn(conn, stmt, "ValidHandler");
        }
    }
}
