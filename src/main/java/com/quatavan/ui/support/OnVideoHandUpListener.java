/*
 * Callbacks NeteaseVideoLayout makes to its holder while placing and ending calls.
 */
package com.quatavan.ui.support;

public interface OnVideoHandUpListener {
    void onHandUp();

    void unlock();

    void startYunzxCall();

    void acceptCall();

    void acceptYunzxCall();
}
