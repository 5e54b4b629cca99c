/*
 * isEmpty returns true for null or for text that trim reduces to length zero, such as a string of
 * spaces.
 */
package com.tencent.tencentmap.streetviewsdk;

/**
 * 字符串工具类，用户处理字符串相关的业务。
 */
public class StringUtils {
    /**
     * 判断字符串是否为空。
     * @param str
     * @return true空，false非空。
     */
    public static boolean isEmpty(String str) {
        if ( str==null || str.trim().length() == 0 ) {
			return true;
		}
        
        return false;
    }
}
