package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

public class ProtocolServiceProviderImpl$DefaultProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {

		private static final String errorMessage = decode("");

		/**
		 * Reverses the XOR obfuscation applied to the message literal.
		 */
		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 4;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		/**
		 * Compares providers by name, ignoring case. Both must be non-null.
		 * 
		 * @param o1
		 * @param o2
		 * @return int
		 */
		public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
			if (o1 != null && o2 != null) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
			throw new ClassCastException(errorMessage);
		}
	}
