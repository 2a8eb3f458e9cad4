package com.yzxtcp.data;

/**
 * Stand-in for the Yunzhixun VoIP SDK's result reason (com.yzxtcp.data.UcsReason): the text that
 * goes with a failed connect, a failed dial or a hang-up.
 */
public class UcsReason {

    private final String msg;

    public UcsReason(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
