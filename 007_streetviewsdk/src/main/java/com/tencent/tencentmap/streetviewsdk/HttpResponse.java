/*
 * Holds response bytes and a charset that defaults to GBK; toString decodes with it and returns an
 * empty string on any failure, such as null data.
 */
package com.tencent.tencentmap.streetviewsdk;

/**
 * Http 请求返回结果。
 */
public class HttpResponse {
    public String charset = "GBK"; // 字符集。
    public byte[] data; // 数据。

    /**
     * 按照字符集转化为字符串。
     * @return
     */
    @Override
    public String toString() {
        try {
            return new String(data, charset);
        } catch (Exception e) {
            return "";
        }
    }
}
