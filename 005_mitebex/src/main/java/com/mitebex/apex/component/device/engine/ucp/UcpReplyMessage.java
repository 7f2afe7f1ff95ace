/*
 * Holds one UCP reply. The constructor sizes the field array from the operation type and UCP
 * variant, then records the type and the transaction number. isAck tests whether the first field
 * starts with 'A'. getErrorString maps the numeric code of an 'R' reply whose first field starts
 * with 'N' to text from a table. Both string tables are decoded at class load by two XOR steps.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.foundation.utility.StringUtility;

/**
 * This class represents an UCP response and is able to create an instance of itself based
 * on the operation and transaction number of the original message.
 *
 */
public class UcpReplyMessage extends UcpInboundMessage {
	/**
	 * Entries 0 and 1 wrap an unknown code number, and entry 2 is the message for a negative reply
	 * with no code.
	 */
	private static final String[] TEXTS = {
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")) };
	/**
	 * Indexed by code minus one, so code 1 reads entry 0.
	 */
	private static final String[] ERROR_MESSAGE = {
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")),
			fromMaskedChars(toMaskedChars("")) };

	UcpReplyMessage(int type, int transNum, boolean ucp30) {
		super();
		// An unsupported type throws here, before any field, type or reference is set. The new
		// array's entries are null.
		int _tmp = countReply(type, ucp30);
		String[] fields = new String[_tmp];
		setFields(fields);
		setOperationType(type);
		setTransactionReference(transNum);
	}

	public boolean isAck() {
		// The first field must be non-null and non-empty, or this throws NullPointerException or
		// StringIndexOutOfBoundsException.
		if (getFields()[0].charAt(0) == 'A') {
			return true;
		}
		return false;
	}

	public String getErrorString() {
		String errStr = "";
		// Any other reply returns "".
		if (getOr() == 'R' && getFields()[0].charAt(0) == 'N') {
			String code = getFields()[1];
			if (StringUtility.isEmptyString(code)) {
				// An empty or null code cannot be mapped and is treated as unrecoverable.
				throw new TransportUnrecoverableException(TEXTS[2]);
			} else {
				// A non-numeric code throws NumberFormatException, which is not caught here.
				int errorCode = Integer.parseInt(code);
				errStr = errorCode2String(errorCode);
			}
		}
		return errStr;
	}

	static String errorCode2String(int code) {
		String ret = null;
		// For code 3 this returns ERROR_MESSAGE[2]. Zero, negative codes and codes beyond the
		// table length get TEXTS[0] + code + TEXTS[1].
		if (code - 1 < ERROR_MESSAGE.length && code - 1 >= 0)
			ret = ERROR_MESSAGE[code - 1];
		else
			ret = (new StringBuilder(TEXTS[0])).append(code).append(TEXTS[1]).toString();
		return ret;
	}

	/**
	 * Types 1, 31 and 60 have 2 fields in the UCP 3.0 form and 3 otherwise, types 51 to 54 always
	 * have 3, and any other type throws TransportUnrecoverableException.
	 */
	int countReply(int type, boolean ucp30) {
		switch (type) {
		case 1:
		case 31:
		case 60:
			return ucp30 ? 2 : 3;
		case 51:
		case 52:
		case 53:
		case 54:
			return 3;
		default:
			throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE, new Object[0]));
		}
	}

	// first decoding step of the string table: one-character strings get an extra mask
	private static char[] toMaskedChars(String encoded) {
		char[] in = encoded.toCharArray();
		if (in.length == 1) {
			// Only one-character inputs get this extra mask of 2.
			in[0] ^= 2;
		}
		return in;
	}

	// second decoding step of the string table: cyclic five-value XOR
	private static String fromMaskedChars(char[] chars) {
		// The key cycles through five values by index, so index 5 reuses the index 0 key, and the
		// result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 22;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 2;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
