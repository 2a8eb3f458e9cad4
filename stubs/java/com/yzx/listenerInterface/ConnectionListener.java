package com.yzx.listenerInterface;

import com.yzxtcp.data.UcsReason;

/**
 * Stand-in for the Yunzhixun VoIP SDK's connection callbacks
 * (com.yzx.listenerInterface.ConnectionListener), called by UCSService.connect.
 */
public interface ConnectionListener {

    void onConnectionSuccessful();

    void onConnectionFailed(UcsReason reason);
}
