package com.mitebex.apex.dao.hibernate;

import java.io.InputStream;
import java.net.URL;

public class ResourceReaderImpl implements ResourceReader {
	/** Encoded string constants, decoded when the class is loaded. */
	private static final String[] STRINGS = { decode(unmask("")) };

		@Override
		  public URL getResource(String name) {
		    try {
		      if (name.indexOf(STRINGS[0]) > -1) {
		        return new URL(name);
		      }
		    } catch (Exception ex) {
		      return null;
		    }
		   return this.getClass().getClassLoader().getResource(name);
		  }

		@Override
		  public InputStream getResourceAsStream(String name) {
		    try {
		      if (name.indexOf(STRINGS[0]) > -1) {
		        return new URL(name).openStream();
		      }
		    } catch (Exception ex) {
		      return null;
		    }
		    return this.getClass().getClassLoader().getResourceAsStream(name);
		  }

	private static char[] unmask(String encoded) {
		char[] chars = encoded.toCharArray();
		// Strings shorter than two characters carry an extra mask on the first character.
		if (chars.length < 2) {
			chars[0] ^= 0x13;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		int index = 0;
		// Each character is XOR-ed with a five-value repeating key.
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 96;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 19;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
