/*
 * Polls a Camera for its latest frame on whatever thread runs it, and passes each newly numbered
 * frame to the listener until stopLooper is called. The stop flag and the last delivery time are
 * volatile, so other threads read current values.
 */
package com.quatavan.camera;

import com.quatavan.util.TimeUtil;

public class VideoFrameListenerLooper implements Runnable {
    private Camera camera;
    private VideoFrameListener listener;
    private volatile Boolean isStoppted = false;
    private volatile long lastTime = TimeUtil.currentTimeMillis();

    public VideoFrameListenerLooper(Camera camera, VideoFrameListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    public boolean isStop() {
        return this.isStoppted;
    }

    /**
     * True once 30 seconds pass with no delivery; the clock starts at construction.
     */
    public boolean isPending() {
        return TimeUtil.currentTimeMillis() - lastTime > 30000;
    }

    @Override
    public void run() {
        int number = -1;
        while (!isStoppted) {
            FrameData data = camera.getLastFrameData();
            // Frames are told apart only by number. A null or repeated frame sleeps 20 ms before
            // polling again, and an interrupt is only printed.
            if (data == null || number == data.getNumber()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                number = data.getNumber();
                lastTime = TimeUtil.currentTimeMillis();
                this.listener.onFrame(camera, data);
            }
        }
    }

    public VideoFrameListener getListener() {
        return listener;
    }

    public void stopLooper() {
        this.isStoppted = true;
    }
}
