/*
 * Appends a readable dump of a structure to a shared StringBuilder. Each display call writes one
 * line at this instance's depth and returns this so calls chain. A list writes its count, then has
 * each element write itself one level deeper.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.List;

/**
 * Writes a structure's fields as indented "name: value" lines, one level of tabs per depth.
 */
public class JceDisplayer {
    private final StringBuilder sb;
    private final int level;

    public JceDisplayer(StringBuilder sb, int level) {
        this.sb = sb;
        this.level = level;
    }

    private JceDisplayer line(String name, Object value) {
        for (int i = 0; i < level; i++) {
            sb.append('\t');
        }
        sb.append(name).append(": ").append(value).append('\n');
        return this;
    }

    public JceDisplayer display(int value, String name) {
        return line(name, value);
    }

    public JceDisplayer display(String value, String name) {
        return line(name, value);
    }

    public JceDisplayer display(byte[] value, String name) {
        // Shows the length only; for example, a 3-byte array prints "name: 3 bytes".
        return line(name, value == null ? "null" : value.length + " bytes");
    }

    public JceDisplayer display(List<? extends JceStruct> values, String name) {
        if (values == null) {
            return line(name, "null");
        }
        line(name, values.size() + " items");
        for (JceStruct value : values) {
            // Each element writes into the same builder one tab deeper, so nested fields line up
            // under the list's line.
            value.display(sb, level + 1);
        }
        return this;
    }
}
