/*
 * Supplies new TTS wrappers to the pool and picks the implementation from a system property. A
 * value whose lowercase form starts with the first stored string gives a SAPI wrapper, and any
 * other value gives the other wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

public class SipTTSWrapperPool extends SipWrapperPool {

	private static final String[] STRINGS = { decode(""), decode("") };

	@Override
	SipSapiWrapper getNewWrapper() {
		if (System.getProperty(STRINGS[1]).toLowerCase().startsWith(STRINGS[0])) {
			return new SipSapiTTSWrapper();
		}
		return new SipAttTTSWrapper();
	}

	// Restores a string that is stored encoded in the class file.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with a key that cycles every five positions, with no special
		// case for single characters.
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		return new String(chars).intern();
	}

	private static int keyAt(int index) {
		switch (index % 5) {
		case 0:
			return 24;
		case 1:
			return 48;
		case 2:
			return 46;
		case 3:
			return 69;
		default:
			return 19;
		}
	}
}
