/*
 * Receives each complete chunk of text read from the reader's port.
 */
package com.quatavan.base.serial;

public interface SerialListener {
    public void onReceivedData(String data);
}
