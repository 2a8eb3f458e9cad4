/*
 * Holds a USB permission action string and two hex command strings, written as space-separated
 * bytes, for an NFC card reader.
 */
package com.quatavan.common;

/**
 * Operation of nfc card reader
 */
public class NFCThread extends Thread {

    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    public static final String READ_REQ_DATA = "00 00 FF 04 FC D4 4A 01 00 E1 00";

    public static final String WACKUP_REQ_DATA = "55 55 00 00 00 00 00 00 00 00 00 00 00 00 00 00 FF 03 FD D4 14 01 17 00";


}
