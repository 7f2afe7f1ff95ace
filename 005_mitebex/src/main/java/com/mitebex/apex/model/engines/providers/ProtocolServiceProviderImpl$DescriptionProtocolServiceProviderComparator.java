package com.mitebex.apex.model.engines.providers;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

public class ProtocolServiceProviderImpl$DescriptionProtocolServiceProviderComparator implements Comparator<ProtocolServiceProvider> {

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
					key = 55;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 83;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		/**
		 * Compares providers by description, ignoring case; empty descriptions
		 * sort first. Both must be non-null.
		 * 
		 * @param o1
		 * @param o2
		 * @return int
		 */
		public int compare(ProtocolServiceProvider o1, ProtocolServiceProvider o2) {
			if (o1 != null && o2 != null) {
				if (StringUtility.isEmptyString(o1.getDescription())
						&& StringUtility.isEmptyString(o2.getDescription())) return 0;
				else if (StringUtility.isEmptyString(o1.getDescription())) return -1;
				else if (StringUtility.isEmptyString(o2.getDescription())) return 1;
				else return o1.getDescription().compareToIgnoreCase(o2.getDescription());
			}
			throw new ClassCastException(errorMessage);
		}
	}
