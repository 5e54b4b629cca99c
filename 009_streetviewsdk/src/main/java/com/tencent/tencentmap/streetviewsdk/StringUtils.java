package com.tencent.tencentmap.streetviewsdk;

public class StringUtils {

	/**
	 * True for null, empty, or whitespace-only strings, where trim drops characters up to U+0020.
	 */
	public static boolean isBlank(String paramString) {
		return (paramString == null) || (paramString.trim().length() == 0);
	}
}
