/*
 * Board hardware operations behind one interface, so callers need not know which board
 * implementation they hold.
 */
package com.quatavan.base.common;

import com.lztek.toolkit.SerialPort;

import java.util.List;

/**
 * 主板接口：GPIO、看门狗、以太网、重启、安装和串口。Implemented by LztekApi and SmdtApi; callers get
 * the board's implementation from BoardService.getBoardApi().
 */
public interface BoardInterface {

    List<SerialPortDevice> listSerialPortDevices();

    /**
     * Writes take an ElectricalLevel, but getGpioValue returns a plain int to compare with
     * getValue(): 1 for HIGH, 0 for LOW.
     */
    void setGpioValue(int which, ElectricalLevel level);

    int getGpioValue(int which);

    void reboot();

    int setWatchDogEnabled(boolean enable);

    int feedWatchDog();

    void setEthernetEnabled(boolean enabled);

    boolean getEthernetState();

    String getAndroidModel();

    void install(String path);

    SerialPort openBoardSerialPort(String path, int baudrate);
}
