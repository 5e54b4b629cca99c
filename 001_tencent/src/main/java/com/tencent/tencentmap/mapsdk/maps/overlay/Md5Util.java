/*
 * Hex MD5 digests of byte arrays, with the platform's MessageDigest.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    private Md5Util() {
    }

    /**
     * The MD5 of the data in lower-case hex.
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte, masked to 0..255, becomes two hex digits, so the 16-byte digest gives
                // 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
