/*
 * Decides whether SMS content satisfies any whitelist word entry in a JSONObject keyed by entry
 * id; one eagerly created instance serves all callers and holds no per-call state.
 */
package cn.com.talrolor.sms.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpWhiteWordValidator {

    private final Logger logger = LoggerFactory.getLogger(SpWhiteWordValidator.class);

    private static final SpWhiteWordValidator instance = new SpWhiteWordValidator();

    private static final String WORD_SPLIT_SYMBOL = "%;%";

    private SpWhiteWordValidator(){}

    public static SpWhiteWordValidator getInstance(){
        return instance;
    }

    /**
     * 白名单词库可多条，每一条词库按照%;%分割；
     * 一条词库中所有词都包含在内容中，则该词库匹配成功
     * 任意一条词库匹配成功，则匹配成功
     * 校验异常时按匹配成功处理
     */
    public boolean doValid(JSONObject words, String content, String spId){
        try {
            for (Map.Entry<String, Object> entry : words.entrySet()) {
                String wordId = entry.getKey();
                Object value = entry.getValue();
                if (value == null){
                    continue;
                }

                // split takes a regex, but "%;%" has no metacharacters, so it splits literally.
                // Example: "a%;% b" gives ["a","b"], and content "xaxb" matches. An entry of only
                // separators or spaces gives no parts and is skipped.
                String wordDetail = value.toString();
                // 提取有效关键字列表（过滤空值）
                List<String> validParts = Arrays.stream(wordDetail.split(WORD_SPLIT_SYMBOL))
                        .map(String::trim)
                        .filter(part -> !part.isEmpty())
                        .collect(Collectors.toList());

                if (validParts.isEmpty()){
                    continue;
                }

                // 检查是否包含所有有效关键字
                boolean isMatch = validParts.stream().allMatch(content::contains);
                if (isMatch) {
                    logger.info("spId" + spId + ",content:" + content + ",match word:" + wordDetail+",id:" + wordId);
                    return true;
                }
            }

            // 遍历结束未找到匹配
            return false;
        } catch (Exception e) {
            // A null words, or a null content once an entry has parts, ends here through a
            // NullPointerException, so such calls return true.
            logger.error("SpWhiteWordValidator doValid exception, spId:" + spId + ",content:" + content, e);
            return true;
        }
    }
}
