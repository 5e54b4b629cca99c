/*
 * Tells whether text is null or holds nothing but whitespace.
 */
package com.tencent.map.lib.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        // trim() strips spaces and control characters, so "  \t" counts as empty.
        return text == null || text.trim().length() == 0;
    }
}
