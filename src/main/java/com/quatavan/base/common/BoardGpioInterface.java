package com.quatavan.base.common;

import java.util.List;

/**
 * 主板GPIO设备接口; BoardGpioService.getBoardApi() returns the board's implementation.
 */
public interface BoardGpioInterface {

    List<GpipPortDevice> listGoipPortDevices();
}
