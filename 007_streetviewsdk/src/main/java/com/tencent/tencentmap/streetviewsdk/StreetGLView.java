/*
 * Plain GLSurfaceView subclass whose two constructors only pass their arguments through.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class StreetGLView extends GLSurfaceView{

	public StreetGLView(Context context) {
		super(context);
	}
	public StreetGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
