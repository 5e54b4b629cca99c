/*
 * Contract for an overlay that draws itself with GL, handles touches and can be detached.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import javax.microedition.khronos.opengles.GL10;

public interface GlTouchable
{
	public void onDraw(GL10 gl);

	public boolean onTouch(float x, float y);

	public boolean isActive();

	public void onDetach();
}
