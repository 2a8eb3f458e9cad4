/*
 * Returns a new temperature reader for the given port.
 */
package com.quatavan.base.serial;

public class TemperatureReaderProxy {
    public static TemperatureReader create(String port) {
        TemperatureReader reader = new TemperatureReader(port);
        return reader;
    }
}
