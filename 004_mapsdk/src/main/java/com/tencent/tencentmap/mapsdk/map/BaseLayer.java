package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Canvas;

import com.tencent.tencentmap.mapsdk.map.Tiles.OffsetTileCoord;

import java.util.ArrayList;

/**
 * Provides base implementation of layers
 */
abstract class BaseLayer extends LayerConfig {

    /**
     * Null until setLayerManager is called. GridLayer checks for null before refreshing.
     */
    protected LayerManager layerManager;
    /**
     * While true, GridLayer.processNextTask returns without taking a task.
     */
    protected boolean busy = false;

    void setLayerManager(LayerManager manager) {
        this.layerManager = manager;
    }

    /**
     * Initialize the layer
     */
    protected abstract void initialize();

    /**
     * Updates the tiles of the layer for the given tiles in view
     */
    protected abstract void refreshTiles(ArrayList<OffsetTileCoord> tileInDomain, boolean boFastMove, boolean boZoom);

    /**
     * Draws layer onto canvas
     *
     * @param canv canvas to draw on
     */
    protected abstract void draw(Canvas canv);

    /**
     * Draws lower level bitmaps while tiles are missing
     *
     * @param canv canvas to draw on
     */
    protected abstract void drawPreview(Canvas canv);

    /**
     * to notify the layer to release all resources
     */
    protected abstract void release();

    /**
     * called to process next task in the queue
     */
    protected abstract void processNextTask();

    protected abstract void downloadBatch();
    
    protected abstract void drawLayer(Canvas canv);

    /**
     * Batch size used by the layer. GridLayer returns 16.
     */
    protected abstract int getBatchSize();

    /**
     * Moves tiles that hold bitmaps into the display list, then recycles the working lists.
     */
    protected abstract void collectDisplayTiles();
    
    /**
     * Empties the layer's task queues without releasing the layer.
     */
    protected abstract void clearTasks();

}
