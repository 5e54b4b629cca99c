package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Writes fields of the config service's wire format. Each field starts with a head byte: the tag
 * in the high four bits (15 there means the tag follows in the next byte) and the type in the low
 * four. Ints are 4 bytes big-endian; text and byte arrays have a 4-byte length before them; a list
 * has a 4-byte count and its elements under tag 0; a structure's fields stand between a begin and
 * an end head.
 */
public class JceOutputStream {
    static final int INT = 0;
    static final int STRING = 1;
    static final int BYTES = 2;
    static final int LIST = 3;
    static final int STRUCT_BEGIN = 4;
    static final int STRUCT_END = 5;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private Charset encoding = Charset.forName("UTF-8");

    public void setEncoding(String charset) {
        encoding = Charset.forName(charset);
    }

    private void head(int tag, int type) {
        try {
            if (tag < 15) {
                out.writeByte((tag << 4) | type);
            } else {
                out.writeByte(0xF0 | type);
                out.writeByte(tag);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(int value, int tag) {
        head(tag, INT);
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(String value, int tag) {
        head(tag, STRING);
        writeBlock(value.getBytes(encoding));
    }

    public void write(byte[] value, int tag) {
        head(tag, BYTES);
        writeBlock(value);
    }

    public void write(JceStruct value, int tag) {
        head(tag, STRUCT_BEGIN);
        value.writeTo(this);
        head(0, STRUCT_END);
    }

    /**
     * A list of structures.
     */
    public void write(List<? extends JceStruct> values, int tag) {
        head(tag, LIST);
        try {
            out.writeInt(values.size());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JceStruct value : values) {
            write(value, 0);
        }
    }

    private void writeBlock(byte[] block) {
        try {
            out.writeInt(block.length);
            out.write(block);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
