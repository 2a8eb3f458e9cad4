/*
 * Creates an A7303CardReader for a given port and reports "7303A" as the card type it serves.
 */
package com.quatavan.base.smdt;

import com.quatavan.support.CardReader;
import com.quatavan.support.CardReaderProxy;

/**
 * 智慧德泰A7303读卡器代理
 */
public class A7303CardReaderProxy implements CardReaderProxy {

    @Override
    public CardReader create(String port) {
        return new A7303CardReader(port);
    }

    @Override
    public String getCardType() {
        return "7303A";
    }
}
