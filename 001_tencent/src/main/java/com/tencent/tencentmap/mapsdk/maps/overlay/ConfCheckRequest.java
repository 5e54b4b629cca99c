/*
 * Request message that asks the server about configuration items. It holds a list of ConfInfo
 * entries, writes the list as tag 0, reads it back as a required tag 0, and prints it through
 * JceDisplayer.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

public final class ConfCheckRequest extends JceStruct implements Cloneable {

    /**
     * ConfigManager.buildRequest puts exactly one entry here through setConfInfos.
     */
    public ArrayList<ConfInfo> confInfos = null;

    public ConfCheckRequest() {
    }

    public void setConfInfos(ArrayList<ConfInfo> _confInfos) {
        this.confInfos = _confInfos;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        ConfCheckRequest t = (ConfCheckRequest) o;
        return (ObjectUtil.equal(this.confInfos, t.confInfos));
    }

    @Override
    public int hashCode() {
        // Every instance hashes to 0 after printing a stack trace, which stays consistent with
        // equals.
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
            // Object.clone gives a shallow copy, so the clone refers to the same confInfos list.
            o = super.clone();
        } catch (CloneNotSupportedException ex) {
            assert false;
        }
        return o;
    }

    @Override
    public void writeTo(JceOutputStream os) {
        os.write(this.confInfos, 0);
    }

    /**
     * Built on the first readFrom with one blank ConfInfo and shared by all instances. It is
     * handed to is.read as the prototype for the list at tag 0.
     */
    static ArrayList<ConfInfo> defaultConfInfos;

    @Override
    public void readFrom(JceInputStream is) {
        if (null == defaultConfInfos) {
            defaultConfInfos = new ArrayList<ConfInfo>();
            ConfInfo defaultInfo = new ConfInfo();
            defaultConfInfos.add(defaultInfo);
        }
        this.confInfos = (ArrayList<ConfInfo>) is.read((Object) defaultConfInfos, 0, true);
    }

    @Override
    public void display(StringBuilder sb, int level) {
        JceDisplayer ds = new JceDisplayer(sb, level);
        ds.display(this.confInfos, "vConfInfos");
    }
}
