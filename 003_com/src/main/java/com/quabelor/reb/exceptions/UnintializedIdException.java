/*
 * Unchecked exception whose constructor passes the base class a message key from
 * PropertyMessages.OBJECT_CREATION_ERROR and a technical message built once at class load.
 */
package com.quabelor.reb.exceptions;

import com.mitebex.apex.services.properties.client.InternationalizedRuntimeException;
import com.quabelor.reb.client.properties.PropertyMessages;

public class UnintializedIdException extends InternationalizedRuntimeException {
	private static final String TECHNICAL_MESSAGE;
	private static final String MESSAGE_KEY;
	static {
		char[] chars = "".toCharArray();
		// Each character is XORed with a mask chosen by position modulo 5; position 7 gives 7 % 5
		// = 2, mask 46.
		for (int pos = 0; pos < chars.length; pos++) {
			int mask;
			switch (pos % 5) {
			case 0:
				mask = 103;
				break;
			case 1:
				mask = 57;
				break;
			case 2:
				mask = 46;
				break;
			case 3:
				mask = 71;
				break;
			default:
				mask = 91;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
		}
		String s = new String(chars).intern();
		TECHNICAL_MESSAGE = s;
		MESSAGE_KEY = PropertyMessages.OBJECT_CREATION_ERROR.toString();
	}
	
	private static final long serialVersionUID = -2456516993124229948L;
	
	/**
	 * Every instance carries the same key and technical message.
	 */
	public UnintializedIdException() {
		super(MESSAGE_KEY, TECHNICAL_MESSAGE);
	}

}
