package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 全景数据下载及本地缓存读取
 *
 */
public final class StreetViewStore {
    public static StreetViewStore instance = null;
    public HttpDownloader loader = new HttpDownloader();
    int bytesRead;

    private StreetViewStore() {
    }

    /**
     * Lazily creates the single shared store on first call; every later call returns that same
     * object.
     */
    public static StreetViewStore getInstance() {
        if (instance == null) {
            instance = new StreetViewStore();
        }
        return instance;
    }

    /**
     * 读取街景简单信息
     *
     * @param path 本地存储地址
     * @return 是否成功读取
     */
    static boolean readStreetInfo(String path, DataCallback callback) {
        // 读取street_info数据
        InputStream is = ViewUtil.openFile(path, "street_info.dat");
        if (is == null)
            return false;
        boolean result = callback.onInputStream(is);

        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    boolean readThumbnail(String path, ViewType viewType, DataCallback callback) {
        InputStream is = ViewUtil.openFile(path, thumbFileName(viewType));
        if (is == null) {
            return false;
        }
        boolean result = callback.onInputStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the items whose cache file is missing or that fail to parse it, in input order. The
     * result is empty when every tile is cached.
     */
    ArrayList<TileItem> filterUncached(String cacheDir, ViewType viewType, ArrayList<TileItem> items) {
        ArrayList<TileItem> uncached = new ArrayList<TileItem>();
        for (TileItem item : items) {
            // 添加未缓存的和解析失败的
            InputStream is = ViewUtil.openFile(cacheDir, tileFileName(item, viewType));
            if (is == null || !item.onInputStream(is)) {
                uncached.add(item);
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uncached;
    }

    /**
     * Only CUBE changes mtype; every other view type sends "mobile".
     */
    static void appendMapType(StringBuffer sb, ViewType viewType) {
        String t = "mobile";
        switch (viewType) {
            case CUBE:
                t = "mobile-cube";
                break;
            default:
                break;
        }
        sb.append("&mtype=").append(t);
    }

    /**
     * The name uses the enum ordinal, so reordering ViewType makes existing cache files match a
     * different view type.
     */
    static String thumbFileName(ViewType viewType) {
        return "thumb_" + viewType.ordinal() + ".dat";
    }

    /**
     * Layout is ordinal_level_x_y.dat. For example, ordinal 1, level 2 and position (3,4) give
     * "1_2_3_4.dat".
     */
    static String tileFileName(TileItem item, ViewType viewType) {
        return viewType.ordinal() + "_" + item.level + "_" + item.position.x + "_" + item.position.y + ".dat";
    }

    static String datFileName(String name) {
        return name + ".dat";
    }
}
