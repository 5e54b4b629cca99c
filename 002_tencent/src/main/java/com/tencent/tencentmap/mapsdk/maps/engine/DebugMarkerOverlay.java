/*
 * Builds a text marker from the "debug" asset and draws it with OpenGL ES. The constructor reads
 * the asset, renders its text into a bitmap and wraps it in an IconHolder keyed by that bitmap.
 * drawDebugMarker draws it only when the constructor succeeded.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.tencentmap.mapsdk.maps.overlay.BitmapUtil;
import com.tencent.tencentmap.mapsdk.maps.overlay.IconHolder;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class DebugMarkerOverlay {
	
	private Bitmap debugBitmap = null;
	private IconHolder debugRenderer = null;
	/**
	 * Set only when the bitmap was built, so a true value also means debugRenderer exists.
	 */
	private boolean debugReady = false;
	
	public DebugMarkerOverlay(Context ctx){
		InputStream is = null;
		try{
			is = MapUtils.openAssetStream(ctx, "debug");
			if(is != null){
				// The buffer is sized from available() and filled by a single read, and the bytes
				// are decoded with the platform default charset.
				byte[] bytes = new byte[is.available()];
				is.read(bytes);
				String str = new String (bytes);
				debugBitmap = BitmapUtil.textToBitmap(str, 25);
				if(debugBitmap != null){
					debugReady = true;
				}
			}
		}catch(Throwable e){
			// Catching Throwable also covers errors such as running out of memory, so a failed
			// load only leaves the marker disabled.
			Log.w("DebugMarker", "Get exection:" + e.getMessage());
		}
		finally
		{
		    if(is != null){
		        try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
		    }
		}
		
		if(debugBitmap != null){
			debugRenderer = new IconHolder();
			// The icon is registered under getMarkerId, which is derived from the same bitmap, so
			// the key follows the bitmap's content.
			debugRenderer.setIcon(false, debugBitmap, getMarkerId(), 1);
		}
	}
	
	public String getMarkerId(){
		String markerId = BitmapUtil.getBitmapKey(debugBitmap);
		return markerId;
	}
	
	public void drawDebugMarker(GL10 gl, OverlayMapView map){
		// A missing asset or failed load leaves debugReady false, and every draw call returns
		// here.
		if(!debugReady){
			return;
		}
		
		// The push/pop pair keeps the translation by -getScale() from affecting later drawing.
		gl.glPushMatrix();
		gl.glTranslatef(0, 0, -map.getScale());
		
		debugRenderer.getTexture(gl, map, false).draw(gl);
		
		gl.glPopMatrix();
	}
}
