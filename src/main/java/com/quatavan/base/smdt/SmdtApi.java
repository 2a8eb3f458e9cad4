/*
 * Board interface singleton in which listSerialPortDevices is the member with behaviour. The other
 * members return fixed values (an empty string, 0, false or null) or have empty bodies. The
 * listing walks each driver reported by SerialPortFinder and records and logs one SerialPortDevice
 * per device file.
 */
package com.quatavan.base.smdt;

import android.content.Context;
import android.util.Log;

import android_serialport_api.SerialPortFinder;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.common.ElectricalLevel;
import com.quatavan.base.common.SerialPortDevice;
import com.lztek.toolkit.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 智慧德泰API；
 */
public class SmdtApi implements BoardInterface {

    private static SmdtApi instance;

    private SmdtApi() {
    }

    /**
     * Created on the first call and reused afterwards, since the constructor is private.
     */
    public static SmdtApi getInstance() {
        if (instance == null) {
            instance = new SmdtApi();
        }
        return instance;
    }

    @Override
    public String getAndroidModel() {
        return "";
    }

    @Override
    public int getGpioValue(int signal) {
        return 0;
    }

    @Override
    public void setGpioValue(int signal, ElectricalLevel electrical) {

    }

    @Override
    public void setEthernetEnabled(boolean enabled) {

    }

    @Override
    public boolean getEthernetState() {
        return false;
    }

    @Override
    public SerialPort openBoardSerialPort(String port, int baudrate) {
        return null;
    }

    @Override
    public List<SerialPortDevice> listSerialPortDevices() {
        // Built before the try, so an exception part way through still returns the entries already
        // added, never null.
        List<SerialPortDevice> devices = new ArrayList<>();
        try {
            SerialPortFinder finder = new SerialPortFinder();
            android_serialport_api.SerialPortFinder.Driver[] drivers = finder.getDrivers();
            for (android_serialport_api.SerialPortFinder.Driver driver : drivers) {
                File[] files = driver.getDevices();
                for (File file : files) {
                    Log.i("listSerialPortDrivices", "name: " + driver.getName() + " path: " + file.getAbsolutePath());
                    // Adds one entry per device file, holding its absolute path and the driver
                    // name. A driver with three devices yields three entries.
                    devices.add(new SerialPortDevice(file.getAbsolutePath(), driver.getName()));
                }
            }
        } catch (Exception e){
            Log.e("listSerialPortDrivices", "获取串口设备列表出错", e);
        }
        return devices;
    }

    @Override
    public int setWatchDogEnabled(boolean enabled) {
        return 0;
    }

    @Override
    public int feedWatchDog() {
        return 0;
    }

    @Override
    public void install(String path) { }

    @Override
    public void reboot() { }

    public void setTime(Context context, int year, int month, int day, int hour, int min) { }
}
