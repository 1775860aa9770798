/*
 * Flags SMS content that contains phone-number-like digit runs, but only for sp IDs listed in the
 * allow_fixed_format_send_sp setting. The single instance builds its regular expressions once in
 * the constructor. validFixedFormatContent tries them in list order and reports the first one that
 * matches.
 */
package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedFormatSendUtil {
    private final Logger logger = LoggerFactory.getLogger(FixedFormatSendUtil.class);
    private static final FixedFormatSendUtil INSTANCE = new FixedFormatSendUtil();
    private final List<Pattern> patterns = new ArrayList<Pattern>();

    private FixedFormatSendUtil() {
        // 包含区号的电话号码
        patterns.add(Pattern.compile("(.|\\r|\\n)*[0-9]{3}[-－][0-9]{8}(.|\\r|\\n)*"));
        patterns.add(Pattern.compile("(.|\\r|\\n)*[0-9]{4}[-－][0-9]{8}(.|\\r|\\n)*"));
        patterns.add(Pattern.compile("(.|\\r|\\n)*[0-9]{4,5}[-－][0-9]{5,7}(.|\\r|\\n)*"));
        // 以400开头的的电话号码
        patterns.add(Pattern.compile("(.|\\r|\\n)*(400)[0-9]{7}(.|\\r|\\n)*"));
        patterns.add(Pattern.compile("(.|\\r|\\n)*(400)[-－][0-9]{7}(.|\\r|\\n)*"));
        // 以9开头的5~6位数字串
        patterns.add(Pattern.compile("(.|\\r|\\n)*9[0-9]{4}(.|\\r|\\n)*"));
        patterns.add(Pattern.compile("(.|\\r|\\n)*9[0-9]{5}(.|\\r|\\n)*"));
        // 以0开头的11位数字串
        patterns.add(Pattern.compile("(.|\\r|\\n)*0[0-9]{10}(.|\\r|\\n)*"));
        // 三段式电话号码
        patterns.add(Pattern.compile("(.|\\r|\\n)*[0-9]{3,4}[-－][0-9]{3,4}[-－][0-9]{3,5}(.|\\r|\\n)*"));
        // 7~9位数字串
        patterns.add(Pattern.compile("(.|\\r|\\n)*[0-9]{7,9}(.|\\r|\\n)*"));
    }

    public static FixedFormatSendUtil getInstance() {
        return INSTANCE;
    }

    private static final String applySpId = SystemMessage.getString("allow_fixed_format_send_sp", "");

    /**
     * 固话格式检验
     *
     * @param smsContent
     */
    public String validFixedFormatContent(String smsContent, String spId, String mdn) {
        // Returns "no_contain" when the list is empty or omits spId, "success" on a hit, and null
        // otherwise. List entries are compared exactly, spaces included. E.g. "tel 12345678" from
        // a listed sp is caught by the 7~9 digit pattern.
        if (StringUtils.isEmpty(applySpId)) {
            return "no_contain";
        }
        if (!Arrays.asList(applySpId.split(",")).contains(spId)) {
            return "no_contain";
        }
        for (final Pattern pattern : patterns) {
            final Matcher matcher = pattern.matcher(smsContent);
            if (matcher.matches()) {
                logger.info(mdn + "的内容被 " + pattern.pattern() + " 捕获,匹配成功");
                return "success";
            }
        }
        return null;
    }

}
