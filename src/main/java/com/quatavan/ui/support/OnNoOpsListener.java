/*
 * Callback JlbAbstractFragment fires when its inactivity countdown expires.
 */
package com.quatavan.ui.support;

/**
 * 长时间没有操作的监听器
 */
public interface OnNoOpsListener {
    void onNoOption();
}
