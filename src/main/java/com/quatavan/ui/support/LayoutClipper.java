/*
 * Computes a control size inside a window. Height stays the window height, and for a landscape
 * window the width is cut to match the screen ratio. The constructor stores the window size,
 * clamps width and height to it and clips once. The setters do not re-clip, so after changing the
 * ratio, mode or window size, call clip() again.
 */
package com.quatavan.ui.support;

import com.google.gson.Gson;
import com.quatavan.util.LogUtil;

/**
 * 屏幕宽高裁剪器,用于屏幕适配
 */
public class LayoutClipper {
    public static final String LOG_TAG = LayoutClipper.class.getName();

    public static final float SCREEN_RATIO_4x3 = 0.75f;

    // 当前窗口宽度(px)
    private int windowWidth;
    // 当前窗口高度(px)
    private int windowHeight;
    // 裁剪后的当前控件宽度(px)
    private int width;
    // 裁剪后的当前控件高度(px)
    private int height;
    // 屏幕宽高比,基于4:3为比例
    private float screenRatio;
    // 裁剪模式
    private int mode;

    public static final int MODE_BASE_WIDTH_RATIO = 1;
    public static final int MODE_BASE_HEIGHT_RATIO = 2;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        // Clamps to the window width held at the time of the call, so windowWidth must be set
        // first, as the constructor does.
        if(width >= windowWidth){
            this.width = this.windowWidth;
        }else{
            this.width = width;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        if(height >= windowHeight){
            this.height = this.windowHeight;
        }else{
            this.height = height;
        }
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public float getScreenRatio() {
        return screenRatio;
    }

    public void setScreenRatio(float screenRatio) {
        this.screenRatio = screenRatio;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public LayoutClipper(int windowWidth, int windowHeight) {
        this(windowWidth, windowHeight, SCREEN_RATIO_4x3, MODE_BASE_HEIGHT_RATIO);
    }

    public LayoutClipper(int windowWidth, int windowHeight, float screenRatio, int mode) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.screenRatio = screenRatio;
        this.mode = mode;
        this.setWidth(this.windowWidth);
        this.setHeight(this.windowHeight);
        this.clip();
    }

    public int getRemainingWidth() {
        return this.getWindowWidth() - this.getWidth();
    }

    public int getRemainingHeight() {
        return this.getWindowHeight() - this.getHeight();
    }

    public boolean isHorizontal() {
        return this.getWindowWidth() > this.getWindowHeight();
    }

    public void clip() {
        // MODE_BASE_WIDTH_RATIO leaves width and height at the window size; every other mode clips
        // by height.
        if(this.mode == MODE_BASE_WIDTH_RATIO) {
            // 未实现
        } else
            this.clipBaseHeight();
    }

    public void clipBaseWidth() {
        LogUtil.d(LOG_TAG, "not implement");
    }

    public void clipBaseHeight() {
        if(this.isHorizontal()) {
            // Example: 1920x1080 at 0.75 gives round(1080 / 0.75) = 1440, so getRemainingWidth()
            // is 480; 1200x1000 gives 1333, which is clamped to 1200. Portrait and square windows
            // keep the full width.
            this.setWidth(Math.round((float) this.getWindowHeight() * (float) 1 / this.getScreenRatio()));
        }
        LogUtil.d(LOG_TAG, this.toString());
    }

    @Override
    public String toString() {
        // Gson serializes every instance field, so the log line shows the window size, clipped
        // size, ratio and mode.
        return new Gson().toJson(this);
    }
}
