/*
 * Callbacks a TrafficController sends as traffic starts, stops and receives new data.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface TrafficListener {
	
	public void onTrafficStart();
	
	public void onTrafficStop();
	
	public void onTrafficUpdated(String updateTime);

}
