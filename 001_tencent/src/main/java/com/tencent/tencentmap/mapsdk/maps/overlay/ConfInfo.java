/*
 * Describes one configuration item in a check request: its name, the version the client already
 * holds, and a flag that asks for the data. It writes tags 0 to 2 in order; on read, name and
 * version are required and dataFlag may be absent. ConfigManager.buildRequest sets dataFlag to 1
 * when it wants the bytes returned and to 0 for a version probe.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public final class ConfInfo extends JceStruct implements Cloneable {

    public String name = "";
    /**
     * The client's current version; ConfigManager sends -1 before any version has been stored.
     */
    public int version = 0;
    public int dataFlag = 0;

    public ConfInfo() {
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        ConfInfo t = (ConfInfo) o;
        return (ObjectUtil.equal(this.name, t.name)
                && ObjectUtil.equal(this.version, t.version)
                && ObjectUtil.equal(this.dataFlag, t.dataFlag));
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
        os.write(this.name, 0);
        os.write(this.version, 1);
        os.write(this.dataFlag, 2);
    }

    @Override
    public void readFrom(JceInputStream is) {
        this.name = is.read(0, true);
        this.version = is.read(version, 1, true);
        this.dataFlag = is.read(dataFlag, 2, false);
    }

    @Override
    public void display(StringBuilder sb, int level) {
        JceDisplayer ds = new JceDisplayer(sb, level);
        ds.display(this.name, "sName");
        ds.display(this.version, "iVersion");
        ds.display(this.dataFlag, "iDataFlag");
    }


}
