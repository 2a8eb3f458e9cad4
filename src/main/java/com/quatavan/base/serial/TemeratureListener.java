/*
 * Receives each parsed temperature, in degrees, as a string.
 */
package com.quatavan.base.serial;

public interface TemeratureListener {
    public void onReceivedData(String data);
}
