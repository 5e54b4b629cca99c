/*
 * Raw response bytes plus a charset name, GBK unless set. toString decodes with that charset and
 * returns an empty string if decoding throws, for example when data is null.
 */
package com.tencent.tencentmap.streetviewsdk;

public final class ResponseData {
    public byte[] data;
    public String charset = "GBK";

    @Override
    public final String toString() {
        try {
            return new String(this.data, this.charset);
        } catch (Exception e) {
            return "";
        }
    }
}
