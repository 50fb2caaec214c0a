// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the surface video is drawn on.
package com.counterpath.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoRenderGLES20 extends SurfaceView {
    private int renderingMode;
    private int renderingRotation;

    public VideoRenderGLES20(Context context) { super(context); }
    public VideoRenderGLES20(Context context, AttributeSet attrs) { super(context, attrs); }

    /** How frames fit the view (the app passes its own mode's ordinal); takes effect on the next layout. */
    public void setRenderingMode(int mode) {
        if (renderingMode != mode) { renderingMode = mode; requestLayout(); }
    }

    /** Rotation in degrees applied to incoming frames. */
    public void setRenderingRotation(int degrees) {
        int normalised = ((degrees % 360) + 360) % 360;
        if (renderingRotation != normalised) { renderingRotation = normalised; requestLayout(); }
    }

    public int getRenderingMode() { return renderingMode; }
    public int getRenderingRotation() { return renderingRotation; }
}
