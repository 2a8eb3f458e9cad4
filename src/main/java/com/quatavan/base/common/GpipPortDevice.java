package com.quatavan.base.common;

/**
 * GPIO设备：设备路径 and the name of the driver that lists it.
 */
public class GpipPortDevice {
    private String path;
    private String name;

    public GpipPortDevice(String path, String name) {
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
