/*
 * Holds one heat map tile, addressed by column, row and zoom, from rendered bitmap to drawn
 * texture. setBitmap or show marks it loaded and starts a fade-in toward full opacity; on the
 * first draw the bitmap becomes a TileTexture and is recycled. Each draw steps the fade animation,
 * whose updater writes alpha, and sets the GL colour from it. fadeOut runs the reverse animation
 * and notifies its listener when done.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class HeatTile {


    private final int tileX;
	private final int tileY;
	private final int zoom;
    private DoublePoint leftTopPixel;
    private DoublePoint rightBottomPixel;

    /**
     * Written by the animation through onAlpha, read by updateFade and by HeatMapOverlay to carry
     * a fade over to a replacement tile.
     */
    private float alpha=0;
    private TileTexture texture;
    private TileAnimation fadeAnimation;
    private Animation2.AnimationUpdater animationListener = new Animation2.AnimationUpdater() {

        @Override
        public void onScale(float scalex, float scaleY) {

        }

        @Override
        public void onRotate(float angle, float fpivotx, float fpivoty,
                float fpivotz) {

        }

        @Override
        public void onMove(int lat, int lng) {

        }

        @Override
        public void onAlpha(float alph) {
                alpha=alph;
        }
    };
    /**
     * Volatile because setBitmap runs on the load thread while draw reads this flag during
     * drawing.
     */
    private volatile boolean loaded=false;
    /**
     * True until fadeOut is called; decides whether a finished animation snaps alpha to 1 or to 0.
     */
    private boolean fadeInFirst=true;
    private Bitmap bitmap=null;

    public HeatTile(int x, int y, int z) {
		this.tileX = x;
		this.tileY = y;
		this.zoom = z;
	}
    /**
     * Key "x_y_zoom", for example "3_5_18"; matches tiles across refreshes and names their
     * textures in TextureCache.
     */
    public String getKey(){
        return tileX +"_"+tileY+"_"+zoom;
    }
	public void recycle() {
        // A tile that took another tile's texture through show has no bitmap, so recycle leaves it
        // and its texture alone.
        if(bitmap!=null) {
            if (fadeAnimation != null) {
                fadeAnimation.stop();
                fadeAnimation=null;
            }
            bitmap.recycle();
            bitmap=null;
            texture=null;
        }
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HeatTile)) return false;

		HeatTile tile = (HeatTile) o;

		if (tileX != tile.tileX) return false;
		if (tileY != tile.tileY) return false;
		if (zoom != tile.zoom) return false;


		return true;
	}

	@Override
	public int hashCode() {
		// The weighted sum 7x + 11y + 13z agrees with equals; different tiles can share a hash,
		// such as (11, 0, z) and (0, 7, z).
		int result = tileX * 7;
		result = result + tileY * 11;
		result = result + zoom * 13;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder strBuild = new StringBuilder(24);
		strBuild.append(tileX).append("-");
		strBuild.append(tileY).append("-");
		strBuild.append(zoom).append("-");
		return strBuild.toString();
	}


	public int getTileX() {
		return this.tileX;
	}

	public int getTileY() {
		return this.tileY;
	}

	public int getZoom() {
		return this.zoom;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void show(float alpha,TileTexture icon){
        this.texture=icon;
		loaded=true;
        this.alpha = alpha;
        // Fades from the given alpha to 1 over 250 ms; setBitmap passes 0 with no texture so draw
        // builds one, while reused tiles pass their earlier alpha and texture.
        this.fadeAnimation = new TileAnimation(alpha, 1f);
        this.fadeAnimation.setUpdater(animationListener);
        this.fadeAnimation.setDuration(250L);
        this.fadeAnimation.start(null, null);
	}

	public void setBitmap(Bitmap bitmap){
        if(bitmap==null){
            return;
        }
        this.bitmap=bitmap;
        show(0f,null);
		
	}
    public void fadeOut(final TileFadeListener listener) {
        // Fades from 1 to 0 over 1000 ms, then calls listener.onFadeOut with this tile.
        this.fadeAnimation=new TileAnimation(1f, 0);
        this.fadeAnimation.setUpdater(animationListener);
        this.fadeAnimation.setDuration(1000L);
        this.fadeAnimation.start(null, null);
        this.fadeAnimation.setCallback(new Animation2.AnimationCallback() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationFinish() {
                listener.onFadeOut(HeatTile.this);
            }
        });
        fadeInFirst=false;
    }

	protected boolean updateFade(GL10 gl) {
		if (this.fadeAnimation != null) {
			this.fadeAnimation.step();
			boolean isRunning = !fadeAnimation.isFinished();
	    	// All four channels take alpha, so colour and opacity scale together; once finished, a
	    	// fade-in snaps to opaque white and a fade-out to 0. The result is true while the
	    	// animation still runs.
	    	gl.glColor4f(alpha,alpha,alpha,alpha);
            if(!isRunning){
                if(fadeInFirst){
                    gl.glColor4f(1,1,1,1);
                    alpha=1;
                }else {
                    alpha = (float) 0;
                    gl.glColor4f(0,0,0,0);
                }
            }
            return isRunning;
		}
        return false;
	}
    public boolean drawn=false;
    public boolean draw(GL10 gl, HeatMapOverlay overlay){
        boolean ret=false;
        try {
            if(loaded){
                // The first draw after setBitmap turns the bitmap into a texture and recycles the
                // bitmap; later draws reuse the texture. Any exception is swallowed and the call
                // reports no running fade.
                if(texture==null&&!bitmap.isRecycled()) {
                    texture = new TileTexture(bitmap, gl, overlay, getKey());
                    bitmap.recycle();
                }
                drawn=true;
                ret=updateFade(gl);
                texture.draw(gl);
                gl.glColor4f(1,1,1,1);
            }
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Same steps as the HeatMapOverlay overload, with a TileOverlay owning the texture.
     */
    public boolean draw(GL10 gl, TileOverlay overlay){
        boolean ret=false;
        try {
            if(loaded){
                if(texture==null&&!bitmap.isRecycled()) {
                    texture = new TileTexture(bitmap, gl, overlay, getKey());
                    bitmap.recycle();
                }
                drawn=true;
                ret=updateFade(gl);
                texture.draw(gl);
                gl.glColor4f(1,1,1,1);
            }
        } catch (Exception e) {

        }
        return ret;
    }
	public float getAlpha() {
		return alpha;
	}

	public TileTexture getTexture() {
		return texture;
	}

    public DoublePoint getLeftTopPixel() {
        return leftTopPixel;
    }

    public void setLeftTopPixel(DoublePoint leftTop20) {
        this.leftTopPixel=leftTop20;
    }

    public DoublePoint getRightBottomPixel() {
        return rightBottomPixel;
    }

    public void setRightBottomPixel(DoublePoint rightBottom20) {
        this.rightBottomPixel=rightBottom20;
    }

    /**
     * Implemented by HeatMapOverlay to drop and recycle a tile once its fade-out ends.
     */
    public interface TileFadeListener{
        public void onFadeOut(HeatTile shrinkingTile);
    }
}
