package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.ByteBuffer;

/**
 * One request or reply of the config service: the servant it is for, the command and the encoded
 * structure it carries. On the wire it is a 4-byte length (of the whole packet) and then the
 * fields servant (0), command (1) and body (2).
 */
public class Packet {
    public final int servant;
    public final String command;
    private final byte[] body;

    public Packet(int servant, String command, byte[] body) {
        this.servant = servant;
        this.command = command;
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] encode(String charset) {
        JceOutputStream os = new JceOutputStream();
        os.setEncoding(charset);
        os.write(servant, 0);
        os.write(command, 1);
        os.write(body, 2);
        byte[] fields = os.toByteArray();
        return ByteBuffer.allocate(4 + fields.length).putInt(4 + fields.length).put(fields).array();
    }
}
