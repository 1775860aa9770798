/*
 * Fills ${name} placeholders by plain string replacement.
 */
package cn.com.talrolor.sms.util;

import java.util.Map;

/**
 * 模板变量替换：模板中的 ${name} 换成 params 中同名的值，没有值的变量原样保留
 */
public class ReplaceUtils {

    public static String ReplaceStr(String template, Map<String, Object> params) {
        String result = template;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns a null value into "null". Empty params return the template
            // unchanged.
            result = result.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }
}
