/*
 * Checks SMS content against configured domain, mobile and tel regexes, and decides from a JSON
 * time window whether that check applies right now. The five-argument valid calls the
 * three-argument valid. That one takes the current patterns from SystemConfigRefreshUtil and runs
 * batchMatchIt over the content, which toHalfWidth may normalize first. Hits come back as code "1"
 * for a domain and "2" for a mobile or tel number. isAllowStrategyTime reads a {"start","end"}
 * object from the caller's map and tests the local clock through isCurrentTimeInRange.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.util.SmsNoAuditNew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignWithNumberValidHandler {

    private final Logger logger = LoggerFactory.getLogger(SpSignWithNumberValidHandler.class);

    private static volatile SpSignWithNumberValidHandler instance = null;

    private SpSignWithNumberValidHandler(){}

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static SpSignWithNumberValidHandler getInstance(){
        if (instance == null){
            synchronized (SpSignWithNumberValidHandler.class){
                if (instance == null){
                    instance = new SpSignWithNumberValidHandler();
                }
            }
        }
        return instance;
    }

    private boolean isCurrentTimeInRange(String startTime, String endTime) {
        // A null or non-ISO time such as "8:00" makes LocalTime.parse throw; isAllowStrategyTime
        // catches it.
        LocalTime start = LocalTime.parse(startTime);
        LocalTime end = LocalTime.parse(endTime);
        LocalTime now = LocalTime.now();
        // Example: start 22:00 and end 06:00 take the cross-midnight branch, so 23:00 and 05:00
        // are in range and 12:00 is not. When start equals end this branch also runs, and every
        // time counts as in range.
        if (start.isBefore(end)) {
            // 非跨天的情况：now 在 [start, end] 范围内
            return !now.isBefore(start) && !now.isAfter(end);
        } else {
            // 跨天的情况：now 在 [start, 24:00) 或 [00:00, end] 范围内
            return !now.isBefore(start) || !now.isAfter(end);
        }
    }

    /**
     * 允许发送携带号码的通道策略
     * @param map
     * @return
     */
    public boolean isAllowStrategyTime(Map<String, String> map){

        // Returns true when the setting is blank, the JSON cannot be parsed or the times cannot be
        // read; only a well-formed window makes the result depend on the clock.
        String disableWithNumberTime = map.get("disableWithNumberTime");
        if (StringUtils.isBlank(disableWithNumberTime)){
            return true;
        }
        JSONObject timeConfig = null;
        try {
            timeConfig = JSON.parseObject(disableWithNumberTime);
        } catch (Exception e) {
            logger.error("发送内容禁止携带号码的时间配置json解析失败:" + e.getMessage());
        }

        if (timeConfig == null){
            return true;
        }

        String start = timeConfig.getString("start");
        String end = timeConfig.getString("end");

        try {
            return isCurrentTimeInRange(start, end);
        } catch (Exception e) {
            logger.error("发送内容禁止携带号码的时间配置解析失败:" + e.getMessage());
            return true;
        }
    }

    /**
     * 匹配内容中的域名和号码：命中域名返回"1"，命中号码返回"2"
     */
    public Set<String> valid(String mdn, String content, String distinguishFullwidth) {

        // With no patterns loaded nothing can match, so the result is empty.
        Map<String, Pattern> configMap = SystemConfigRefreshUtil.getInstance().getDomainPatternMap();
        if (configMap == null || configMap.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> rules = new HashSet<>();
        
        List<String> result = batchMatchIt(content, configMap, mdn, distinguishFullwidth);
        logger.debug("[mdn:" + mdn + "匹配] match result:" + result);
        if (result != null && result.size() > 0) {
            for (String rule : result) {
                // Key "domain" becomes "1" and the other keys ("mobile", "tel") become "2"; the
                // set collapses repeats, so the result is a subset of {"1","2"}.
                if("domain".equals(rule)){
                    rules.add("1");
                    continue;
                }
                rules.add("2");
            }
        }

        return rules;
    }

    /**
     * 内容命中的类型("1"域名,"2"号码)在禁止规则allowRules中的，用逗号拼接返回；无命中返回""
     */
    public String valid(String mdn, String content, List<String> allowRules, String phoneSafeStrategy, String distinguishFullwidth) {
        Set<String> hits = valid(mdn, content, distinguishFullwidth);
        List<String> kept = new ArrayList<>();
        // The fixed order makes the output one of "", "1", "2" or "1,2". Example: hits {"2","1"}
        // with allowRules ["2"] yield "2".
        for (String rule : Arrays.asList("1", "2")) {
            if (hits.contains(rule) && allowRules.contains(rule)) {
                kept.add(rule);
            }
        }
        return String.join(",", kept);
    }

    private List<String> batchMatchIt(String content, Map<String, Pattern> patternMap, String mdn, String distinguishFullwidth){
        List<String> rules = new ArrayList<>();
        String newContent = content;
        // Only "1" keeps fullwidth characters as they are. Any other value, including null,
        // converts them to ASCII first, so ASCII patterns also hit fullwidth digits and letters.
        if (!"1".equals(distinguishFullwidth)) {
            newContent = toHalfWidth(content);
        }
    
        // A fixed two-character suffix is appended after normalization, so every pattern sees it
        // at the end of the text.
        newContent = newContent + "路幻";
    
        for (Map.Entry<String, Pattern> entry : patternMap.entrySet()) {
            Matcher matcher = entry.getValue().matcher(newContent);
            // Each find adds one entry, so a type can repeat. A "tel" hit counts only when the
            // value starts with a known area code.
            while(matcher.find()){
                String groupValue = matcher.group(0);
                logger.debug("match success,mdn:" + mdn + ",content:" + newContent + ",group:[ " + groupValue + " ], pattern:" + entry.getKey());
                String hitType = entry.getKey();
                if("tel".equals(hitType)){
                    if(TelPrefixCheckUtil.getInstance().checkValueIsTel(groupValue)){
                        rules.add(hitType);
                    }
                }else{
                    rules.add(hitType);
                }
            }
        }
        return rules;
    }

    private String toHalfWidth(String input){
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) {
            // Fullwidth forms U+FF01..U+FF5E sit 0xFEE0 above ASCII '!'..'~', so '１' (U+FF11)
            // becomes '1' (U+0031). The ideographic space U+3000 lies outside that block and is
            // mapped on its own.
            if (c >= '！' && c <= '～') {
                out.append((char)(c - 0xFEE0));
            } else if (c == '　') {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * A blank key never matches. A key without "%;%" matches as a plain substring. Otherwise each
     * separator is rewritten into the template form SmsNoAuditNew.matchTemplate takes, and a
     * non-empty returned template counts as a match. spId must parse as a long, or Long.valueOf
     * throws.
     */
    private Boolean matchesKey(String key, String content, String spId) {
        Boolean matched = false;
        if (StringUtils.isBlank(key)) {
            return matched;
        }
        if (key != null && !"".equals(key.trim())) {
            if (!key.contains("%;%")) {
                if (content.contains(key)) {
                    matched = true;
                    return matched;
                }
            } else {
                String template = key.replace("%;%", "%%,%%{300}%%,%%");
                String tmpl = SmsNoAuditNew.matchTemplate(Long.valueOf(spId), content, template);
                if (tmpl != null && !"".equals(tmpl)) {
                    matched = true;
                    return matched;
                }
            }
        }
        return matched;
    }
}
