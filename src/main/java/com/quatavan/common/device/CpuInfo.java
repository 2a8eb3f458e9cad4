package com.quatavan.common.device;

import com.quatavan.support.SystemServiceReader;
import com.quatavan.system.SystemService;

/**
 * CPU figures for the device check screen, read by the existing system readers.
 */
public class CpuInfo {

    /**
     * User + system CPU load from "top", e.g. "8%".
     */
    public static String getCpuUsage() {
        return SystemService.getCpuUsage();
    }

    /**
     * Raw value of the first soc_thermal zone, or null when there is none.
     */
    public static String getCpuTemperature() {
        return SystemServiceReader.getThermalZone();
    }
}
