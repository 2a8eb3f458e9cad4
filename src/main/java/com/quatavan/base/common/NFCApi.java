package com.quatavan.base.common;

/**
 * 串口读卡模块接口 (SMC532Api, SmdtNfcApi).
 */
public interface NFCApi {

    void start();

    void stop();

    void reStart() throws Exception;

    /**
     * Reads what the module sent into data and returns the byte count.
     */
    int readData(byte[] data);
}
