/*
 * Base for sync nodes that each keep their own last-run time, used to space out their work.
 */
package com.quatavan.offline.Node;

/**
 * 线下同步数据的节点
 */
public abstract class OfflineDataNode extends Node {

    /**
     * Starts at 0, so a subclass's first interval check passes.
     */
    private long lastDownloadTime;

    public long getLastDownloadTime() {
        return lastDownloadTime;
    }

    public void setLastDownloadTime(long lastDownloadTime) {
        this.lastDownloadTime = lastDownloadTime;
    }

    public OfflineDataNode(Node next) {
        super(next);
    }
}
