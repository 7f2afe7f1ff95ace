/*
 * Runs the owning view's newMessage step and then its blink animation, and hands any Exception
 * from either to the ExceptionLogging aspect with this class's join point before printing the
 * stack trace. The static initializer builds that join point from decoded strings, and any failure
 * there is rethrown so the class fails to initialize.
 */
package com.mitebex.apex.toolkit.vdevice.pager;

import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class VDevicePagerView$1 implements Runnable {
	final VDevicePagerView view;

	// String constants are kept scrambled and decoded once at class load.
	private static final String[] STRINGS = {
			decipher(toCipherChars("")),
			decipher(toCipherChars(""))
	};

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	VDevicePagerView$1(VDevicePagerView view) {
		super();
		this.view = view;
	}

	public void run() {
		try {
			view.newMessage();
			VDevicePagerView.runBlink(view);
		} catch (Exception ex) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
			ex.printStackTrace();
		}
	}

	static {
		try {
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
			ajc$tjp_0 = factory.makeESJP(decipher(toCipherChars("")),
					factory.makeMethodSig("", decipher(toCipherChars("")), STRINGS[0], "", "", "",
							decipher(toCipherChars(""))), 299);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * A one-character input has its character XORed with 0x19 first; longer or empty input passes
	 * through unchanged.
	 */
	private static char[] toCipherChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x19;
		}
		return chars;
	}

	/**
	 * Each character is XORed with one of five keys chosen by its index mod 5, e.g. index 7 gives
	 * 2 and key 7; the result is interned.
	 */
	private static String decipher(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 7;
				break;
			case 3:
				key = 45;
				break;
			default:
				key = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
