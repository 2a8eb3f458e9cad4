/*
 * Stand-in for com.lztek.toolkit.Lztek, the Lztek board toolkit (vendor SDK, not available here).
 * Only what base.lztek.LztekApi calls. GPIO levels and the Ethernet switch are kept in memory (one
 * board, so shared by every handle) and logged; watchdog, soft reboot and installs are logged.
 * openSerialPort opens the device file under the folder in system property "device.root" (see
 * SerialPort).
 */
package com.lztek.toolkit;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Lztek {
    private static final String TAG = "Lztek";

    private static final Map<Integer, Integer> gpioValues = new ConcurrentHashMap<>();
    private static volatile boolean ethEnabled = true;
    private static volatile boolean watchDogEnabled = false;

    private Lztek() {
    }

    public static Lztek create(Context context) {
        return new Lztek();
    }

    public String getApiVersion() {
        return "lztek-toolkit stand-in";
    }

    public void gpioEnable(int which) {
        Log.d(TAG, "gpioEnable " + which);
    }

    public void setGpioValue(int which, int value) {
        gpioValues.put(which, value);
        Log.i(TAG, "gpio " + which + " = " + value);
    }

    /**
     * A pin nobody has set reads 0.
     */
    public int getGpioValue(int which) {
        Integer value = gpioValues.get(which);
        return value == null ? 0 : value;
    }

    public boolean watchDogEnable() {
        watchDogEnabled = true;
        Log.i(TAG, "watchdog enabled");
        return true;
    }

    public boolean watchDogDisable() {
        watchDogEnabled = false;
        Log.i(TAG, "watchdog disabled");
        return true;
    }

    /**
     * Feeding only counts while the watchdog is enabled.
     */
    public boolean watchDogFeed() {
        Log.d(TAG, "watchdog feed, enabled: " + watchDogEnabled);
        return watchDogEnabled;
    }

    public void setEthEnable(boolean enable) {
        ethEnabled = enable;
        Log.i(TAG, "ethernet enabled: " + enable);
    }

    public boolean getEthEnable() {
        return ethEnabled;
    }

    public void softReboot() {
        Log.i(TAG, "soft reboot");
    }

    public void installApplication(String path) {
        Log.i(TAG, "install application: " + path);
    }

    /**
     * Returns null when the device cannot be opened.
     */
    public SerialPort openSerialPort(String path, int baudrate) {
        File device = new File(System.getProperty("device.root", "") + path);
        try {
            SerialPort port = new SerialPort(device);
            Log.i(TAG, "openSerialPort " + path + " @" + baudrate + " -> " + device);
            return port;
        } catch (IOException e) {
            Log.e(TAG, "openSerialPort " + path + " @" + baudrate + " failed: " + e);
            return null;
        }
    }
}
