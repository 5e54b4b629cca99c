/*
 * A GLSurfaceView that only adds a Context constructor, with no behaviour of its own.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.opengl.GLSurfaceView;

public final class StreetGLView extends GLSurfaceView {
    public StreetGLView(Context context) {
        super(context);
    }
}
