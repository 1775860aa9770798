/*
 * Decides whether a message's signature may pass and which extension code goes with it, by
 * narrowing a list of signature extension entries. validSignLimit first filters entries by
 * template when signTemplateLimit is "1" (through matchesTemplate). It passes at once when domain
 * limiting is off. Otherwise it asks SpSignWithNumberValidHandler which checks apply, filters by
 * domain through validDomainType and by phone numbers according to signLimitRule, and maps an
 * empty result to a reject code. A passing result carries the JSON string from getFirstExtCode,
 * and any exception gives a pass with no extension code. The lazily created singleton holds no
 * mutable state.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SignLimitResult;
import cn.com.talrolor.sms.bo.SpSignExtendCacheBO;
import cn.com.talrolor.sms.util.SpSignWithNumberValidHandler;
import cn.com.talrolor.util.SmsNoAuditNew;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingLimitUtil {
    private final Logger logger = LoggerFactory.getLogger(SingLimitUtil.class);
    /**
     * volatile so the double-checked creation in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile SingLimitUtil singLimitUtil;

    /**
     * 无需要后续处理
     */
    public static final int RESULT_PASS = -1;
    /**
     * 不携带签名
     */
    public static final int RESULT_NO_SIGN = 0;
    /**
     * 签名白名单对应域名不合法
     */
    public static final int RESULT_DOMAIN_REJECT = 1;
    /**
     * 签名白名单对应号码不合法
     */
    public static final int RESULT_PHONE_REJECT = 2;
    /**
     * 统计域名与号码都进行，都不合法时上报
     */
    public static final int RESULT_PHONE_DOMAIN_REJECT = 3;
    /**
     * 模板拒绝（子扩展）
     */
    public static final int RESULT_TEMPLATE_REJECT = 4;

    /**
     * 若规则为0 则进行域名号码双重校验
     */
    private static final String VALID_DOMAIN_AND_PHONE = "0";
    /**
     * 仅进行域名校验
     */
    private static final String VALID_ONLY_DOMAIN = "1";
    /**
     * 仅进行号码校验
     */
    private static final String VALID_ONLY_PHONE = "2";

    private SingLimitUtil() {
    }

    public static SingLimitUtil getInstance() {
        if (singLimitUtil == null) {
            synchronized (SingLimitUtil.class) {
                if (singLimitUtil == null) {
                    singLimitUtil = new SingLimitUtil();
                }
            }
        }
        return singLimitUtil;
    }

    public SignLimitResult validSignLimit(String sign, List<SpSignExtendCacheBO> signValueList, String taskId, String msgContent,
                                          String isDomainLimit, String signLimitRule, String signTemplateLimit, String spId,
                                          String distinguishFullwidth) {
        try {
            long startTime = System.currentTimeMillis();
            // When template filtering is on and no entry's template matches, the message is
            // rejected here, before any domain or phone check.
            if (signTemplateLimit != null && "1".equals(signTemplateLimit)) {
                long templateStart = System.currentTimeMillis();
                List<SpSignExtendCacheBO> temList = signValueList.stream().filter(entry -> matchesTemplate(entry.getTemplate(), msgContent, spId)).collect(Collectors.toList());
                logger.info(spId + "," + taskId + ",temList:" + temList.size() + ",正则耗时:" + (System.currentTimeMillis() - templateStart) + "ms");
                if (temList == null || temList.size() <= 0) {
                    logger.info(spId + "," + taskId + ",子扩展模板拦截 ，temList:" + temList.size() + ",正则耗时:" + (System.currentTimeMillis() - templateStart) + "ms");
                    return new SignLimitResult(RESULT_TEMPLATE_REJECT, null);
                }
                // From here on, only entries whose template matched are considered.
                signValueList = temList;
            }

            // A blank isDomainLimit or "1" both skip domain and phone checks entirely and pass
            // with the first extension code.
            if (StringUtils.isBlank(isDomainLimit) || (StringUtils.isNotBlank(isDomainLimit) && "1".equals(isDomainLimit))) {
                logger.info("domain limit not enable,pass:" + taskId);
                return new SignLimitResult(RESULT_PASS, getFirstExtCode(signValueList));
            }

            //域名、手机号校验，同时存在两个都需要校验，校验不一致扩展码丢弃
            Set<String> valid = SpSignWithNumberValidHandler.getInstance().valid(taskId, msgContent, distinguishFullwidth);
            // As used below, "1" in valid triggers the domain filter and "2" the phone filter.
            logger.info(taskId + "，DisableWithNumberValidHandler1:" + sign + ",signValueList:" + signValueList.size() + ",valid:" + String.join(",", valid)
                    +",正则耗时:"+(System.currentTimeMillis() - startTime)+"ms,signLimitRule:"+signLimitRule+",signTemplateLimit:"+signTemplateLimit);
            if (CollectionUtil.isEmpty(valid)) {
                logger.info("no contain domain and phone,pass:" + taskId);
                return new SignLimitResult(RESULT_PASS, getFirstExtCode(signValueList));
            }

            List<SpSignExtendCacheBO> domainList = signValueList;
            // Rules "0" and "1" apply the domain filter. Under any other rule "1" is removed, so
            // it cannot influence which reject code is returned.
            if (valid.contains("1")) {
                if (VALID_DOMAIN_AND_PHONE.equals(signLimitRule) || VALID_ONLY_DOMAIN.equals(signLimitRule)) {
                    domainList = validDomainType(signValueList, msgContent);
                } else {
                    valid.remove("1");
                }
            }
            int domainSize = domainList.size();
            if (valid.contains("2")) {
                if (VALID_DOMAIN_AND_PHONE.equals(signLimitRule) || VALID_ONLY_PHONE.equals(signLimitRule)) {
                    List<SpSignExtendCacheBO> finalDomainList = signValueList;
                    // With both checks active, the phone filter runs on the domain survivors, so
                    // an entry must pass both; if no entry passed the domain filter, the phone
                    // filter gets an empty list.
                    if (valid.contains("1")) {
                        if (CollectionUtil.isNotEmpty(domainList)) {
                            finalDomainList = domainList;
                        } else {
                            finalDomainList = new ArrayList<>();
                        }
                    }
                    logger.debug("into validPhoneType,signList:" + finalDomainList);
                    domainList = finalDomainList.stream().filter(e -> {
                        String phones = e.getPhones();
                        if (StringUtils.isBlank(phones)) {
                            return false;
                        }
                        // phones holds numbers separated by "|"; an entry passes if any one of
                        // them appears as a substring of the content.
                        String[] phoneList = phones.split("\\|");
                        for (String phone : phoneList) {
                            if (msgContent.contains(phone)) {
                                return true;
                            }
                        }
                        return false;
                    }).collect(Collectors.toList());
                } else {
                    valid.remove("2");
                }

            }
            int phoneSize = domainList.size();
            logger.info("taskId:" + taskId + ",domainList:" + domainSize + ",phoneList:" + phoneSize);
            // Example: rule "0", content holding both a domain and a phone, entry A matching only
            // the domain and entry B only the phone: the domain filter keeps [A], the phone filter
            // on [A] keeps nothing, valid still holds both, so RESULT_PHONE_DOMAIN_REJECT is
            // returned.
            if (CollectionUtil.isEmpty(domainList)) {
                if (valid.size() == 2) {
                    return new SignLimitResult(RESULT_PHONE_DOMAIN_REJECT, null);
                }
                // With one check left, "1" selects the domain reject. Otherwise the phone reject
                // is returned, including the case where both marks were removed and the input list
                // was already empty.
                return valid.contains("1") ? new SignLimitResult(RESULT_DOMAIN_REJECT, null) : new SignLimitResult(RESULT_PHONE_REJECT, null);
            }
            logger.info("valid success taskId:" + taskId + ",after valid sign list:" + domainList);
            return new SignLimitResult(RESULT_PASS, getFirstExtCode(domainList));
        } catch (Exception e) {
            logger.error("validSignLimit error:" + e.getMessage(), e);
            // Covers, for example, a null signValueList, a non-numeric spId in matchesTemplate, or
            // a mode that will not parse in getFirstExtCode.
            return new SignLimitResult(RESULT_PASS, null);
        }
    }

    /**
     * 域名
     *
     * @param signValueList
     * @param msgContent
     * @return
     */
    private List<SpSignExtendCacheBO> validDomainType(List<SpSignExtendCacheBO> signValueList, String msgContent) {
        logger.debug("into validDomainType,signList:" + signValueList);
        List<SpSignExtendCacheBO> domainList = new ArrayList<>();
        // First keeps entries whose non-blank domain occurs anywhere in the content; the checks
        // below then narrow that by context.
        List<SpSignExtendCacheBO> tmpDomainList = signValueList.stream().filter(f -> {
            String key = f.getDomain();
            if (StringUtils.isNotBlank(key) && msgContent.contains(key)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        if (!tmpDomainList.isEmpty()) {
            for (SpSignExtendCacheBO cacheBO : tmpDomainList) {
                String tmpDomain = cacheBO.getDomain();
                //http开头的域名已经校验通过
                if ((!tmpDomain.startsWith("http://") && msgContent.contains("http://" + tmpDomain)) ||
                        (!tmpDomain.startsWith("https://") && msgContent.contains("https://" + tmpDomain))) {
                    domainList.add(cacheBO);
                    continue;
                }
                //域名不能在英文中
                int index = msgContent.indexOf(tmpDomain);
                if (index > 0) {
                    //域名前一个字符是英文
                    String lastChar = msgContent.substring(index - 1, index);

                    // Example: domain "abc.com" in "xabc.com" is preceded by 'x', so the entry is
                    // dropped; in "签abc.com," both neighbours are non-ASCII or punctuation, so it
                    // goes on.
                    if (isAsciiLetterOrDigit(lastChar.charAt(0))) {
                        continue;
                    } else {
                        int nextIndex = index + tmpDomain.length();
                        //域名后一个字符是英文
                        if (nextIndex < msgContent.length()) {
                            String nextChar = msgContent.substring(nextIndex, nextIndex + 1);
                            if (isAsciiLetterOrDigit(nextChar.charAt(0))) {
                                continue;
                            }
                        }
                    }

                }
                //二级域名生效
                if (msgContent.contains("." + tmpDomain)) {
                    boolean isMatchChildDomain = domainList.stream().anyMatch(e -> e.getDomain().contains("." + tmpDomain));
                    if (!isMatchChildDomain) {
                        continue;
                    }
                }

                domainList.add(cacheBO);
            }
        }
        return domainList;
    }

    /**
     * Only ASCII letters and digits count as joining characters, so Chinese text or punctuation
     * next to a domain does not block it.
     */
    private boolean isAsciiLetterOrDigit(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    /**
     * 取第一个非空扩展码及其模式
     *
     * @param signValueList
     * @return
     */
    private String getFirstExtCode(List<SpSignExtendCacheBO> signValueList) {
        // Null or empty input gives null, not a JSON string.
        if (CollectionUtil.isEmpty(signValueList)) {
            return null;
        }
        String extCode = null;
        Integer fixedExtend = null;
        for (SpSignExtendCacheBO cacheBO : signValueList) {
            String itemExtCode = cacheBO.getExtCode();
            if (StringUtils.isNotBlank(itemExtCode)) {
                extCode = itemExtCode;
                // mode must parse as an int; a null or non-numeric mode throws
                // NumberFormatException, which reaches the catch in validSignLimit.
                fixedExtend = Integer.parseInt(cacheBO.getMode());
                break;
            }
        }
        // Example: first non-blank extCode "01" with mode "1" gives {"extCode":"01","extMode":1}.
        // If no entry has an extension code, both values stay null, and fastjson leaves null
        // values out by default.
        return new JSONObject().fluentPut("extCode", extCode).fluentPut("extMode", fixedExtend).toJSONString();
    }

    /**
     * A template without "&*&" must appear as a plain substring. Otherwise each "&*&" is rewritten
     * before matchTemplate, and spId must parse as a long.
     */
    public Boolean matchesTemplate(String contentTemplate, String content, String spId) {
        Boolean matched = false;
        if (StringUtils.isBlank(contentTemplate)) {
            return matched;
        }
        if (contentTemplate != null && !"".equals(contentTemplate.trim())) {
            if (!contentTemplate.contains("&*&")) {
                if (content.contains(contentTemplate)) {
                    matched = true;
                    return matched;
                }
            } else {
                String template = contentTemplate.replace("&*&", "%%,%%{300}%%,%%");
                // A non-numeric spId throws NumberFormatException from Long.valueOf. Inside
                // validSignLimit's template filter, that ends in the catch-all pass result.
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
