package com.tencent.tencentmap.mapsdk.maps.overlay;

public abstract class Overlay2  extends OverlayStyle implements GlTouchable{	
	
	/**
	 * Stays "-1" until assigned. Equality and hashing of PolylineOverlay2 use only this key.
	 */
	public String key = "-1";	
	
	public abstract void release();
	
	public void markDirty(){
		
	}
	
	/**
	 * Whether a tap on the overlay counts; overlays are tappable unless they say otherwise.
	 */
	public boolean isClickable(){
		return true;
	}

	public boolean isDirected(){
		return false;
	}	

}
