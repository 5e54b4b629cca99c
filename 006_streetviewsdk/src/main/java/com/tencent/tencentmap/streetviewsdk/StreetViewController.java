/*
 * Connects a panorama view to location search, markers and a finish listener. Each location method
 * sets a pending flag, and a successful search starts the street from the result's svid only if
 * that flag is still set; a later start by svid clears the flag. Search failures and network and
 * parser errors report finish(false), and a loaded street reports finish(true). All markers live
 * in one MarkerOverlay, which is added to the view's OverlayManager when overlays load.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/** manage all state of controllers.
 */
class StreetViewController implements StreetLoadListener,StreetSearcher.OnSearchResultListener{
	
	StreetViewPanoramaView sv;
	Context context;
	private StreetViewPanorama.OnStreetViewPanoramaFinishListner listener;
	private MarkerOverlay markerOverlay;
	private boolean hasPendingSearch = false;
	
	StreetViewController(Context context,StreetViewPanoramaView sv){
		this.listener = null;
		this.context = context;
		this.sv = sv;
		markerOverlay = new MarkerOverlay();
		// Registers this controller as the view's observer so that load and overlay callbacks
		// reach it.
		this.sv.setStreetViewObserver(this);
	}
	
	void startbySvid(String svid){
		sv.startStreet(svid);
		// Clearing the flag means a search still in flight will not replace this svid when it
		// returns.
		hasPendingSearch = false;
	}
	
	void startbyLocation(double x ,double y){
		hasPendingSearch = true;
		// y is passed before x, and 100 is the range used when the caller gives none.
		StreetSearcher.getInstance().searchByLatLng(context, y, x, 100, this);
	}
	void startByLocation(double x ,double y,int range){
		hasPendingSearch = true;
		StreetSearcher.getInstance().searchByLatLng(context, y, x, range, this);
	}
	/**
	 * Integer coordinates go to the tile search rather than the lat/lng search.
	 */
	void startbyLocation(int x ,int y){
		hasPendingSearch = true;
		StreetSearcher.getInstance().searchByTile(context, y, x, 100, this);
	}
	void startByLocation(int x ,int y,int range){
		hasPendingSearch = true;
		StreetSearcher.getInstance().searchByTile(context, y, x, range, this);
	}
	
	void setStreetViewPanoramaFinishListner(StreetViewPanorama.OnStreetViewPanoramaFinishListner listener){
		this.listener = listener ;
	}
	
	//---override StreetSearcher.OnSearchResultListener
	@Override
	public synchronized void onStreetViewSearchResult(int type,StreetSearchResult result){
		// Type 0 is success. Types 1, 2 and 3 each report failure to the listener, and any other
		// type is ignored.
		switch(type){
			case 0:
				new StringBuilder("searchResult: ").append(result.svid);
				
				if(hasPendingSearch) {
					this.startbySvid(result.svid);
					hasPendingSearch = false;
				}

				break;
			case 1:
				if(this.listener != null){
					this.listener.OnStreetViewPanoramaFinish(false);
				}
				break;
			case 2:
				if(this.listener != null){
					this.listener.OnStreetViewPanoramaFinish(false);
				}
				break;
			case 3:
				if(this.listener != null){
					this.listener.OnStreetViewPanoramaFinish(false);
				}
				break;
		}
	}
	
	@Override
	public boolean onNetException() {
		if(this.listener != null){
			this.listener.OnStreetViewPanoramaFinish(false);
		}
		return false;
	}

	@Override
	public boolean onParserException() {
		if(this.listener != null){
			this.listener.OnStreetViewPanoramaFinish(false);
		}
		return false;
	}
	//---end override
	
	//--- override StreetLoadListener
	@Override
	public void onLoadOverlay(OverlayManager manager){
		// OverlayManager keeps one overlay per class, so repeated loads do not stack copies of
		// this same MarkerOverlay.
		manager.addOverlay(markerOverlay);
	}
	

	@Override
	public void onStreetLoaded(){
		if(this.listener != null){
			this.listener.OnStreetViewPanoramaFinish(true);
		}
	}
	//---end
	
	public void addMarker(Marker marker){
		this.markerOverlay.addMarker(marker);
	}
	
	public void removeMarker(Marker marker){
		this.markerOverlay.removeMarker(marker);
	}
	
	public void removeAll(){
		this.markerOverlay.removeAll();
	}
}
