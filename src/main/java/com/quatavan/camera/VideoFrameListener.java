/*
 * Base class for frame consumers: an attached looper calls onFrame for each new frame. isStop and
 * isPending both report true while no looper is set, and the start and stop hooks do nothing
 * unless overridden.
 */
package com.quatavan.camera;

public abstract class VideoFrameListener {

    private VideoFrameListenerLooper looper;

    public VideoFrameListenerLooper getLooper() {
        return looper;
    }

    public void setLooper(VideoFrameListenerLooper looper) {
        this.looper = looper;
    }

    public boolean isStop() {
        if (looper == null) {
            return true;
        }
        return looper.isStop();
    }

    public boolean isPending() {
        if (looper == null) {
            return true;
        }
        return looper.isPending();
    }

    public void onCameraStart(Camera cam) {

    }

    public void onCameraStop(Camera cam) {

    }

    public abstract void onFrame(final Camera cam, final FrameData data);
}
