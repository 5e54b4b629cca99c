package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A structure of the config service's wire format: numbered fields, written and read in the order
 * of their tags.
 */
public abstract class JceStruct {
    public abstract void writeTo(JceOutputStream os);

    public abstract void readFrom(JceInputStream is);

    public abstract void display(StringBuilder sb, int level);
}
