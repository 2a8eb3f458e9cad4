package com.quatavan.board;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.lztek.LztekApi;

/**
 * 主板API入口. This terminal's board is the Lztek one: its toolkit provides the SerialPort type every
 * reader uses, while SmdtApi only answers defaults and opens no port.
 */
public class BoardService {

    public static BoardInterface getBoardApi() {
        return LztekApi.getInstance();
    }
}
