/*
 * Extends NotifyDeviceMessage with a protocol provider string. The value constructor stores it
 * directly. The string constructor lets the superclass parse, then reads PROTOCOL_PROVIDER from
 * parseMessage over validTokens. getTokens appends the provider after the inherited tokens.
 * PROTOCOL_PROVIDER is declared above the static block, so Java's top-down static initialisation
 * sets it before validTokens uses it.
 */
package com.mitebex.apex.audit.messages;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class USPMessage extends NotifyDeviceMessage {
	// must be defined in static init block
	private static final Collection<String> validTokens;
	private static final String PROTOCOL_PROVIDER = xorString(xorChars(""));

	private String protocolProvider;

	static {
		validTokens =
				Arrays.asList(xorString(xorChars("")),
						xorString(xorChars("")),
						PROTOCOL_PROVIDER);
	}

	public USPMessage(long msgId, long deviceId, String protocolProvider) {
		super(msgId, deviceId);

		this.protocolProvider = protocolProvider;
	}

	public USPMessage(String auditMessage) throws TelviRoInvalidDataException {
		super(auditMessage);

		Map<String, String> values = parseMessage(auditMessage, validTokens);

		this.setProtocolProvider(values.get(PROTOCOL_PROVIDER));
	}

	@Override
	protected Map<String, String> getTokens() {
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		tokens.putAll(super.getTokens());

		tokens.put(PROTOCOL_PROVIDER, this.getProtocolProvider());

		return tokens;
	}

	public String getProtocolProvider() {
		return protocolProvider;
	}

	public void setProtocolProvider(String protocolProvider) {
		this.protocolProvider = protocolProvider;
	}

	// first decoding step of obfuscated string constants
	private static char[] xorChars(String src) {
		char[] srcChars = src.toCharArray();
		// Only a one-character input is XORed with 0x22 here; any longer input passes to xorString
		// unchanged.
		if (srcChars.length == 1) {
			srcChars[0] ^= 0x22;
		}
		return srcChars;
	}

	// second decoding step of obfuscated string constants
	private static String xorString(char[] chars) {
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			// The key cycles 47, 1, 3, 69, 34 by i % 5, and the array is changed in place.
			chars[i] = (char)((chars[i] ^ ((i % 5 == 0) ? 47 : (i % 5 == 1) ? 1 : (i % 5 == 2) ? 3 : (i % 5 == 3) ? 69 : 34)));
		}
		return String.valueOf(chars).intern();
	}
}
