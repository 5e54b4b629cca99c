/*
 * Two static string helpers: an emptiness test that counts null as empty, and URL encoding of
 * query values in UTF-8.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The text as a URL query value, in UTF-8.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this unencoded fallback should not occur.
            return s;
        }
    }
}
