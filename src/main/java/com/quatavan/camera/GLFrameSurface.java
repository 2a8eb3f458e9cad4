package com.quatavan.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Preview surface for GLFrameRenderer. A frame is drawn when the renderer is handed one
 * (GLFrameRenderer.update calls requestRender), not continuously.
 */
public class GLFrameSurface extends GLSurfaceView {

    public GLFrameSurface(Context context) {
        super(context);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
