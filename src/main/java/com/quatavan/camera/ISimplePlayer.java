/*
 * Receives start and state-code notifications from GLFrameRenderer.
 */
package com.quatavan.camera;

public interface ISimplePlayer {
    void onPlayStart();
    void onReceiveState(int type);
}
