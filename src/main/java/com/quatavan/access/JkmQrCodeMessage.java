/*
 * Carries a code string with its creation time, an optional callback and an OpenLog, and tells
 * whether the code has the expected prefix and whether the message has outlived its window. Expiry
 * is measured with TimeUtil against createTime, which the constructors set and setCreateTime can
 * overwrite.
 */
package com.quatavan.access;

import com.quatavan.community.model.OpenLog;
import com.quatavan.util.TimeUtil;

public class JkmQrCodeMessage {
    public static final String TAG = "JkmQrCodeMessage";
    /**
     * Default expiry window in milliseconds: 10 * 1000 = 10000.
     */
    public static final long EXPIRED_TIME = 10 * 1000;

    private String jkmQrCode;
    private long createTime;
    private JkmQrCodeMessageCallback jkmQrCodeMessageCallback;
    private OpenLog openLog;

    public JkmQrCodeMessage() {
        this.createTime = TimeUtil.currentTimeMillis();
    }

    public JkmQrCodeMessage(String jkmQrCode, JkmQrCodeMessageCallback jkmQrCodeMessageCallback) {
        this.jkmQrCode = jkmQrCode;
        this.createTime = TimeUtil.currentTimeMillis();
        this.setJkmQrCodeMessageCallback(jkmQrCodeMessageCallback);
    }

    public String getJkmQrCode() {
        return jkmQrCode;
    }

    public void setJkmQrCode(String jkmQrCode) {
        this.jkmQrCode = jkmQrCode;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public OpenLog getOpenLog() {
        return openLog;
    }

    public void setOpenLog(OpenLog openLog) {
        this.openLog = openLog;
    }

    public JkmQrCodeMessageCallback getJkmQrCodeMessageCallback() {
        return jkmQrCodeMessageCallback;
    }

    public void setJkmQrCodeMessageCallback(JkmQrCodeMessageCallback jkmQrCodeMessageCallback) {
        this.jkmQrCodeMessageCallback = jkmQrCodeMessageCallback;
    }

    /**
     * The length check runs before substring(0, 7), so short strings return false instead of
     * throwing; the first seven characters must match FJQRJKM ignoring case, so "fjqrjkm01" passes
     * and "FJQRJK" fails.
     */
    public boolean isValidJkmQrCode() {
        return getJkmQrCode() != null && getJkmQrCode().length() > 6 && getJkmQrCode().substring(0, 7).equalsIgnoreCase("FJQRJKM");
    }

    public boolean isExpired() {
        return isExpired(EXPIRED_TIME);
    }

    /**
     * Expiry is inclusive: a message created at 0 is expired at exactly 10000 under the default
     * window.
     */
    public boolean isExpired(long expiredTime) {
        return TimeUtil.currentTimeMillis() - this.getCreateTime() >= expiredTime;
    }

    public void destroy() {

    }
}
