/*
 * Draws YUV video frames with OpenGL ES 2.0 through a GLProgram. The size form of update picks a
 * quad that fits the video into the window and allocates Y, U and V buffers. The byte form copies
 * planes into those buffers and requests a render, and onDrawFrame uploads and draws them on the
 * GL thread. The buffers and video size are shared between callers and the GL thread under this
 * object's lock. The size form must run first, because until then no buffers exist and incoming
 * planes are dropped.
 */
package com.quatavan.camera;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.quatavan.util.LogUtil;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {
    public static final String LOG_TAG = "GLFrameRenderer";

    private GLProgram prog = new GLProgram(0);
    private ISimplePlayer mParentAct;
    private GLSurfaceView mTargetSurface;

    private ByteBuffer y;
    private ByteBuffer u;
    private ByteBuffer v;

    private int mVideoWidth, mVideoHeight;

    public GLFrameRenderer(ISimplePlayer callback, GLSurfaceView surface) {
        mParentAct = callback;
        mTargetSurface = surface;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.d(LOG_TAG, "GLFrameRenderer :: onSurfaceCreated");
        // The program is built once per renderer; build failures are only printed, and the log
        // line after it runs either way.
        if (!prog.isProgramBuilt()) {
            try {
                prog.buildProgram();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.d(LOG_TAG, "GLFrameRenderer :: buildProgram done");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.d(LOG_TAG, "GLFrameRenderer :: onSurfaceChanged");
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The lock keeps update from swapping or refilling the buffers mid-upload; nothing is
        // drawn before the first size update.
        synchronized (this) {
            try {
                if (y != null) {
                    // put leaves each position after the last written byte, so the buffers are
                    // rewound before they are passed to buildTextures.
                    y.position(0);
                    u.position(0);
                    v.position(0);
                    prog.buildTextures(y, u, v, mVideoWidth, mVideoHeight);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                    prog.drawFrame();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void update(int w, int h, int windowWidth, int windowHeight) {
        try {
            if (w > 0 && h > 0) {
                if (windowWidth > 0 && windowHeight > 0) {
                    // fit the video into the window keeping its aspect ratio
                    float sh = windowHeight * 1.0f / windowWidth;
                    float dh = h * 1.0f / w;
                    // sh and dh are the height/width ratios of the window and the video. A
                    // 1280x720 window (0.5625) with 480x640 video (1.333) gives dw 0.42, a centred
                    // band narrower than the window. 640x480 video in a 720x1280 window gives the
                    // same 0.42 on the y axis instead. Only exactly equal ratios take the first
                    // branch.
                    if (sh == dh) {
                        prog.createBuffers(GLProgram.squareVertices);
                    } else if (sh < dh) {
                        float dw = sh / dh;
                        prog.createBuffers(new float[] { -dw, -1.0f, dw, -1.0f, -dw, 1.0f, dw, 1.0f, });
                    } else {
                        float dw = dh / sh;
                        prog.createBuffers(new float[] { -1.0f, -dw, 1.0f, -dw, -1.0f, dw, 1.0f, dw, });
                    }
                }
                // Planes are reallocated only when the video size changes. U and V are each a
                // quarter of Y: 640x480 gives 307200 and 76800 bytes. The size changes under the
                // same lock as the planes, so a frame being drawn sees both old or both new.
                if (w != mVideoWidth || h != mVideoHeight) {
                    synchronized (GLFrameRenderer.this) {
                        this.mVideoWidth = w;
                        this.mVideoHeight = h;
                        int yarraySize = w * h;
                        int uvarraySize = yarraySize / 4;
                        y = ByteBuffer.allocate(yarraySize);
                        u = ByteBuffer.allocate(uvarraySize);
                        v = ByteBuffer.allocate(uvarraySize);
                    }
                }
            }
            // Fires on every call, even when w or h is not positive and nothing was resized.
            if (mParentAct != null) {
                mParentAct.onPlayStart();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each plane array must fit its buffer's capacity; a larger one throws
     * BufferOverflowException, which is printed and also skips requestRender. Before any size
     * update the copy is skipped, but a render is still requested.
     */
    public void update(byte[] ydata, byte[] udata, byte[] vdata) {
        try {
            synchronized (this) {
                if (y != null && u != null && v != null) {
                    // clear resets each position to zero, so each put writes from the start of its
                    // buffer.
                    y.clear();
                    u.clear();
                    v.clear();
                    y.put(ydata, 0, ydata.length);
                    u.put(udata, 0, udata.length);
                    v.put(vdata, 0, vdata.length);
                }
            }
            if (mTargetSurface != null) {
                mTargetSurface.requestRender();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only forwards the state code to the callback, when one is set.
     */
    public void updateState(final int type) {
        LogUtil.d(LOG_TAG, "updateState E = " + type);
        if (mParentAct != null) {
            mParentAct.onReceiveState(type);
        }
        LogUtil.d(LOG_TAG, "updateState X");
    }

}
