package com.yzxtcp.listener;

import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the Yunzhixun VoIP SDK's login callback (com.yzxtcp.listener.ILoginListener).
 */
public interface ILoginListener {

    void onLogin(UcsReason reason);
}
