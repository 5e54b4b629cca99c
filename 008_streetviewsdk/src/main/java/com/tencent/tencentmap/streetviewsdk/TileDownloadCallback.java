/*
 * Parses a batched tile response and gives each image to the matching tile in request order. The
 * stream holds a 4-byte count n, then n 4-byte lengths, then n image bodies. Each body goes to
 * tiles.get(i); it is cached under the tile's file name if the tile accepts it, and otherwise only
 * that tile is failed. A reported download failure is passed to every tile in the list.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 瓦片下载回调接受实现
 */

final class TileDownloadCallback implements HttpDownloader.DownloadCallback {

    private ArrayList tiles;
    private ModelType viewType;
    private String cacheDir;

    TileDownloadCallback(StreetViewStore owner, ArrayList tiles, ModelType view, String dir) {
        this.owner = owner;
        this.tiles = tiles;
        viewType = view;
        cacheDir = dir;
    }

    @Override
    public void onStream(int contentLen, InputStream is) throws IOException {
        // 解数据包
        byte[] buff = new byte[4];
        int readCount = 0;
        // read may return fewer bytes than asked, so the loop runs until all four bytes arrive;
        // reaching the end of the stream first is treated as corrupt data.
        while (readCount < buff.length) {
            int r = is.read(buff, readCount, buff.length - readCount);
            if (r < 0) {
                throw new IOException("data error");
            }
            readCount += r;
        }
        int n = ViewUtil.bytesToInt(buff, 0);
        owner.bytesRead += readCount;
        // 返回:n个瓦块图片
        new StringBuilder("返回:").append(n).append("个瓦块图片");
        // n must fit the requested list because body i is matched to tiles.get(i). For example, 3
        // tiles allow n from 0 to 3, and an n below the list size leaves the trailing tiles with
        // no callback.
        if (n < 0 || n > tiles.size()) {
            throw new IOException("data error");
        }
        // 读出tile长度
        int[] len = new int[n];
        long total = 0;
        for (int i = 0; i < len.length; i++) {
            buff = new byte[4];
            readCount = 0;
            while (readCount < buff.length) {
                int r = is.read(buff, readCount, buff.length - readCount);
                if (r < 0) {
                    throw new IOException("data error");
                }
                readCount += r;
            }
            owner.bytesRead += readCount;
            len[i] = ViewUtil.bytesToInt(buff, 0);
            if (len[i] < 0) {
                throw new IOException("data error");
            }
            // total is a long, so summing many lengths cannot overflow. When contentLen is
            // positive, lengths that add up to more than it are rejected before any body is read.
            total += len[i];
            if (contentLen > 0 && total > contentLen) {
                throw new IOException("data error");
            }
        }
        for (int i = 0; i < len.length; i++) {
            buff = new byte[len[i]];
            readCount = 0;
            while (readCount < buff.length) {
                int r = is.read(buff, readCount, buff.length - readCount);
                if (r < 0) {
                    throw new IOException("data error");
                }
                readCount += r;
            }
            owner.bytesRead += readCount;
            final TileItem tile = (TileItem) tiles.get(i);
            boolean ok = tile.onData(buff);
            if (ok) {
                String name = StreetViewStore.tileFileName(tile, viewType);
                boolean saved = ViewUtil.saveFile(cacheDir, name, buff);
                if (saved) {
                    new StringBuilder("存储tile:").append(name).append(saved);
                }
            } else {
                tile.onException(new Exception(tile.toString() + "加载瓦片图片失败"));
            }
        }
    }

    @Override
    public void onFailure(String url, Exception exception) {
        exception.printStackTrace();
        Iterator tilesIterator = tiles.iterator();
        while (tilesIterator.hasNext()) {
            TileItem tile = (TileItem) tilesIterator.next();
            tile.onException(exception);
        }
    }

    private StreetViewStore owner;
}
