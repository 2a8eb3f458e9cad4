/*
 * Shows camera frames in an OpenGL surface, and runs temperature reading and a receive-time
 * watchdog alongside. Unless the preview is already showing, start() starts temperature reading if
 * it is enabled, takes the default camera from CameraManager, attaches every listener in
 * videoFrameListeners and shows the preview 50 ms later. It also begins a self-reposting 2 s
 * timeoutRunner loop. uiListener turns each frame into three byte planes for GLFrameRenderer. Once
 * lastReceiveTime is over 9 s old, the loop calls stopExtra(), which stops temperature reading and
 * broadcasts a zero temperature and a null health-code result. stop() does the same, then detaches
 * the listeners and hides the preview.
 */
package com.quatavan.ui.support;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.camera.Camera;
import com.quatavan.camera.CameraManager;
import com.quatavan.camera.FrameData;
import com.quatavan.camera.GLFrameRenderer;
import com.quatavan.camera.GLFrameSurface;
import com.quatavan.camera.VideoFrameListener;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.temperature.TemperatureManager;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸识别界面的摄像头预览布局
 */
public class FaceLayout extends LinearLayout{

    public static final String LOG_TAG = "FaceLayout";

    public static final String LOG_TAG_CAMERA = "FaceLayout.Camera";

    private GLFrameRenderer glRenderer;
    private GLSurfaceView glSurfaceView;
    private ImageView faceContentImage;
    private TextView textTemperatureState;
    private Camera camera = null;
    private Context context;

    private int windowWidth;
    private int windowHeight;

    private List<VideoFrameListener> videoFrameListeners;

    /**
     * Starts at construction time; in this class it changes only through setLastReceiveTime, and
     * isReceiveTimeout reads it.
     */
    private volatile long lastReceiveTime = TimeUtil.currentTimeMillis();

    public FaceLayout(Context context) {
        super(context);
        this.videoFrameListeners = new ArrayList<>();
        this.addVideoFrameListener(uiListener);
        this.initPreview();
    }

