package com.tencent.tencentmap.streetviewsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

	/**
	 * True for null, empty, or whitespace-only strings, where trim drops characters up to U+0020.
	 */
	public static boolean isBlank(String text) {
		return (text == null) || (text.trim().length() == 0);
	}

    /**
     * 判断字符串是否为空。
     * @param str
     * @return true空，false非空。
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings also count as empty.
        if ( str==null || str.trim().length() == 0 ) {
			return true;
		}
        
        return false;
    }

	/**
	 * The value URL-encoded as UTF-8, for a request's query.
	 */
	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}
}
