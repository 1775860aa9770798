package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ResponseCode;
import cn.com.talrolor.util.StopChar;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.ValidMdnResult;
import cn.com.talrolor.util.VerificationCodeUtil;
import cn.hutool.dfa.FoundWord;
import cn.hutool.dfa.WordTree;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 号码、内容、账户状态等发送前校验
 */
public class ValidHandler {

    private static final Logger logger = LoggerFactory.getLogger(ValidHandler.class);

    /**
     * 1联通 2电信 3移动 4国际(00开头且国家码已配置) 0无效
     */
    public static int isValidMdn(String mdn) {
        if (mdn == null || "".equals(mdn)) {
            return 0;
        }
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
        String plan = StringUtils.isNotBlank(planSendTime) && planSendTime.contains(":") ? planSendTime : beginTime;
        String[] hm = plan.split(":");
        LocalDateTime current = LocalDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault());
        LocalDateTime reserve = current.withHour(Integer.parseInt(hm[0].trim()))
                .withMinute(hm.length > 1 && StringUtils.isNotBlank(hm[1]) ? Integer.parseInt(hm[1].trim()) : 0)
                .withSecond(0).withNano(0);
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
        String[] types = StringUtils.isNotBlank(sensitiveWordType) ? sensitiveWordType.split(",")
                : new String[] { type };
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
            for (String sp : new String[] { "0", spId }) {
                WordTree tree = SensitiveWordHandler.getWord_tree_list(strategy + "_" + t + "_" + sp);
                if (tree != null) {
                    for (FoundWord found : tree.matchAllWords(content, -1)) {
                        words.add(found.getWord());
                    }
                }
            }
            List<JSONObject> list = SensitiveWordHandler.getWord_list(strategy + "_" + t);
            if (list != null) {
                for (JSONObject word : list) {
                    String wordSp = word.getString("spid");
                    if (StringUtils.isNotBlank(wordSp) && !"0".equals(wordSp) && !wordSp.equals(spId)) {
                        continue;
                    }
                    if (matchListWord(word, text)) {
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
            for (String part : content.split("%;%")) {
                if (part.contains("${num}")) {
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
        return StringUtils.isNotBlank(pingyi) && text.toLowerCase().contains(pingyi.toLowerCase());
    }

    public static ValidMdnResult getWhiteOrCommonMdn(String[] phoneNums, Long id, String network, int length,
            String isAuditBlack, String grade, String sendProvince, String unsendProvince, String content,
            Map<String, String> map, String beautyPhoneFlag, String contentType, String systemLimitFlag,
            String isBlack, String isBatchBlack, String taskId) {
        ValidMdnResult result = new ValidMdnResult();
        List<String> invalid = new ArrayList<String>();
        List<String> unicom = new ArrayList<String>();
        List<String> mobile = new ArrayList<String>();
        List<String> telecom = new ArrayList<String>();
        List<String> international = new ArrayList<String>();
        for (String mdn : new LinkedHashSet<String>(java.util.Arrays.asList(phoneNums))) {
            int type = isValidMdn(mdn);
            if (type == 0) {
                invalid.add(mdn);
                continue;
            }
            result.getSet().add(mdn);
            if (type == 1) {
                unicom.add(mdn);
            } else if (type == 2) {
                telecom.add(mdn);
            } else if (type == 3) {
                mobile.add(mdn);
            } else {
                international.add(mdn);
            }
        }
        result.setInvalidPhoneMdns(StringUtils.join(invalid, ","));
        result.setUnicomMdns(StringUtils.join(unicom, ","));
        result.setMobileMdns(StringUtils.join(mobile, ","));
        result.setTelcomMdns(StringUtils.join(telecom, ","));
        result.setInternationalMdns(StringUtils.join(international, ","));
        result.setUnicomMdn(unicom.size() * length);
        result.setMobileMdn(mobile.size() * length);
        result.setTelecomMdn(telecom.size() * length);
        result.setInternationalMdn(international.size() * length);
        result.setMdns(StringUtils.join(result.getSet(), ","));
        return result;
    }
}
