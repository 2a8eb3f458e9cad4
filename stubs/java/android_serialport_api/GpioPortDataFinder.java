/*
 * Stand-in for android_serialport_api.GpioPortDataFinder (the board vendor's GPIO device finder,
 * not available here). Its only caller offers these devices as the elevator's RS485 control port,
 * which android_jinbo_api.EleJinBoJni opens. Lists the devices named gpio* in <device.root>/dev
 * (system property "device.root"; /dev when unset) under one driver, "gpio", each as /dev/<name>.
 */
package android_serialport_api;

import java.io.File;

public class GpioPortDataFinder {

    public class Driver {
        private final String name;
        private final File[] devices;

        Driver(String name, File[] devices) {
            this.name = name;
            this.devices = devices;
        }

        public String getName() {
            return name;
        }

        public File[] getDevices() {
            return devices;
        }
    }

    public Driver[] getDrivers() {
        File[] devices = SerialPortFinder.listDevices("gpio");
        return devices.length == 0 ? new Driver[0] : new Driver[]{new Driver("gpio", devices)};
    }
}
