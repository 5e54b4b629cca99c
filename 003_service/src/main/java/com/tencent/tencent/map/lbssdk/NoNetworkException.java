package com.tencent.tencent.map.lbssdk;

/** The device has no active network. */
public class NoNetworkException extends Exception {
    public NoNetworkException() {
        super("no active network");
    }
}
