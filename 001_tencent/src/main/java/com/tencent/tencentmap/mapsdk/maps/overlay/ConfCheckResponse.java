/*
 * Reply message for a configuration check: a result code at required tag 0 and an optional list of
 * ConfDataItem entries at tag 1. writeTo serializes it, readFrom parses it and display prints it.
 * ConfigManager.fetchConfig reads one of these from the response body and uses only the first
 * entry of its list.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

public final class ConfCheckResponse extends JceStruct implements Cloneable {

    public int ret = 0;
    public ArrayList<ConfDataItem> confInfos = null;

    public ConfCheckResponse() {
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        ConfCheckResponse t = (ConfCheckResponse) o;
        return (ObjectUtil.equal(this.ret, t.ret)
                && ObjectUtil.equal(this.confInfos, t.confInfos));
    }

    @Override
    public int hashCode() {
        try {
            throw new Exception("Need define key first!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException ex) {
            assert false;
        }
        return o;
    }

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(this.ret, 0);
        // A null list is left out of the stream, which readFrom accepts because tag 1 is optional.
        if (null != this.confInfos) {
            os.write(this.confInfos, 1);
        }
    }

    /**
     * Shared prototype list holding one blank ConfDataItem, created lazily on the first readFrom
     * and passed to is.read for tag 1.
     */
    static ArrayList<ConfDataItem> defaultItems;

    @Override
    public void readFrom(JceInputStream is) {
        this.ret = is.read(ret, 0, true);
        if (null == defaultItems) {
            defaultItems = new ArrayList<ConfDataItem>();
            ConfDataItem defaultItem = new ConfDataItem();
            defaultItems.add(defaultItem);
        }
        // When no list arrives, confInfos gets whatever is.read returns for a missing optional
        // tag, so callers check for null and for an empty list.
        this.confInfos = (ArrayList<ConfDataItem>) is.read((Object) defaultItems, 1, false);
    }

    @Override
    public void display(StringBuilder sb, int level) {
        JceDisplayer ds = new JceDisplayer(sb, level);
        ds.display(this.ret, "iRet");
        ds.display(this.confInfos, "vConfInfos");
    }


}
