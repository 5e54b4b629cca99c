/*
 * Walks a byte buffer field by field. Each read first calls seek, which leaves the position at the
 * value of the wanted tag. A structure is read by a fresh instance's readFrom, which calls these
 * read methods again, then by skipToStructEnd. Reads must ask for tags in increasing order,
 * because seek only moves forward.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads fields written by JceOutputStream, in tag order. A field that is not there gives the
 * default (null for text, arrays and lists), or an IllegalStateException when it is required;
 * fields the reader does not ask for are skipped.
 */
public class JceInputStream {
    private final ByteBuffer in;
    /**
     * Must match the charset the writer used for text; setEncoding affects only strings read after
     * it.
     */
    private Charset encoding = Charset.forName("UTF-8");

    public JceInputStream(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    public void setEncoding(String charset) {
        encoding = Charset.forName(charset);
    }

    public int read(int defaultValue, int tag, boolean required) {
        if (!seek(tag, JceOutputStream.INT, required)) {
            return defaultValue;
        }
        return in.getInt();
    }

    public String read(int tag, boolean required) {
        if (!seek(tag, JceOutputStream.STRING, required)) {
            return null;
        }
        return new String(readBlock(), encoding);
    }

    /**
     * A byte array when the prototype is one, a structure like the prototype, or a list of
     * structures like the prototype list's first element.
     */
    public Object read(Object prototype, int tag, boolean required) {
        if (prototype instanceof byte[]) {
            return seek(tag, JceOutputStream.BYTES, required) ? readBlock() : null;
        }
        if (prototype instanceof List) {
            if (!seek(tag, JceOutputStream.LIST, required)) {
                return null;
            }
            // The prototype list must hold at least one element, because get(0) on an empty list
            // throws. Elements are read under tag 0 and required, as the writer writes them.
            Object element = ((List<?>) prototype).get(0);
            int count = in.getInt();
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < count; i++) {
                list.add(read(element, 0, true));
            }
            return list;
        }
        if (!seek(tag, JceOutputStream.STRUCT_BEGIN, required)) {
            return null;
        }
        JceStruct struct = newLike((JceStruct) prototype);
        struct.readFrom(this);
        // Consumes any fields readFrom did not ask for, plus the end head, so the caller's next
        // read starts after this structure.
        skipToStructEnd();
        return struct;
    }

    private static JceStruct newLike(JceStruct prototype) {
        try {
            // The structure's class needs a no-argument constructor; otherwise the read fails with
            // IllegalStateException.
            return prototype.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + prototype.getClass(), e);
        }
    }

    /**
     * Moves to the field with the tag; false when the structure has none.
     */
    private boolean seek(int tag, int type, boolean required) {
        try {
            while (in.hasRemaining()) {
                int start = in.position();
                int head = in.get() & 0xff;
                int fieldType = head & 0x0f;
                // A high nibble of 15 means the tag is in the next byte. For example, 0xF1
                // followed by 0x14 is tag 20 with type STRING.
                int fieldTag = head >> 4 == 15 ? in.get() & 0xff : head >> 4;
                // Tags rise within a structure, so a larger tag or an end head means the wanted
                // tag is absent. The position is rewound so the next read sees this head again.
                // Seeking tag 3 over tags 1, 2 and 5 skips 1 and 2, then stops at 5.
                if (fieldType == JceOutputStream.STRUCT_END || fieldTag > tag) {
                    in.position(start);
                    break;
                }
                if (fieldTag == tag) {
                    if (fieldType != type) {
                        throw new IllegalStateException("field " + tag + " has type " + fieldType + ", not " + type);
                    }
                    return true;
                }
                skip(fieldType);
            }
        } catch (BufferUnderflowException e) {
            // Truncated data surfaces as IllegalStateException rather than a buffer exception.
            throw new IllegalStateException("data ends inside field " + tag, e);
        }
        if (required) {
            throw new IllegalStateException("required field " + tag + " is missing");
        }
        return false;
    }

    private void skip(int type) {
        switch (type) {
            case JceOutputStream.INT:
                in.getInt();
                break;
            case JceOutputStream.STRING:
            case JceOutputStream.BYTES:
                readBlock();
                break;
            case JceOutputStream.LIST:
                for (int i = in.getInt(); i > 0; i--) {
                    // List elements are written under tag 0, so each has a one-byte head.
                    int head = in.get() & 0xff;
                    skip(head & 0x0f);
                }
                break;
            case JceOutputStream.STRUCT_BEGIN:
                skipToStructEnd();
                break;
            default:
                throw new IllegalStateException("unknown field type " + type);
        }
    }

    private void skipToStructEnd() {
        while (true) {
            int head = in.get() & 0xff;
            if (head >> 4 == 15) {
                // Drops the extended tag byte; only the type matters when skipping.
                in.get();
            }
            if ((head & 0x0f) == JceOutputStream.STRUCT_END) {
                return;
            }
            skip(head & 0x0f);
        }
    }

    private byte[] readBlock() {
        // A 4-byte length comes before the bytes.
        byte[] block = new byte[in.getInt()];
        in.get(block);
        return block;
    }
}
