/*
 * Stand-in for the window system's part of android.view.SurfaceView, which Robolectric lacks (its
 * holder has no surface): each SurfaceView's holder carries a real Surface, and the start (Device)
 * tells the holder's callbacks when the view comes on screen and leaves it. GLSurfaceView gets the
 * same holder, and keeps Robolectric's inert pause and resume. Registered for every test and the
 * start in src/test/resources/robolectric.properties.
 */
package com.quatavan.ui.support;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2).getSurface();
            }
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowWindowSurfaceView {

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }
}
