package com.quatavan.support;

/**
 * Names one card type and builds a CardReader for a given port.
 */
public interface CardReaderProxy {

	public String getCardType();

	public CardReader create(String port);

}
