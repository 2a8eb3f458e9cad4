/*
 * Wraps the Lztek board toolkit behind the common board interface, so callers reach serial ports,
 * GPIO, the watchdog, Ethernet, reboot and app install through one object. A single shared
 * instance is created lazily, and its constructor builds one static toolkit handle from the
 * application context. Serial device discovery alone goes through the separate serial port finder
 * library. Every other method hands its call straight to the toolkit handle.
 */
package com.quatavan.base.lztek;

import android.util.Log;

import android_serialport_api.SerialPortFinder;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.common.ElectricalLevel;
import com.quatavan.base.common.SerialPortDevice;
import com.quatavan.common.QuatavanApplication;
import com.lztek.toolkit.Lztek;
import com.lztek.toolkit.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lztek API的实现类
 */
public class LztekApi implements BoardInterface {
    private static LztekApi instance;
    /**
     * Static, so every use of the class shares one toolkit handle, created the first time the
     * constructor runs.
     */
    private static Lztek lztek;

    private LztekApi() {
        if (lztek == null)
            lztek = Lztek.create(QuatavanApplication.getInstance());
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * check has no lock, so this relies on callers reaching it from one thread.
     */
    public static LztekApi getInstance() {
        if (instance == null) instance = new LztekApi();
        return instance;
    }

    @Override
    public List<SerialPortDevice> listSerialPortDevices() {
        // Errors while scanning are logged, not thrown, so the caller gets whatever devices were
        // collected before the failure, or an empty list.
        List<SerialPortDevice> lists = new ArrayList<>();
        try {
            SerialPortFinder mSerialPortFinder = new SerialPortFinder();
            SerialPortFinder.Driver[] drivers = mSerialPortFinder.getDrivers();
            for (SerialPortFinder.Driver driver : drivers) {
                for (File device : driver.getDevices()) {
                    String name = driver.getName();
                    String path = device.getAbsolutePath();
                    Log.i("listSerialPortDrivices", "name: " + name + " path: " + path);
                    // Adds one entry for each device file under each driver, so a driver with
                    // three device files gives three entries that share its name.
                    lists.add(new SerialPortDevice(path, name));
                }
            }
        } catch (Exception e) {
            Log.e("listSerialPortDrivices", "获取串口设备列表出错", e);
        }
        return lists;
    }

    @Override
    public void setGpioValue(int which, ElectricalLevel level) {
        // The pin is enabled before every write, so callers need no separate enable call.
        lztek.gpioEnable(which);
        lztek.setGpioValue(which, level.getValue());
    }

    @Override
    public int getGpioValue(int which) {
        return lztek.getGpioValue(which);
    }

    @Override
    public void reboot() {
        lztek.softReboot();
    }

    @Override
    public int setWatchDogEnabled(boolean enable) {
        // Returns 1 when the toolkit call reports true and 0 when it reports false. For example,
        // if enabling succeeds, the call gives true, the negation gives false and the result is 1.
        return (enable ? !lztek.watchDogEnable() : !lztek.watchDogDisable()) ? 0 : 1;
    }

    @Override
    public int feedWatchDog() {
        // Uses the same convention as the enable method: 1 when the feed call reports true,
        // otherwise 0.
        return lztek.watchDogFeed() ? 1 : 0;
    }

    @Override
    public void setEthernetEnabled(boolean enabled) {
        lztek.setEthEnable(enabled);
    }

    @Override
    public boolean getEthernetState() {
        return lztek.getEthEnable();
    }

    @Override
    public String getAndroidModel() {
        return lztek.getApiVersion();
    }

    @Override
    public void install(String path) {
        lztek.installApplication(path);
    }

    @Override
    public SerialPort openBoardSerialPort(String path, int baudrate) {
        return lztek.openSerialPort(path, baudrate);
    }

}
