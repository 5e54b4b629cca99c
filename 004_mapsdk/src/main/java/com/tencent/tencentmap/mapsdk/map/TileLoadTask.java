/*
 * Fetches one batch of tiles for a TileLayer and stores each tile's bytes back into that layer.
 * buildUrl puts the batch coordinates into the URL built by the layer options. parseResponse hands
 * the body to decodeBundle and verifyBundle, which either treat it as one image or split it as a
 * multi-tile bundle. Each stored tile is passed to the layer's requestTile so it gets drawn.
 * setLayer must be called before the task runs, because buildUrl and storeTile both use the layer.
 */
package com.tencent.tencentmap.mapsdk.map;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;

class TileLoadTask extends BaseTask
{
    private TileLayer layer = null;
    /**
     * Chooses single-image or bundle parsing in verifyBundle; downloadBatch sets it.
     */
    public MapType mapType = MapType.NONE;
    /**
     * Scratch space for the bundle header; its 1024 bytes cap a bundle at 255 tiles, since (1024 -
     * 4) / 4 = 255.
     */
    private byte[] buffer = new byte[1024];

    public TileLoadTask(ArrayList<TileCoord> coords) {
        super(coords);
    }

    public void setLayer(TileLayer layer)
    {
        this.layer = layer;
    }

    /**
     * Returns null when there are no coords or no payload. TileLayer.downloadBatch treats null as a failed
     * download.
     */
    protected Boolean decodeBundle(byte[] bytLoad)
    {
        if (coords == null)
        {
            return null;
        }

        if (bytLoad == null)
        {
            return null;
        }

        boolean boResult = verifyBundle(bytLoad);
        if (bytLoad != null)
        {
            bytLoad = null;
        }

        return boResult;
    }

    private boolean verifyBundle(byte[] bytLoad)
    {
        if (bytLoad == null)
        {
            return false;
        }

        // For these types the body is a single image, stored under the first coordinate only.
        if (mapType == MapType.GOOGLE || mapType == MapType.TENCENT_SATELLITE)
        {
            return storeTile(bytLoad, coords.get(0));
        }

        int payloadLength = 0;
        byte[] bytData = null;

        payloadLength = bytLoad.length;

        if (payloadLength < 4)
        {
            return false;
        }

        System.arraycopy(bytLoad, 0, buffer, 0, 4);

        // Reads a little-endian 32-bit tile count; (b + 256) % 256 turns each signed byte into
        // 0..255.
        int pSize = (buffer[0] + 256) % 256 | ((buffer[1] + 256) % 256) << 8 | ((buffer[2] + 256) % 256) << 16 | ((buffer[3] + 256) % 256) << 24;

        // The count must match the requested tiles, which ties each payload to the coordinate at
        // the same index.
        if (pSize != coords.size())
        {
            return false;
        }

        // The header must fit both the scratch buffer and the body.
        if (pSize < 0 || pSize > (buffer.length - 4) / 4 || pSize > (payloadLength - 4) / 4)
        {
            return false;
        }

        int[] perlen = new int[pSize];

        System.arraycopy(bytLoad, 4, buffer, 4, 4 * pSize);

        for (int i = 0; i < pSize; i++)
        {
            int idx = (4 + i * 4);
            perlen[i] = (buffer[idx] + 256) % 256 | ((buffer[idx + 1] + 256) % 256) << 8 | ((buffer[idx + 2] + 256) % 256) << 16 | ((buffer[idx + 3] + 256) % 256) << 24;
        }

        // Payloads follow the header back to back. Example with 2 tiles: the header is 12 bytes,
        // and lengths 100 and 200 put the payloads at 12..111 and 112..311.
        int iTotalIndex = 4 * (1 + pSize);

        boolean boResult = false;

        for (int i = 0; i < pSize; i++)
        {
            // A zero or out-of-range length makes sliceBytes return null, which storeTile counts
            // as a failure.
            bytData = sliceBytes(bytLoad, perlen[i], iTotalIndex);

            iTotalIndex += perlen[i];

            boResult = storeTile(bytData, coords.get(i));

            // Stops at the first failing tile; earlier tiles stay stored and already queued for
            // drawing.
            if (!boResult)
            {
                return false;
            }
        }

        return true;
    }

    byte[] sliceBytes(byte[] bytLoad, int len, int iTotalIndex)
    {
        if (bytLoad == null)
        {
            return null;
        }

        if (len <= 0)
        {
            return null;
        }

        // Written as len > length - index so that index plus len cannot overflow int.
        if (iTotalIndex < 0 || iTotalIndex > bytLoad.length || len > bytLoad.length - iTotalIndex)
        {
            return null;
        }

        byte[] bytData = null;

        bytData = new byte[len];

        System.arraycopy(bytLoad, iTotalIndex, bytData, 0, len);

        return bytData;
    }

    @Override
    protected String buildUrl()
    {
        int iSize = coords.size();

        if (iSize <= 0)
        {
            return null;
        }

        // Example: tiles (1,2,3) and (4,5,3) give [1, 2, 3, 4, 5, 3].
        int[] iParas = new int[coords.size() * 3];

        for (int i = 0; i < iSize; i++)
        {
            iParas[3 * i] = coords.get(i).x;
            iParas[3 * i + 1] = coords.get(i).y;
            iParas[3 * i + 2] = coords.get(i).zoom;
        }

        String strUrl = layer.options.formatUrl(layer.getBatchSize(), iParas);

        iParas = null;

        return strUrl;
    }

    private boolean storeTile(byte[] bytImg, TileCoord tileSingle)
    {
        if (bytImg == null)
        {
            return false;
        }

        // An empty image counts as success but is neither stored nor queued for drawing.
        if (bytImg.length <= 0)
        {
            return true;
        }

        StringBuilder strBuildKey = new StringBuilder();

        strBuildKey.append(tileSingle.x);
        strBuildKey.append("-");
        strBuildKey.append(tileSingle.y);
        strBuildKey.append("-");
        strBuildKey.append(tileSingle.zoom);

        boolean boResult = layer.tileSource.storeBytes(bytImg, strBuildKey.toString());

        if (!boResult)
        {
            bytImg = null;
            return false;
        }

        // Queues the tile so the next draw takes its bitmap from tileSource.
        layer.requestTile(tileSingle);

        if (layer.batchLoad)
        {
            if (layer.tileStore != null)
            {
                layer.tileStore.put(bytImg, tileSingle.x, tileSingle.y, tileSingle.zoom);
            }
        }

        bytImg = null;

        return true;
    }

    @Override
    protected Object parseResponse(byte[] bytLoad) throws IOException, JSONException
    {
        return decodeBundle(bytLoad);
    }

}
