/*
 * Reads street-view data back from the local file cache and builds the file names that the
 * download callbacks save under. Each read opens a cached file, lets a DataCallback or Tile parse
 * the stream, and then closes it. bytesRead is a running byte count that TileDownloadCallback adds
 * to.
 */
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
    public HttpLoader loader = new HttpLoader();
    int bytesRead;

    private StreetViewStore() {
    }

    /**
     * The instance is created on the first call, and later calls return that same instance.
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
        InputStream is = StreetFileCache.open(path, "street_info.dat");
        // Returns false when no cached file can be opened; otherwise the result is whatever the
        // callback's parse reports.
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

    boolean readThumbnail(String path, ModelType viewType, DataCallback callback) {
        InputStream is = StreetFileCache.open(path, thumbFileName(viewType));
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
     * Returns the tiles that still need downloading: those with no cached file and those whose
     * cached file the tile fails to parse. A tile that parses its cached file is left out of the
     * result.
     */
    ArrayList<Tile> filterUncached(String cacheDir, ModelType viewType, ArrayList<Tile> items) {
        ArrayList<Tile> uncached = new ArrayList<Tile>();
        for (Tile item : items) {
            // 添加未缓存的和解析失败的
            InputStream is = StreetFileCache.open(cacheDir, tileFileName(item, viewType));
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
     * CUBE requests mtype=mobile-cube, and every other view type uses mobile.
     */
    static void appendMapType(StringBuffer sb, ModelType viewType) {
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
     * The name uses the enum ordinal, so reordering ModelType makes existing cache files match a
     * different view type.
     */
    static String thumbFileName(ModelType viewType) {
        return "thumb_" + viewType.ordinal() + ".dat";
    }

    /**
     * For example, ordinal 1, level 3 and grid (4, 5) give 1_3_4_5.dat; like thumbFileName, this
     * name depends on enum order.
     */
    static String tileFileName(Tile item, ModelType viewType) {
        return viewType.ordinal() + "_" + item.level + "_" + item.gridPos.x + "_" + item.gridPos.y + ".dat";
    }

    static String datFileName(String name) {
        return name + ".dat";
    }
}
