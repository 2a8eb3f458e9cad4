/*
 * Reports the card type "SMC532" and makes a new, unstarted SMC532CardReader for each port name
 * passed to create.
 */
package com.quatavan.base.smartfire;

import com.quatavan.support.CardReader;
import com.quatavan.support.CardReaderProxy;

public class SMC532CardReaderProxy implements CardReaderProxy {

    @Override
    public String getCardType() {
        return "SMC532";
    }

    @Override
    public CardReader create(String portName) {
        return new SMC532CardReader(portName);
    }
}
