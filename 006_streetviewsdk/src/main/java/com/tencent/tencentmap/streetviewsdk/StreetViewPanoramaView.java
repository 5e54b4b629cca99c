/*
 * Container view that owns one StreetViewPanorama, created in its constructor with this view, so
 * the panorama is ready as soon as the view exists.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.util.AttributeSet;

public class StreetViewPanoramaView extends StreetViewContainer {
	StreetViewPanorama panorma;
	public StreetViewPanoramaView(Context context) {
		this(context, null);
	}
	
	public StreetViewPanoramaView(Context context,AttributeSet attrs) {
		super(context, attrs);
		panorma = new StreetViewPanorama(context, this);
	}
	
	public final StreetViewPanorama getStreetViewPanorama(){
		return this.panorma;
	}
}
