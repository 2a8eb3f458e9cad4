package com.quatavan.offline.Node;

import android.os.Bundle;

/**
 * One link of the offline download chain. Each node does its own work in process and then hands
 * the bundle to the next node, if there is one. The processing flag is set by the node while it
 * works and read from the service's timer thread, so a tick never starts a node that is still busy.
 */
public abstract class Node {

    private final Node nextNode;
    private volatile boolean processing;

    public Node(Node next) {
        this.nextNode = next;
    }

    /**
     * Null for the last node of the chain.
     */
    public Node getNextNode() {
        return nextNode;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public abstract Bundle process(Bundle bundle);
}
