package com.quatavan.board;

import com.quatavan.base.common.BoardGpioInterface;
import com.quatavan.base.smdt.SmdtGpioApi;

/**
 * 主板GPIO设备列表入口; SmdtGpioApi is the only implementation.
 */
public class BoardGpioService {

    public static BoardGpioInterface getBoardApi() {
        return SmdtGpioApi.getInstance();
    }
}
