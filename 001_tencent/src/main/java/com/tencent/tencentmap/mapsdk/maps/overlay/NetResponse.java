package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The body of a server's reply.
 */
public class NetResponse {
    public final byte[] data;

    public NetResponse(byte[] data) {
        this.data = data;
    }
}
