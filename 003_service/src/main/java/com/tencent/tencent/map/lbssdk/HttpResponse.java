package com.tencent.tencent.map.lbssdk;

/** A server's answer: its body and the charset its text is in. */
public final class HttpResponse {
    public byte[] body = new byte[0];
    public String charset = "UTF-8";
}
