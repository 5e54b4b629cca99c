/*
 * Draws a heat map as 256-pixel tiles over the map. Node lists load on a one-thread executor into
 * the node grid. Map change, status and rotate events only bump a change counter, and an 80 ms
 * timer waits for the counter to settle before queuing refreshTiles as a controller action.
 * refreshTiles finds the visible tiles, reuses textures it already holds and sends the rest to a
 * one-thread load executor, where renderTile takes a cached bitmap or splats nearby nodes' kernels
 * and colours the sums. onDraw draws fading tiles under current ones, then deletes freed texture
 * names.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import com.tencent.tencentmap.mapsdk.maps.model.HeatDataNode;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class HeatMapOverlay extends Overlay2 implements MapChangeListener, MapRotateListener, MapStatusListener,HeatTile.TileFadeListener{
	private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	private int radius;
	/**
	 * Shared by all instances: each tile is rendered at 256/pixelScale pixels per side, so a value
	 * of 2 gives a 128 by 128 bitmap.
	 */
	public static int pixelScale=1;
    private final int timerPeriod = 80;
	private float[] kernel;
	private OverlayMapView mapView = null;
	private Projection projection;
    private HeatOverlayOptions.OnHeatMapReadyListener readyListener;
	private HeatOverlayOptions.IColorMapper colorMapper;
    private HeatNodeSource nodeStore;
    private HeatMapTileCache tileStore;
    /**
     * currentTiles holds tiles of the map's present level; fadingTiles holds the previous level's
     * tiles while they fade out.
     */
    ArrayList<HeatTile> currentTiles = new ArrayList<HeatTile>();
    ArrayList<HeatTile> fadingTiles = new ArrayList<HeatTile>();
    private TextureCache textureCache;
    /**
     * Set by NodesLoadTask once a node list is in the grid; until then onDraw draws nothing and so
     * requests no refresh.
     */
    private volatile boolean ready=false;
    // 加载队列
    private final BlockingQueue<Runnable> loadQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor loadExecutor;
    // 节点加载队列
    private final BlockingQueue<Runnable> nodesQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor nodesExecutor;
    private Timer refreshTimer;
    /**
     * These flags are written by listeners and the load thread and read by the timer thread, hence
     * volatile.
     */
    private volatile boolean needsRepaint=false;
    private volatile boolean needsRefresh=false;
    private volatile int changeCount=0;

	public HeatMapOverlay(OverlayMapView mapView, HeatOverlayOptions options) {
        this.readyListener = options.getOnHeatMapReadyListener();
        this.radius = options.getRadius();
        // A null colour mapper in the options falls back to DefaultColorMapper.
        if(options.getColorMapper()==null){
            this.colorMapper=new DefaultColorMapper();
        }else{
            this.colorMapper =options.getColorMapper();
        }

        this.tileStore=new HeatMapTileCache(mapView.getContext());

        // initialize must run before setNodes, since setNodes posts to the node executor created
        // there.
        initialize(mapView);

        setNodes(options.getNodes());
	}


	private void initialize(OverlayMapView mapView){
		this.mapView=mapView;
		this.projection = new Projection(mapView);

        textureCache=new TextureCache();
        nodeStore = new HeatNodeGrid(this);

        loadExecutor = new ThreadPoolExecutor(
                1, 1, 30, keepAliveUnit, loadQueue, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                // Load threads run two steps below normal priority, so tile rendering yields to
                // other work.
                thread.setPriority(Thread.NORM_PRIORITY - 2);
                return thread;
            }
        });

        nodesExecutor = new ThreadPoolExecutor(
                1, 1, 30, keepAliveUnit, nodesQueue);

        // The kernel depends on radius, which the constructor sets before calling initialize; it
        // is built once and kept.
        computeKernel();

        refreshTimer=new Timer();
        // First tick after one period, then every 80 ms, on the Timer's own thread.
        refreshTimer.schedule(new RefreshTask(), timerPeriod,timerPeriod);

		mapView.getMapController().addMapChangeListener(this);
		mapView.getMapController().addMapStatusListener(this);
		mapView.getMapController().addMapRotateListener(this);
	}

	public void setNodes(List<HeatDataNode> nodes) {
        // Dropping queued but unstarted node loads leaves only the newest list pending; a load
        // already running still completes. Exceptions from execute, such as rejection after
        // destroy has shut the executor down, are ignored.
        nodesQueue.clear();
        try {
            nodesExecutor.execute(new NodesLoadTask(nodes));
        }catch (Exception e){}
	}
    /**
     * Builds a 2r by 2r weight table indexed j·2r+i, with weight exp(-l/10) − exp(-r/10) for
     * distance l from the centre within the radius and 0 beyond, so weights fall to 0 at the edge;
     * for radius 20 the centre weight is 1 − e^-2, about 0.865.
     */
    private void computeKernel() {
        double sigma = 10;
        kernel = new float[2 * radius * 2 * radius];
        for (int i = 0; i < 2 * radius; ++i) {
            for (int j = 0; j < 2 * radius; ++j) {
                float l=(float)Math.sqrt((i - radius) * (i - radius)
                        + (j - radius) * (j - radius));
                float res=1f - l / (radius);
                if(res<0){
                    res=0;
                }else{
                    res=(float)((Math.exp(-l / sigma)-Math.exp(-radius / sigma))/Math.exp(0));
                }
                kernel[j * 2 * radius + i] =res;
            }
        }
    }

	@Override
	public void onDraw(GL10 gl) {
        this.gl=gl;
		if(!ready){
			return;
		}

		// An empty tile list requests a refresh instead of drawing, which is how the first tiles
		// of a view get built.
		if(currentTiles==null||currentTiles.isEmpty()){
			onDetach();
		}else{
            // Fading tiles go first so current tiles are drawn over them.
            drawTiles(gl,fadingTiles);
            drawTiles(gl,currentTiles);
            // Texture names queued by removeTexture since the last frame are deleted here with
            // this frame's GL handle.
            textureCache.deleteTextures(gl);
		}
	}


    /**
     * Every tile in one list shares a zoom, so a single scale covers the list.
     */
    private void drawTiles(GL10 gl,ArrayList<HeatTile> tiles){
        if(tiles==null||tiles.isEmpty()){
            return;
        }
        float glScale=mapView.getMapController().getGlScale();
        int lastZoom= tiles.get(0).getZoom();
        int scaleLevel= mapView.getMapController().getScaleLevel();
        int ZoomDiff=scaleLevel -lastZoom;
        // glScale times 2^(map level − tile level): level-16 tiles shown at level 17 are doubled.
        float scaleD=(float)(glScale*Math.pow(2,ZoomDiff));
        gl.glPushMatrix();
        gl.glScalef(scaleD,scaleD,1);
        boolean flag=true;
        HeatTile fTile=null;
        float x0=0;
        float y0=0;
        for(HeatTile tile:tiles) {
            if(tile.isLoaded()) {
                float x;
                float y;
                if (flag) {
                    flag = false;
                    // Only the first loaded tile is placed through the projection: its pixel
                    // corner at the map level becomes an offset from the screen centre, is divided
                    // back to tile scale and is shifted by half a tile (128).
                    double px=tile.getTileX()*256*Math.pow(2, ZoomDiff);
                    double py=tile.getTileY()*256*Math.pow(2,ZoomDiff);
                    DoublePoint screenPoint=projection.toScreen(new DoublePoint(px,py));
                    x=(float)((screenPoint.x-com.tencent.map.lib.gl.ScreenInfo.centerX)/Math.pow(2,ZoomDiff)+128);
                    y=(float)((-screenPoint.y+com.tencent.map.lib.gl.ScreenInfo.centerY)/Math.pow(2,ZoomDiff)+128);
                    x0 = x;
                    y0 = y;
                    fTile = tile;
                } else {
                    // Later tiles sit 256 units per tile index from the first; y grows with tileY
                    // because the screen y was flipped above.
                    x=256 * (tile.getTileX() - fTile.getTileX()) + x0;
                    y=256 * (tile.getTileY() - fTile.getTileY()) + y0;
                }
                gl.glPushMatrix();
                gl.glTranslatef(x, y, 0);
                // draw returns true while the tile's fade runs, so another frame is requested.
                if(tile.draw(gl, this)){
                    requestRepaint();
                }
                gl.glPopMatrix();
            }
        }
        gl.glPopMatrix();
    }
	public TextureCache getTextureCache() {
		return this.textureCache;
	}

	@Override
	public boolean onTouch(float x, float y) {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Stops the timer and listeners first so no further refresh is queued, drops pending work and
	 * tries to interrupt running tasks, then frees bitmaps, textures (with the last GL handle from
	 * onDraw) and the tile cache.
	 */
	public void destroy() {
		ready=false;

        refreshTimer.cancel();

		mapView.getMapController().removeMapChangeListener(this);
		mapView.getMapController().removeMapStatusListener(this);
		mapView.getMapController().removeMapRotateListener(this);

        if(loadQueue!=null){
            loadQueue.clear();
        }
        if(loadExecutor!=null){
            loadExecutor.shutdownNow();
        }
        if(nodesQueue!=null){
            nodesQueue.clear();
        }
        if(nodesExecutor!=null){
            nodesExecutor.shutdownNow();
        }

        recycleTiles(currentTiles);
        recycleTiles(fadingTiles);

        textureCache.releaseAll(gl);
        tileStore.clearSdkCache();

        System.gc();

	}
    /**
     * Queues each tile's texture name for deletion, recycles its bitmap and empties the list.
     */
    private void recycleTiles(ArrayList<HeatTile> tiles){
        if(tiles==null){
            return;
        }
        for(HeatTile tile:tiles) {
            textureCache.removeTexture(tile.getKey());
            tile.recycle();
        }
        tiles.clear();
    }
	@Override
	public void release() {
		destroy();
	}

    @Override
    public void onDetach() {
       // Only marks a refresh as needed and counts the change; RefreshTask decides when to run it.
       needsRefresh=true;
        changeCount++;
    }

    public void requestRepaint(){
        needsRepaint=true;
    }

    /**
     * Last GL handle seen by onDraw; refreshTiles waits for it and destroy uses it to release
     * textures.
     */
    private volatile GL10 gl;

    /**
     * Returns early until onDraw has supplied a GL handle and the view has a size.
     */
    private void refreshTiles(){
        if(gl==null){
            return;
        }
        int rows= mapView.getHeight();
        int columns= mapView.getWidth();
        if(rows<=0||columns<=0){
        	return;
        }
        MapController2 ctrl= mapView.getMapController();
        int scaleLevel= ctrl.getScaleLevel();
        int zoomListCurrent=-1;
        if(currentTiles.size()>0){
            zoomListCurrent=currentTiles.get(0).getZoom();
        }
        // A level change, or an empty list (zoom -1), moves all current tiles into the fading list
        // after recycling the older fading ones, so at most one earlier set fades at a time.
        int zoomChange=zoomListCurrent -scaleLevel;
        if(Math.abs(zoomChange)>0){
            recycleTiles(fadingTiles);
            for(HeatTile tile:currentTiles){
                tile.fadeOut(this);
                fadingTiles.add(tile);
            }
            currentTiles.clear();
        }
        // After a level change temp is empty and every visible tile is loaded afresh; otherwise
        // old tiles are looked up by key to reuse their textures.
        ArrayList<HeatTile> temp=new ArrayList<HeatTile>(currentTiles);
        ArrayList<HeatTile> listNeedload=new ArrayList<HeatTile>();
        currentTiles.clear();


        HashMap<String,HeatTile> map=new HashMap<String, HeatTile>();
        for(HeatTile tile:temp){
            map.put(tile.getKey(),tile);
        }

        // Mapping all four screen corners and taking their bounding box keeps the whole view
        // covered when the map is rotated; pixel y grows upward, as toScreen's flip shows, so the
        // top edge has the largest y.
        DoublePoint leftTop = screenToPixel(new DoublePoint(0,0));
        DoublePoint leftBottom = screenToPixel(new DoublePoint(0,com.tencent.map.lib.gl.ScreenInfo.screenHeight));
        DoublePoint rightTop = screenToPixel(new DoublePoint(com.tencent.map.lib.gl.ScreenInfo.screenWidth,0));
        DoublePoint rightBottom = screenToPixel(new DoublePoint(com.tencent.map.lib.gl.ScreenInfo.screenWidth,com.tencent.map.lib.gl.ScreenInfo.screenHeight));


        DoublePoint realLeftTop=new DoublePoint();
        realLeftTop.x = minOf(leftTop.x, leftBottom.x, rightBottom.x, rightTop.x);
        realLeftTop.y = maxOf(leftTop.y, leftBottom.y, rightBottom.y, rightTop.y);

        DoublePoint realRightBottom=new DoublePoint();
        realRightBottom.x = maxOf(leftTop.x, leftBottom.x, rightBottom.x, rightTop.x);
        realRightBottom.y = minOf(leftTop.y, leftBottom.y, rightBottom.y, rightTop.y);

        // tileAt divides by 256 and truncates: pixel (600, 1030) falls in tile (2, 4).
        HeatTile tileLeftTop = tileAt(realLeftTop,scaleLevel);
        HeatTile tileRightBottom = tileAt(realRightBottom,scaleLevel);

        for(int i= tileLeftTop.getTileX(); i<= tileRightBottom.getTileX(); i++){
            for(int j= tileLeftTop.getTileY(); j>= tileRightBottom.getTileY(); j--){
                HeatTile tile = new HeatTile(i,j,scaleLevel);
                // A tile's top-left corner is its left x and the top of its row, (tileY+1)·256;
                // both corners are stored in level-20 units via toScaled.
                DoublePoint tileLeftTopPixel = new DoublePoint(tile.getTileX()*256, (tile.getTileY()+1)*256);
                DoublePoint leftTop20 = projection.toScaled(tileLeftTopPixel);
                DoublePoint tileRightBottomPixel=new DoublePoint((tile.getTileX()+1)*256, tile.getTileY()*256);
                DoublePoint rightBottom20= projection.toScaled(tileRightBottomPixel);
                tile.setLeftTopPixel(leftTop20);
                tile.setRightBottomPixel(rightBottom20);
                currentTiles.add(tile);

                HeatTile oTile=map.get(tile.getKey());

                // A matching old tile with a texture hands over its texture and current alpha, so
                // the fade-in continues from where it was; other tiles are queued for rendering.
                if(oTile!=null&&oTile.getTexture()!=null){
                    tile.show(oTile.getAlpha(),oTile.getTexture());
                    temp.remove(oTile);
                }else{
                    listNeedload.add(tile);
                }
            }
        }
        // Old tiles no longer in view are recycled; reused ones were removed from temp above.
        recycleTiles(temp);
        //清空原队列
        loadQueue.clear();
        //加入新加载队列
        try{
            // Pending loads for the previous view were cleared just before, so only this view's
            // tiles are queued; a load already running still finishes.
            for(HeatTile tile:listNeedload) {
                loadExecutor.execute(new TileLoadTask(tile));
            }
        }catch (Exception e){}
    }

    private double maxOf(double a,double b,double c,double d) {
        return Math.max(Math.max(a, b),Math.max(c,d));
    }

    private double minOf(double a,double b,double c,double d) {
        return Math.min(Math.min(a,b),Math.min(c, d));
    }

    /**
     * Converts through the map view's projection to a geographic point, then to map pixels for the
     * current map state.
     */
    private DoublePoint screenToPixel(DoublePoint screenPoint){
        GeoPoint leftTopGeo= mapView.getProjection().fromScreenLocation(screenPoint);
        return MapMath.geoToPixel(projection.getMapState(),leftTopGeo);
    }

    private HeatTile tileAt(DoublePoint p,int scaleLevel) {
        int x=(int) (p.x/256);
        int y=(int) (p.y/256);
        return new HeatTile(x,y,scaleLevel);
    }

    ThreadLocal<float[]> floatBuffers=new ThreadLocal<float[]>();
    ThreadLocal<int[]> intBuffers=new ThreadLocal<int[]>();
    ThreadLocal<ByteArrayOutputStream> byteBuffers=new ThreadLocal<ByteArrayOutputStream>();

    /**
     * Runs on the load thread. A tile already loaded, or one for which tileStore.loadTile returns
     * true, needs no rendering.
     */
    private void renderTile(HeatTile tile) {
        if(tile.isLoaded()){
            return;
        }

        boolean retBmp=tileStore.loadTile(tile);
        if(retBmp){
            return;
        }

        int rows = 256/pixelScale;
        int columns = 256/pixelScale;

        DoublePoint leftTop20 = tile.getLeftTopPixel();
        DoublePoint rightBottom20 = tile.getRightBottomPixel();
        // zoomScale equals 2^zoom / 2^20: at zoom 18 it is 0.25, so a radius of 20 pads the query
        // box by 80 level-20 units on each side, catching nodes outside the tile whose spread
        // reaches into it.
        double zoomScale=1/ Math.pow(2, 20-tile.getZoom());
        DoublePoint paddingLeftTop20=new DoublePoint(leftTop20.x-radius/zoomScale,leftTop20.y+radius/zoomScale);
        DoublePoint paddingRightBottom20 =new DoublePoint(rightBottom20.x+radius/zoomScale,rightBottom20.y-radius/zoomScale);
        List<HeatNode> nodes = nodeStore.queryNodes(paddingLeftTop20, paddingRightBottom20, zoomScale);
        float[] pointValues = null;
        int[] colors = new int[256 / pixelScale * 256 / pixelScale];

        if (!nodes.isEmpty()) {
            if (pointValues == null) {
                pointValues = new float[256 / pixelScale * 256 / pixelScale];
            }
            for (HeatNode node : nodes) {
                DoublePoint mapPoint = node.getPoint();
                double value = node.getValue();
                // Node offsets from the tile's top-left corner, in level-20 units with y flipped
                // to grow downward, are scaled back to tile pixels.
                double spx=mapPoint.x-leftTop20.x;
                double spy=leftTop20.y-mapPoint.y;
                double scale= projection.scaleForLevel(tile.getZoom());
                double x=spx*scale;
                double y=spy*scale;
                if (value > 0) {
                    for (int i = 0; i < 2 * radius; i++) {
                        for (int j = 0; j < 2 * radius; j++) {
                            // Kernel cell (i, j) lands at (x − r + i, y − r + j); cells outside
                            // the tile are skipped, and with pixelScale above 1 several cells add
                            // into one bitmap pixel.
                            int column = (int) Math.floor(x - radius + i) / pixelScale;
                            int row = (int) Math.floor(y - radius + j) / pixelScale;

                            if (row < 0 || column < 0 || row >= rows || column >= columns) {
                                continue;
                            }

                            int index = columns * row + column;
                            pointValues[index] += value * kernel[j * 2 * radius + i];
                        }
                    }
                }
            }

            // Only positive sums get a colour; every other pixel stays 0, fully transparent.
            for (int i = 0; i < columns * rows; i++) {
                if (pointValues[i] > 0) {
                    colors[i] = colorMapper.colorForValue(pointValues[i]);
                }
            }

        }

        try {

            // colors is row-major with columns as the stride, matching createBitmap; the bitmap is
            // saved to the tile cache and handed to the tile, which turns it into a texture on its
            // next draw.
            Bitmap bitmap=Bitmap.createBitmap(colors,columns,rows, Bitmap.Config.ARGB_8888);
            tileStore.saveTile(tile,bitmap);
            tile.setBitmap(bitmap);
            requestRepaint();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Catches and prints any exception from renderTile so the load thread goes on to the next
	 * tile.
	 */
	private class TileLoadTask implements Runnable{
        private HeatTile tile;
        public TileLoadTask(HeatTile tile){
            this.tile=tile;
        }
		@Override
		public void run() {
            try{
                renderTile(tile);
            }catch (Exception e){
                e.printStackTrace();
            }
		}

	}

    private class NodesLoadTask implements Runnable{
        private List<HeatDataNode> nodes;

        public NodesLoadTask(List<HeatDataNode> nodes){
            this.nodes=nodes;
        }
        @Override
        public void run() {
            // On the node thread: clears the tile cache, queues a controller action that recycles
            // every held tile, stores the nodes, marks the overlay ready and calls the ready
            // listener on this same thread.
            tileStore.clearSdkCache();
            mapView.getMapController().addAction(new MainThreadTask(new Runnable() {
                @Override
                public void run() {
                    recycleTiles(currentTiles);
                    recycleTiles(fadingTiles);
                    requestRepaint();
                }
            }));
            nodeStore.setNodes(nodes);
            ready=true;
            requestRepaint();
            if (readyListener != null) {
                readyListener.onHeatMapReady();
            }
        }
    }

    // Refreshes the tiles once no further map change has arrived within one timer period.
    private class RefreshTask extends TimerTask{
        /**
         * Change count seen on the previous tick; a refresh is queued only when two ticks in a row
         * see the same count. Three events give 3, tick one stores 3, and if nothing else arrives
         * tick two queues the refresh and resets both counts to 0.
         */
        private int lastCount;
        public RefreshTask(){
            lastCount=0;
        }
        @Override
        public void run() {
                // Repaint requests are served on every tick, independent of refresh.
                if(needsRepaint){
                    needsRepaint=false;
                    mapView.getMapController().requestRender();
                }
                if(needsRefresh){
                    if(lastCount==changeCount){
                        changeCount=0;
                        lastCount=0;
                        needsRefresh=false;
                        mapView.getMapController().addAction(new MainThreadTask(new Runnable() {
                            @Override
                            public void run() {
                                refreshTiles();
                            }
                        }));
                    }else{
                        lastCount=changeCount;
                    }
                }
        }
    }

    @Override
    public void onMapChanged() {
        onDetach();
    }

    @Override
    public void onMapStatusChanged(MapState.MapChangeType type) {
        if(type!= MapState.MapChangeType.NO_CHANGED){
            onDetach();
        }
    }

    @Override
    public void onMapRotate(double angle) {
        // Rotation within ±1 is ignored.
        if(angle>1||angle<-1){
            onDetach();
        }
    }

    @Override
    public void onFadeOut(final HeatTile tileFadedOut) {
        mapView.getMapController().addAction(new MainThreadTask(new Runnable() {
            @Override
            public void run() {
                fadingTiles.remove(tileFadedOut);
                textureCache.removeTexture(tileFadedOut.getKey());
                tileFadedOut.recycle();
            }
        }));
    }

    public Projection getProjection() {
            return projection;
    }

}
