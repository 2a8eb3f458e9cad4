/*
 * Chain head that holds the service's running state and forwards the bundle unchanged to the next
 * node. The state starts as not initialized and is moved to running or paused only by the two
 * setters.
 */
package com.quatavan.offline.Node;

import android.os.Bundle;

public class StartNode extends Node {

    private static final int UN_INIT = 0;   // 尚未启动服务
    private static final int PAUSE = 1;     // 服务被挂起
    private static final int RUNNING = 2;   // 服务处于正常运行的状态

    /**
     * Defaults to 0, which is UN_INIT.
     */
    private int runningState;               // 当前的运行状态

    public StartNode(Node next) {
        super(next);
    }

    public Boolean isServiceRunning() {
        return getRunningState() == RUNNING;
    }

    public Boolean isServicePause() {
        return getRunningState() == PAUSE;
    }

    public Boolean isServiceUnInit() {
        return getRunningState() == UN_INIT;
    }


    public int getRunningState() {
        return runningState;
    }

    public void setRunningState(int runningState) {
        this.runningState = runningState;
    }


    public void setRunningState2Running() {
        setRunningState(RUNNING);
    }

    public void setRunningState2Pause() {
        setRunningState(PAUSE);
    }


    @Override
    public Bundle process(Bundle data) {

        // Does no work of its own; with no next node the input bundle is returned as is.
        return getNextNode() == null ? data : getNextNode().process(data);
    }
}
