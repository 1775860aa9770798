/*
 * Decides whether an sp's logistics anti-fraud configuration blocks a message. It first looks for
 * any logistics word in the content, and only when one is found does it look for any fraud word.
 * When both are found it logs the pair of words and returns 1; in every other case it returns 0.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.SmsLogisticsPreventFraudBO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物流反诈处理：物流短信(含物流词)又含诈骗词时返回1(拦截)，否则返回0
 */
public class SmsLogisticsDisposeHandler {

    private static final Logger log = LoggerFactory.getLogger(SmsLogisticsDisposeHandler.class);

    private static final SmsLogisticsDisposeHandler instance = new SmsLogisticsDisposeHandler();

    public static SmsLogisticsDisposeHandler getInstance() {
        return instance;
    }

    public int dispose(SmsLogisticsPreventFraudBO config, String content, String taskId, String mobiles) {
        String logisticsWord = firstHit(config.getLogisticsWords(), content);
        if (logisticsWord == null) {
            return 0;
        }
        String fraudWord = firstHit(config.getFraudWords(), content);
        if (fraudWord == null) {
            return 0;
        }
        log.info(taskId + ",物流反诈拦截,配置:" + config.getId() + ",物流词:" + logisticsWord + ",诈骗词:" + fraudWord
                + ",mobiles:" + mobiles);
        return 1;
    }

    /**
     * Splits words on commas and returns the first entry, in list order, that the content
     * contains. Blank entries are skipped, entries are not trimmed, and a blank word list gives
     * null.
     */
    private String firstHit(String words, String content) {
        if (StringUtils.isBlank(words)) {
            return null;
        }
        for (String word : words.split(",")) {
            if (StringUtils.isNotBlank(word) && content.contains(word)) {
                return word;
            }
        }
        return null;
    }
}
