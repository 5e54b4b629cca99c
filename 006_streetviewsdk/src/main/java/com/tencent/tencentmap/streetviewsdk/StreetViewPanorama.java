/*
 * Public face of the panorama. It builds a StreetViewController for its view and forwards marker,
 * position and finish-listener calls to it. Camera calls go to the CameraController singleton,
 * panorama-change and info calls go to the SessionManager singleton, and feature toggles go to the
 * view or its world. Camera and session listeners are therefore set on those singletons, not on
 * this object. The static requestStreetThumb fetches a thumbnail on its own thread.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

public class StreetViewPanorama {
	//The panorama finish listeber.
	public interface OnStreetViewPanoramaFinishListner{
		public void OnStreetViewPanoramaFinish(boolean success);
	}
	//The Panorama view change listener.
	public interface OnStreetViewPanoramaChangeListener{
		void onStreetViewPanoramaChange(String svid);
	}
	
	public interface OnStreetViewPanoramaCameraChangeListener{
		void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
	}
	
	StreetViewController svc;
	private StreetViewPanoramaView sv;
	
	/**
	 * Package-private: StreetViewPanoramaView's constructor builds it, and callers reach it
	 * through getStreetViewPanorama().
	 */
	StreetViewPanorama(Context cxt,StreetViewPanoramaView sv){
		this.sv = sv;
		this.svc = new StreetViewController(cxt,this.sv);
	}
	
	public StreetViewPanoramaInfo getCurrentStreetViewInfo(){
		return SessionManager.getInstance().getCurrentStreetViewInfo();
	}
	
	public String getVersion(){
		return "1.1.0";
	}
	
	/*****************************************
	 * 
	 * public method for panorama change.
	 * 
	 *****************************************/
	public final void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener){
		CameraController.getInstance().setCameraChangeListener(listener);
	}
	
	public final void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener){
		SessionManager.getInstance().setOnPanoramaChangeListener(listener);
	}
	
	public final void setOnStreetViewPanoramaFinishListener(OnStreetViewPanoramaFinishListner listner){
		svc.setStreetViewPanoramaFinishListner(listner);
	}
	
	/*****************************************
	 * 
	 * Method for Marker add.
	 * 
	 *****************************************/
	public void addMarker(Marker marker){
		this.svc.addMarker(marker);
	}
	
	public void removeMarker(Marker marker){
		this.svc.removeMarker(marker);
	}
	
	public void clearAllMarker(){
		this.svc.removeAll();
	}
	
	/*****************************************
	 * 
	 * Methods for panorama viewpoint controller.
	 * Including changes the panorama camera
	 * 
	 *****************************************/
	public boolean setPanoramaTilt(float tilt) {
		// Returns true whether or not the tilt actually changed.
		CameraController.getInstance().setTiltIfChanged(tilt);
		return true;
	}

	public float getPanoramaTilt() {
		// Flips the sign of CameraController's tilt, so the value read here is the negative of the
		// camera's own tilt.
		return -CameraController.getInstance().getTilt();
	}

	public void setPanoramaBearing(float bearing) {
		// Java's remainder keeps the sign: 370 becomes 10 and 720 becomes 0, but -30 stays -30, so
		// negative bearings are passed on unchanged.
		bearing %= 360.0f;
		CameraController.getInstance().setHeadingIfChanged(bearing);
	}

	public float getPanoramaBearing() {
		return CameraController.getInstance().getHeading();
	}
	
	public void setZoomLevel(float level){
		// The zoom is set through the view's world but read back from CameraController.
		sv.getWorld().setZoomLevel(level);
	}
	
	public float getZoomLevel(){
		return CameraController.getInstance().getZoomLevel();
	}
	/*****************************************
	 * 
	 * Methods for setting the panorama position.
	 * 
	 *****************************************/
	public void setPosition(double c3x ,double c3y){
		// Double coordinates start a lat/lng search with the default range of 100; the street
		// opens only when that search returns an svid.
		svc.startbyLocation(c3x, c3y);
	}
	
	public void setPosition(double c3x ,double c3y,int radiusMeter){
		svc.startByLocation(c3x,c3y,radiusMeter);
	}
	
	/**
	 * Integer coordinates start a tile search instead of a lat/lng search.
	 */
	public void setPosition(int x ,int y){
		svc.startbyLocation(x, y);
	}
	
	public void setPosition(int x ,int y ,int radiusMeter){
		svc.startByLocation(x, y, radiusMeter);
	}
	
	/**
	 * Opens the given svid directly and stops any pending position search from taking effect.
	 */
	public void setPosition(String svid){
		svc.startbySvid(svid);
	}
	
	/*****************************************
	 * 
	 * Methods for setting gesture enable or not .
	 * Interact with the panorama view, it can zoom in/out
	 * and change the viewpoint .
	 * 
	 *****************************************/
	public void setStreetNamesEnabled(boolean isEnabled){
		sv.getWorld().setStreetNamesEnabled(isEnabled);
	}
	
	public boolean isStreetNamesEnabled(){
		return sv.getWorld().isStreetNamesEnabled();
	}
	
	public void setPanningGesturesEnabled(boolean isEnabled){
		sv.getWorld().setPanningGesturesEnabled(isEnabled);
	}
	
	public boolean isPanningGesturesEnabled(){
		return sv.getWorld().isPanningGesturesEnabled();
	}
	
	public void setZoomGesturesEnabled(boolean isEnabled){
		sv.getWorld().setZoomGesturesEnabled(isEnabled);
	}
	
	public boolean isZoomGesturesEnabled(){
		return sv.getWorld().isZoomGesturesEnabled();
	}
	/*****************************************
	 * 
	 * Methods for setting help guide enable or not.
	 * 
	 *****************************************/
	public void setUserNavigationEnabled(boolean isEnabled){
		sv.getWorld().setUserNavigationEnabled(isEnabled);
	}
	
	public boolean isUserNavigationEnabled(){
		return sv.getWorld().isUserNavigationEnabled();
	}
	
	public void setIndoorGuidanceEnabled(boolean isEnabled){
		sv.getWorld().setIndoorGuidanceEnabled(isEnabled);
	}
	
	public boolean isIndoorGuidanceEnabled(){
		return sv.getWorld().isIndoorGuidanceEnabled();
	}
	
	public void setStreetGalleryEnabled(boolean isEnabled){
		sv.setStreetGalleryEnabled(isEnabled);
	}
	
	public boolean isStreetGalleryEnabled(){
		return sv.isStreetGalleryEnabled();
	}
	/*****************************************
	 * 
	 * Method for title control.
	 * 
	 *****************************************/
	public void setScenceNameEnabled(boolean isEnabled){
		sv.setScenceNameEnabled(isEnabled);
	}
	
	public boolean isScenceNameEnabled(){
		return sv.isScenceNameEnabled();
	}
	
	public void setIndoorLinkPoiEnabled(boolean isEnabled){
		sv.getWorld().setIndoorLinkPoiEnabled(isEnabled);
	}
	
	public boolean isIndoorLinkPoiEnabled(){
		return sv.getWorld().isIndoorLinkPoiEnabled();
	}
	
	/**
	 * Runs the request on a new thread. The listener receives either a decoded bitmap or a failure
	 * call, and it is called from the download callback.
	 */
	public static void requestStreetThumb(String svid,final StreetThumbListener listener) {
		new Thread(){
			
			@Override
			public void run() {
				StreetViewManager manager = StreetViewManager.getInstance();
				
				DataCallback callback = new DataCallback() {

					@Override
					public boolean onInputStream(InputStream is) {
						return false;
					}

					@Override
					public void onException(Exception e) {
						listener.onGetThumbFail();
					}

					@Override
					public boolean onData(byte[] data) {
						Bitmap bm = LinkedCache.decodeBytes(data);
						// Bytes that cannot be decoded count as a failure, so the listener gets
						// onGetThumbFail instead of a null bitmap.
						if(null == bm) {
							listener.onGetThumbFail();
						} else {
							listener.onGetThumb(bm);
						}
						return true;
					}
				};
				String url = "http://sv0.map.qq.com/mmthumb?svid=" + svid;
				manager.downloader.load(url, new ThumbnailRequest(manager, callback));
			}
			
		}.start();
	}
}
