package com.quatavan.camera;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * Where a camera's preview is shown: a surface holder, a surface texture, or both.
 */
public class CameraHolder {
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;

    public CameraHolder(SurfaceHolder surfaceHolder, SurfaceTexture surfaceTexture) {
        this.surfaceHolder = surfaceHolder;
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
