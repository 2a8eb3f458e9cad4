package com.quatavan.base.common;

/**
 * 串口设备：设备路径 (e.g. /dev/ttyS3) and the name of the driver that lists it (e.g. g_serial).
 */
public class SerialPortDevice {
    private String path;
    private String name;

    public SerialPortDevice(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
