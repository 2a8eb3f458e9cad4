package com.quatavan.support;

import com.quatavan.nfc.NFCService;

/**
 * Card reader bound to a port that, once started, reports readings to an NFCService listener until
 * stopped.
 */
public interface CardReader {

	public void setPort(String port);

	public String getReadPort();

	public void start(NFCService.NFCListener listener);

	public void stop();

	public boolean isRunning();
}
