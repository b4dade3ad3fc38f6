/*
 * Adds nothing to GLSurfaceView; its two-argument constructor lets layout XML inflate it by this
 * class name.
 */
package com.syvafen.compass;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL surface of the main layout that CompassRenderer draws the compass on.
 */
public class SurfaceViewOpenGL extends GLSurfaceView {
    public SurfaceViewOpenGL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
