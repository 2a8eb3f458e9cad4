package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options (com.baidu.location.LocationClientOption): only
 * the scan span, the time in ms between fixes while the client runs (below 1000: one fix).
 */
public class LocationClientOption {

    int scanSpan = 0;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
