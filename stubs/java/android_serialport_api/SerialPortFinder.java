/*
 * Stand-in for android_serialport_api.SerialPortFinder (the serial-port library's device finder,
 * not available here). Lists the serial devices found in <device.root>/dev (system property
 * "device.root"; /dev when unset), grouped by the tty driver Linux names them after. Each device is
 * given as the path the app opens (/dev/ttyS3), which Lztek.openSerialPort maps under device.root
 * again.
 */
package android_serialport_api;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {

    /**
     * Device name prefix and the driver that owns it.
     */
    private static final String[][] DRIVERS = {
            {"ttyS", "serial"},
            {"ttyUSB", "usbserial"},
            {"ttyACM", "acm"},
            {"ttyGS", "g_serial"},
    };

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
        List<Driver> drivers = new ArrayList<>();
        for (String[] driver : DRIVERS) {
            File[] devices = listDevices(driver[0]);
            if (devices.length > 0) {
                drivers.add(new Driver(driver[1], devices));
            }
        }
        return drivers.toArray(new Driver[0]);
    }

    /**
     * The devices of <device.root>/dev whose names start with prefix, as /dev/<name>, sorted. The
     * ".out" files where SerialPort puts what the app sends are not devices.
     */
    static File[] listDevices(String prefix) {
        String[] names = new File(System.getProperty("device.root", "") + "/dev")
                .list((dir, name) -> name.startsWith(prefix) && !name.endsWith(".out"));
        if (names == null) {
            return new File[0];
        }
        Arrays.sort(names);
        File[] devices = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            devices[i] = new File("/dev/" + names[i]);
        }
        return devices;
    }
}
