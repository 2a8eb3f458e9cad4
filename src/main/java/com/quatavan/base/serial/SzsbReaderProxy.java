/*
 * Returns a new serial reader for the given port.
 */
package com.quatavan.base.serial;

public class SzsbReaderProxy {
    public static SzsbReader create(String port) {
        SzsbReader reader = new SzsbReader(port);
        return reader;
    }
}
