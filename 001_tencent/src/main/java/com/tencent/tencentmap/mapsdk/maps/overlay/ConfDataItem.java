/*
 * One configuration item returned by the server: its name, result code, change flag, version,
 * compression flag, raw bytes and MD5 text. Fields are written and read in tag order 0 to 6; name
 * and ret are required on read and the rest are optional. ConfigManager treats updated == 1 as new
 * data being available and zipped == 1 as a sign to inflate the bytes before checking md5.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public final class ConfDataItem extends JceStruct implements Cloneable {

    public String name = "";
    public int ret = 0;
    public int updated = 0;
    public int version = 0;
    public int zipped = 0;
    public byte[] data = null;
    public String md5 = "";

    public ConfDataItem() {
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        ConfDataItem t = (ConfDataItem) o;
        return (ObjectUtil.equal(this.name, t.name)
                && ObjectUtil.equal(this.ret, t.ret)
                && ObjectUtil.equal(this.updated, t.updated)
                && ObjectUtil.equal(this.version, t.version)
                && ObjectUtil.equal(this.zipped, t.zipped)
                && ObjectUtil.equal(this.data, t.data)
                && ObjectUtil.equal(this.md5, t.md5));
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
        os.write(this.ret, 1);
        os.write(this.updated, 2);
        os.write(this.version, 3);
        os.write(this.zipped, 4);

        // Null data and md5 are left out of the stream. A fresh item has data null and md5 "", so
        // it writes tags 0 to 4 and tag 6.
        if (null != this.data) {
            os.write(this.data, 5);
        }

        if (null != this.md5) {
            os.write(this.md5, 6);
        }

    }


    /**
     * One-byte prototype shared by every instance, created on the first readFrom and passed to
     * is.read for tag 5.
     */
    static byte[] defaultData;

    @Override
    public void readFrom(JceInputStream is) {
        // Tags 0 and 1 are required and tags 2 to 6 may be absent. The int reads pass the current
        // field values along with their tags.
        this.name = is.read(0, true);
        this.ret = is.read(ret, 1, true);
        this.updated = is.read(updated, 2, false);
        this.version = is.read(version, 3, false);
        this.zipped = is.read(zipped, 4, false);
        if (null == defaultData) {
            defaultData = new byte[1];
            defaultData[0] = 0;
        }

        this.data = (byte[]) is.read(defaultData, 5, false);
        this.md5 = is.read(6, false);

    }

    @Override
    public void display(StringBuilder sb, int level) {
        JceDisplayer ds = new JceDisplayer(sb, level);
        ds.display(this.name, "sName");
        ds.display(this.ret, "iRet");
        ds.display(this.updated, "iUpdated");
        ds.display(this.version, "iVersion");
        ds.display(this.zipped, "iZipped");
        ds.display(this.data, "vConfData");
        ds.display(this.md5, "sMd5");
    }


}
