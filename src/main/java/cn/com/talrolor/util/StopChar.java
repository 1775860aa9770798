/*
 * Treats the section sign as the only illegal character and tests single characters against that
 * set.
 */
package cn.com.talrolor.util;

import cn.hutool.core.collection.CollUtil;

import java.util.Set;

/**
 * 判断有非法字符的情况
 *
 */
public class StopChar {
	
    public static final Set<Character> STOP_WORD = CollUtil.newHashSet('§');


    /**
     * 是否有非法字符
     */
    public static boolean isStopChar(char ch) {
        return STOP_WORD.contains(ch);
    }


    /**
     * 无非法字符
     */
    public static boolean isNotStopChar(char ch) {
        return false == isStopChar(ch);
    }
}
