/*
 * Holds a face code with its creation time, an optional callback, a frame and a center-face flag,
 * so a holder can check whether the code is usable and whether the message has outlived its
 * window. The constructors stamp the creation time from TimeUtil, and both isExpired methods
 * measure age on that same clock, so setCreateTime shifts expiry directly.
 */
package com.quatavan.access;

import com.quatavan.camera.FrameData;
import com.quatavan.util.TimeUtil;

import org.apache.commons.lang3.StringUtils;

public class FaceMessage {
    public static final String TAG = "FaceMessage";
    /**
     * Default expiry window in milliseconds: 8 * 1000 = 8000.
     */
    public static final long EXPIRED_TIME = 8 * 1000;
    private String faceCode;
    private long createTime;
    private FaceMessageCallback faceMessageCallback;
    private boolean isCenterFace;
    private FrameData frameData;

    public FaceMessage() {
        this.createTime = TimeUtil.currentTimeMillis();
    }

    public FaceMessage(String faceCode, FaceMessageCallback faceMessageCallback) {
        this.faceCode = faceCode;
        this.createTime = TimeUtil.currentTimeMillis();
        this.setFaceMessageCallback(faceMessageCallback);
    }

    public String getFaceCode() {
        return faceCode;
    }

    public void setFaceCode(String faceCode) {
        this.faceCode = faceCode;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public FaceMessageCallback getFaceMessageCallback() {
        return faceMessageCallback;
    }

    public void setFaceMessageCallback(FaceMessageCallback faceMessageCallback) {
        this.faceMessageCallback = faceMessageCallback;
    }

    /**
     * A code passes only if it has at least one non-whitespace character: null, "" and "  " are
     * invalid, while " a " is valid.
     */
    public boolean isValidFaceCode() {
        return getFaceCode() != null
                && StringUtils.isNotEmpty(getFaceCode()) && StringUtils.isNotBlank(getFaceCode());

    }

    public boolean isExpired() {
        return isExpired(EXPIRED_TIME);
    }

    /**
     * Expiry is inclusive: a message created at 1000 and checked at 9000 has an age of 8000, which
     * equals the default window and counts as expired.
     */
    public boolean isExpired(long expiredTime) {
        return TimeUtil.currentTimeMillis() - getCreateTime() >= expiredTime;
    }

    public boolean isCenterFace() {
        return isCenterFace;
    }

    public void setCenterFace(boolean centerFace) {
        isCenterFace = centerFace;
    }

    public void destroy() {
    }

    public FrameData getFrameData() {
        return frameData;
    }

    public void setFrameData(FrameData frameData) {
        this.frameData = frameData;
    }

}
