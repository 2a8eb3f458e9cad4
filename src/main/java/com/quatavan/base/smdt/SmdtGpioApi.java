/*
 * Singleton that lists GPIO device files. It asks GpioPortDataFinder for its drivers and builds
 * one GpipPortDevice per device file, holding the absolute path and the driver name.
 */
package com.quatavan.base.smdt;

import android.util.Log;

import android_serialport_api.GpioPortDataFinder;

import com.quatavan.base.common.BoardGpioInterface;
import com.quatavan.base.common.GpipPortDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SmdtGpioApi implements BoardGpioInterface {

    private static SmdtGpioApi instance;

    private SmdtGpioApi() {

    }

    /**
     * Created on the first call and reused, since the constructor is private.
     */
    public static SmdtGpioApi getInstance() {
        if (instance == null) {
            instance = new SmdtGpioApi();
        }
        return instance;
    }

    @Override
    public List<GpipPortDevice> listGoipPortDevices() {
        // Created before the try, so an error logged part way through still returns the entries
        // gathered so far rather than null.
        List<GpipPortDevice> devices = new ArrayList<>();
        try {
            GpioPortDataFinder finder = new GpioPortDataFinder();
            GpioPortDataFinder.Driver[] drivers = finder.getDrivers();
            for (GpioPortDataFinder.Driver driver : drivers) {
                File[] files = driver.getDevices();
                for (File file : files) {
                    devices.add(new GpipPortDevice(file.getAbsolutePath(), driver.getName()));
                }
            }
        } catch (Exception e) {
            Log.e("listGpioPortDrivices", "获取Gpio设备列表出错", e);
        }
        return devices;
    }
}
