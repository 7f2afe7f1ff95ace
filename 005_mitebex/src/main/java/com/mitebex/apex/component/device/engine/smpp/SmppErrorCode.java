/*
 * Maps integer error codes to description text, with one shared fallback for codes that have no
 * entry. The static block fills the map once when the class initializes, passing each value
 * through prepare and then decode; getErrorDescription only reads the map after that. A lookup
 * never returns null, because any missing code resolves to the fallback.
 */
package com.mitebex.apex.component.device.engine.smpp;

import java.util.HashMap;
import java.util.Map;

public class SmppErrorCode {

	/**
	 * Written only in the static block, so after class initialization the set of keys is fixed.
	 * The codes are not contiguous: 9, 16 and 18, for example, have no entry and resolve to the
	 * fallback.
	 */
	private static Map<Integer, String> ERROR_CODE = new HashMap<Integer, String>();

	/**
	 * Returned by getErrorDescription for any code that has no entry in ERROR_CODE.
	 */
	private static final String UNKNOWN_DESCRIPTION = decode(prepare(""));
	
	static {
		// The keys are all distinct, so no put overwrites an earlier one. Each value runs through
		// prepare before decode, so the extra mask on a single-character value is removed before
		// the repeating mask.
		ERROR_CODE.put(0, decode(prepare("")));
		ERROR_CODE.put(1, decode(prepare("")));
		ERROR_CODE.put(2, decode(prepare("")));
		ERROR_CODE.put(3, decode(prepare("")));
		ERROR_CODE.put(4, decode(prepare("")));
		ERROR_CODE.put(5, decode(prepare("")));
		ERROR_CODE.put(6, decode(prepare("")));
		ERROR_CODE.put(7, decode(prepare("")));
		ERROR_CODE.put(8, decode(prepare("")));
		ERROR_CODE.put(10, decode(prepare("")));
		ERROR_CODE.put(11, decode(prepare("")));
		ERROR_CODE.put(12, decode(prepare("")));
		ERROR_CODE.put(13, decode(prepare("")));
		ERROR_CODE.put(14, decode(prepare("")));
		ERROR_CODE.put(15, decode(prepare("")));
		ERROR_CODE.put(17, decode(prepare("")));
		ERROR_CODE.put(19, decode(prepare("")));
		ERROR_CODE.put(20, decode(prepare("")));
		ERROR_CODE.put(21, decode(prepare("")));
		ERROR_CODE.put(51, decode(prepare("")));
		ERROR_CODE.put(52, decode(prepare("")));
		ERROR_CODE.put(64, decode(prepare("")));
		ERROR_CODE.put(66, decode(prepare("")));
		ERROR_CODE.put(67, decode(prepare("")));
		ERROR_CODE.put(68, decode(prepare("")));
		ERROR_CODE.put(69, decode(prepare("")));
		ERROR_CODE.put(72, decode(prepare("")));
		ERROR_CODE.put(73, decode(prepare("")));
		ERROR_CODE.put(80, decode(prepare("")));
		ERROR_CODE.put(81, decode(prepare("")));
		ERROR_CODE.put(83, decode(prepare("")));
		ERROR_CODE.put(84, decode(prepare("")));
		ERROR_CODE.put(85, decode(prepare("")));
		ERROR_CODE.put(88, decode(prepare("")));
		ERROR_CODE.put(97, decode(prepare("")));
		ERROR_CODE.put(98, decode(prepare("")));
		ERROR_CODE.put(99, decode(prepare("")));
		ERROR_CODE.put(100, decode(prepare("")));
		ERROR_CODE.put(101, decode(prepare("")));
		ERROR_CODE.put(102, decode(prepare("")));
		ERROR_CODE.put(103, decode(prepare("")));
		ERROR_CODE.put(192, decode(prepare("")));
		ERROR_CODE.put(193, decode(prepare("")));
		ERROR_CODE.put(194, decode(prepare("")));
		ERROR_CODE.put(195, decode(prepare("")));
		ERROR_CODE.put(196, decode(prepare("")));
		ERROR_CODE.put(254, decode(prepare("")));
		ERROR_CODE.put(255, decode(prepare("")));
	}

	public static String getErrorDescription(int errorCode) {
		// The int is autoboxed to an Integer key. A code with no entry, such as
		// getErrorDescription(9), returns null here and is replaced below.
		String description = ERROR_CODE.get(errorCode);
		
		if (description == null) {
			description = UNKNOWN_DESCRIPTION;
		}
		
		return description;
	}

	// Single-character encoded strings carry an extra mask on their only character.
	private static char[] prepare(String encoded) {
		// toCharArray returns a new array, so the in-place XOR below leaves the caller's string
		// unchanged.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			// Only input of length one is altered; longer or empty input is returned as is. Such a
			// character is then XORed again in decode with the index-0 key, 109.
			chars[0] ^= 0x18;
		}
		return chars;
	}

	// Reverses the repeating five-value XOR mask applied to stored strings.
	private static String decode(char[] chars) {
		// The key cycles with the index modulo 5: indexes 0, 5 and 10 use 109, index 6 uses 12,
		// and index 9 uses 24. The array is overwritten in place.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 24;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the canonical instance, so equal descriptions share one String object.
		return new String(chars).intern();
	}
}