    public FaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(LOG_TAG, "Constructor: ");
        this.videoFrameListeners = new ArrayList<>();
        this.addVideoFrameListener(uiListener);
        this.initPreview();
    }

    public void addVideoFrameListener(VideoFrameListener videoFrameListener) {
        // Duplicates are ignored. A listener added here reaches the camera only when
        // addAllCameraVideoFrameListener runs again, as start() does.
        if(!this.videoFrameListeners.contains(videoFrameListener))
            this.videoFrameListeners.add(videoFrameListener);
    }

    public void removeVideoFrameListener(VideoFrameListener videoFrameListener) {
        // Removing from this list does not detach a listener the camera already has; call
        // removeAllCameraVideoFrameListener first.
        if(this.videoFrameListeners.contains(videoFrameListener))
            this.videoFrameListeners.remove(videoFrameListener);
    }

    /**
     * 添加全部的视频帧数据监听器
     */
    public void addAllCameraVideoFrameListener() {
        if(this.camera != null) {
            for(VideoFrameListener videoFrameListener : this.videoFrameListeners) {
                LogUtil.i(LOG_TAG, "addVideoFrameListener: " + videoFrameListener);
                this.camera.addVideoFrameListener(videoFrameListener);
            }
        }
    }

    /**
     * 移除全部的视频帧数据监听器
     */
    public void removeAllCameraVideoFrameListener() {
        if(this.camera != null) {
            for(VideoFrameListener videoFrameListener : this.videoFrameListeners) {
                this.camera.removeVideoFrameListener(videoFrameListener);
            }
        }
    }

    /**
     * Builds a GLES 2.0 surface and renderer, replaces any children with the surface, and leaves
     * the layout GONE until start() shows it.
     */
    private void initPreview() {
        this.glSurfaceView = new GLFrameSurface(this.getContext());
        this.glSurfaceView.setEGLContextClientVersion(2);
        this.glRenderer = new GLFrameRenderer(null, this.glSurfaceView);
        this.glSurfaceView.setRenderer(this.glRenderer);
        this.removeAllViews();
        this.addView(this.glSurfaceView);
        this.hidePreview();
    }

    private void showPreview() {
        LogUtil.i(LOG_TAG, "showPreview");
        this.glSurfaceView.setVisibility(View.VISIBLE);
        this.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        LogUtil.i(LOG_TAG, "hidePreview");
        this.glSurfaceView.setVisibility(View.GONE);
        this.setVisibility(View.GONE);
    }

    public void start() {
        try {

            // Temperature reading starts before the visibility check, so a repeated start() while
            // the preview is showing still calls startReadTemperature.
            if(TemperatureManager.getInstance().isTemperatureEnabled()){
                TemperatureManager.getInstance().startReadTemperature();
            }

            // Counts as showing only when both the surface and this layout are VISIBLE, the pair
            // showPreview sets together; a running preview is left as is.
            if(this.glSurfaceView != null && this.glSurfaceView.getVisibility() == View.VISIBLE && this.getVisibility() == View.VISIBLE) {
                // 如果当前预览显示
                return;
            }

            LogUtil.d(LOG_TAG, "start face detect");

            // timeoutRunner reposts itself, so it is removed before being posted again; otherwise
            // each start() would add another 2 s loop.
            if(this.handler != null)
                this.handler.removeCallbacks(this.timeoutRunner);

            this.handler.postDelayed(this.timeoutRunner, 2000L);

            LogUtil.d(LOG_TAG_CAMERA, "get camera from camera manager");
            this.camera = CameraManager.getInstance().getDefaultSimpleCamera(this.getContext());

            this.addAllCameraVideoFrameListener();

            // Listeners are attached before the preview becomes visible 50 ms later on the
            // handler.
            this.handler.postDelayed(this::showPreview, 50);

        } catch (Exception e) {
            // Any failure while starting rolls back through stop(), which also sends the reset
            // broadcasts.
            LogUtil.e(LOG_TAG, e);
            this.stop();
        }
    }

    /**
     * Cancels timeoutRunner. The next start() schedules it again.
     */
    public void stop() {
        try {
            LogUtil.d(LOG_TAG, "temp stop by face preview");
            this.handler.removeCallbacks(this.timeoutRunner);
            this.stopExtra();
            if(this.camera != null){
                removeAllCameraVideoFrameListener();
            }
            this.hidePreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a temperature string under the extra "tp" through the application context;
     * stopExtra sends "0".
     */
    private void sendTp(String tpValue){
        Intent intent = new Intent();
        intent.putExtra("tp",tpValue);
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_GET_TEMPERATURE_OPERATION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    public void sendJkmResultAction(JsonObject result) {
        Intent intent = new Intent();
        String resultJson = null;
        if(result != null)
            resultJson = GsonUtil.toJsonString(result);
        intent.putExtra("healthCodeResult", resultJson);
        intent.setAction(BroadcastFilterAction.QUATAVAN_RECEIVE_JKM_RESULT_ACTION);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Stops temperature reading and sends the reset broadcasts, but leaves the camera and preview
     * running; timeoutRunner calls it every 2 s while the receive time stays stale.
     */
    public void stopExtra() {
        try {
            LogUtil.d(LOG_TAG, "temp stop etra by face preview");

            if(TemperatureManager.getInstance().isTemperatureEnabled()){
                TemperatureManager.getInstance().stopReadTemperature();
            }

            this.sendTp("0");

            this.sendJkmResultAction(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopDelayed(long delayMillis) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, delayMillis);
    }

    private VideoFrameListener uiListener = new VideoFrameListener() {
        // Copies the Y plane and splits the interleaved chroma that follows it into two
        // quarter-size arrays. Example: a 640x480 frame gives ARRAY_SIZE 307200 and chroma arrays
        // of 76800, and reads up to byte 460799, so getData() must hold at least 1.5 × width ×
        // height bytes.
        private void drawYuv(FrameData frameData) {
            try {
                if(frameData != null && frameData.isValidData()){
                    windowWidth = getWidth();
                    windowHeight = getHeight();
                    windowWidth = 720;
                    glRenderer.update(frameData.getFrameWidth(), frameData.getFrameHeight(), windowWidth, windowHeight);

                    byte[] yuvData = frameData.getData();
                    int ARRAY_SIZE = frameData.getFrameWidth() * frameData.getFrameHeight();
                    byte[] data0 = new byte[ARRAY_SIZE];
                    byte[] data1 = new byte[ARRAY_SIZE / 4];
                    byte[] data2 = new byte[ARRAY_SIZE / 4];

                    System.arraycopy(yuvData, 0, data0, 0, ARRAY_SIZE);

                    // 拆分交错排列的色度数据
                    for (int i = 0, u = 0, v = 0; i < ARRAY_SIZE / 4; i++) {
                        // Even bytes after the Y plane go to data2 and odd bytes to data1: with
                        // ARRAY_SIZE 4, i = 0 copies byte 4 into data2[0] and byte 5 into
                        // data1[0].
                        u = ARRAY_SIZE + i * 2;
                        v = ARRAY_SIZE + i * 2 + 1;
                        data2[i] = yuvData[u];
                        data1[i] = yuvData[v];
                    }

                    glRenderer.update(data0, data1, data2);
                }
                // Each frame callback blocks 20 ms before returning, including for null or invalid
                // frames.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            }catch (Exception e){
                LogUtil.e(LOG_TAG, e);
            }
        }

        @Override
        public void onFrame(Camera sender, FrameData frameData) {
            drawYuv(frameData);
        }
    };

    /**
     * Bound to the looper of the thread that constructs the layout; the watchdog, the delayed
     * showPreview and stopDelayed all run there.
     */
    private Handler handler = new Handler();

    public static final long DETECT_TIME_LIMIT = 9 * 1000;

    private Runnable timeoutRunner = new Runnable() {
        @Override
        public void run() {
            // Reposts before checking, so the loop keeps running every 2 s until stop() or start()
            // removes it.
            handler.postDelayed(timeoutRunner, 2000L);

            if(isReceiveTimeout()) {
                stopExtra();
            }
        }
    };

    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    public void setLastReceiveTime(long lastReceiveTime) {
        this.lastReceiveTime = lastReceiveTime;
    }

    public boolean isReceiveTimeout() {
        // A zero or negative time disables the timeout. Example: set to 10000, at 19001 the gap is
        // 9001 > 9000, so it times out; at 19000 it does not.
        boolean timeout = this.getLastReceiveTime() > 0 && TimeUtil.currentTimeMillis() - this.getLastReceiveTime() > DETECT_TIME_LIMIT;
        return timeout;
    }

}
