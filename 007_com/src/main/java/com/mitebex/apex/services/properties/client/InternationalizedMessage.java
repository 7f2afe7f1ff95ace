/*
 * Carries a user message key and an exception, and builds two texts from them by joining the
 * exception's message and the key through a two-entry separator table filled once by the static
 * block. A message set through setLocalizedMessage replaces the built user text, while the
 * technical text is always rebuilt from the key and the exception.
 */
package com.mitebex.apex.services.properties.client;

import java.io.Serializable;

public class InternationalizedMessage implements Serializable,
		InternationalizedException {
	/**
	 * Entry 0 separates the parts of the technical text and entry 1 those of the user text.
	 */
	private static final String[] strings;
	static {
		String[] str = new String[2];
		String s = "";
		int nextWindow = -1;
		int base = 0;
		// The loop runs twice: the first pass stores slot 0 and sets nextWindow to 0, so the
		// second pass stores slot 1 and leaves the loop.
		decode: for (;;) {
			char[] chars = s.toCharArray();
			int len = chars.length;
			int index = 0;
			// XOR each character with a repeating five-value key
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 103;
					break;
				case 1:
					key = 69;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 47;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (len > index);
			String res = new String(chars).intern();
			switch (nextWindow) {
			case 0:
				str[base] = res;
				// Decryption complete. Ready to use
				break decode;
			default:
				// Perform next iteration of decryption;
				str[base] = res;
				base++;
				// 1st piece of information added. Repeat the cycle
				s = "";
				nextWindow = 0;
			}
		}
		strings = str;
	}

	private static final long serialVersionUID = 1586675812122194569L;

	private String userMessageKey = null;

	private Exception holdingException = null;

	private String localizedUserMessage = null;

	/**
	 * Outside this class, only the two-argument constructor can create an instance.
	 */
	@SuppressWarnings("unused")
	private InternationalizedMessage() {
	};

	public InternationalizedMessage(String i18nKey, Exception holdingException) {
		this.userMessageKey = i18nKey;
		this.holdingException = holdingException;
	}

	@Override
	public String getTechinicalMessage() {
		// A null held exception makes this throw NullPointerException.
		return holdingException.getMessage() + strings[0] + userMessageKey;
	}

	@Override
	public String getUserMessageKey() {
		return userMessageKey;
	}

	@Override
	public String getLocalizedMessage() {
		// Null means no message was set, so the text falls back to key, separator and exception
		// message.
		if (localizedUserMessage != null) {
			return localizedUserMessage;
		} else {
			return userMessageKey + strings[1] + holdingException.getMessage();
		}
	}

	@Override
	public void setLocalizedMessage(String message) {
		this.localizedUserMessage = message;
	}

}
