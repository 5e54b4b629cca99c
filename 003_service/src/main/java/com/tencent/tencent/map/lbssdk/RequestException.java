package com.tencent.tencent.map.lbssdk;

/** A server answered a request with a failure status. */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
