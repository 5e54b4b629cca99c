package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PacketUtil {
    private PacketUtil() {
    }

    /**
     * A packet carrying the structure, for the servant and command.
     */
    public static Packet build(JceStruct struct, int servant, String command) {
        JceOutputStream os = new JceOutputStream();
        struct.writeTo(os);
        return new Packet(servant, command, os.toByteArray());
    }

    /**
     * The packet in the data; an IllegalStateException when the data is not one.
     */
    public static Packet parse(byte[] data) {
        if (data.length < 4 || ByteBuffer.wrap(data).getInt() != data.length) {
            throw new IllegalStateException("not a packet: " + data.length + " bytes");
        }
        JceInputStream is = new JceInputStream(Arrays.copyOfRange(data, 4, data.length));
        int servant = is.read(0, 0, true);
        String command = is.read(1, true);
        byte[] body = (byte[]) is.read(new byte[0], 2, true);
        return new Packet(servant, command, body);
    }
}
