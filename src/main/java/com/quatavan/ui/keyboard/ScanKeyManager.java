/*
 * Turns key-down events from a keyboard-style scanner into whole scan strings. start() clears the
 * buffer and arms it, analysisKeyEvent collects characters, and Enter hands the text to the
 * listener.
 */
package com.quatavan.ui.keyboard;

import android.content.Context;
import android.view.KeyEvent;

import com.quatavan.access.JkmQrCodeMessage;
import com.quatavan.util.LogUtil;

/**
 * 扫码枪按键解析: 扫码枪作为键盘输入, 按键字符累积到回车为止, 即为一次扫码结果
 */
public class ScanKeyManager {

    public static final String TAG = "ScanKeyManager";

    public interface OnScanValueListener {
        void onScanValue(String value);
    }

    private final OnScanValueListener listener;
    private final StringBuilder buffer = new StringBuilder();
    private boolean started = false;

    public ScanKeyManager(Context context, OnScanValueListener listener) {
        this.listener = listener;
    }

    /**
     * 健康码以 FJQRJKM 开头(不区分大小写)
     */
    public static boolean isJkmCode(String code) {
        return new JkmQrCodeMessage(code, null).isValidJkmQrCode();
    }

    public void start() {
        buffer.setLength(0);
        started = true;
    }

    public void analysisKeyEvent(KeyEvent event) {
        // Events before start() and key-up events are ignored, so each key press adds at most one
        // character.
        if (!started || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String value = buffer.toString();
            // The buffer is cleared before the listener runs, so the next scan starts empty even
            // if the listener throws.
            buffer.setLength(0);
            LogUtil.i(TAG, "scan: " + value);
            if (value.length() > 0 && listener != null) {
                listener.onScanValue(value);
            }
            return;
        }
        // The meta state applies Shift, so Shift then A yields 'A'. Keys without a character, such
        // as Shift itself, return 0 and are skipped.
        int c = event.getUnicodeChar(event.getMetaState());
        if (c != 0) {
            buffer.append((char) c);
        }
    }
}
