/*
 * Chooses a CardReader by card type from a static list of proxies, with the A7303 proxy registered
 * when the class loads. create returns null when the type or port is blank or when no proxy's type
 * matches; otherwise the first registered matching proxy builds the reader.
 */
package com.quatavan.support;

import com.quatavan.base.smdt.A7303CardReaderProxy;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CardReaderFactory {

	private static List<CardReaderProxy> proxies = new LinkedList<>();

	static {
		// A7303
		register(new A7303CardReaderProxy());
	}

	public static void register(CardReaderProxy proxy) {
		// Null proxies are skipped, so getCardType is never called on null in create.
		if (proxy != null) {
			proxies.add(proxy);
		}
	}

	public static CardReader create(String cardType, String port) {
		if(StringUtils.isBlank(cardType) || StringUtils.isBlank(port)) {
			return null;
		}
		for (CardReaderProxy proxy : proxies) {
			if (proxy.getCardType().equals(cardType)) {
				return proxy.create(port);
			}
		}
		return null;
	}

}
