package com.mitebex.foundation.codec;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements a CharsetProvider for encoding Unicode Strings to the GSM SMS charset and decoding to Strings.
 */
public class GSMCharsetProvider extends CharsetProvider {

	static Map<String, Charset>	name2charset;
	static Collection<Charset>	charsets;

	/**
	 * Static Constant Constructor - Initializes/Constructs the Provider with known Charsets.
	 */
	static {
		// Place constructed Charsets here; GSM SMS Charset added by default
		// add other custom ones here if necessary
		Charset[] charsets = new Charset[] { new GSMCharset() };
		GSMCharsetProvider.charsets = Collections.unmodifiableCollection(Arrays.asList(charsets));

		Map<String, Charset> tmp = new HashMap<String, Charset>();
		for (int idx = 0; idx < charsets.length; ++idx) {
			Charset charset = charsets[idx];
			tmp.put(charset.name().toLowerCase(), charset);
			for (String alias : charset.aliases()) {
				tmp.put(alias.toLowerCase(), charset);
			}
		}
		name2charset = tmp;
	}

	@Override
	public Charset charsetForName(final String charsetName) {
		Charset charset = name2charset.get(charsetName.toLowerCase());
		try {
			if (charset != null) {
				charset = charset.getClass().newInstance();
			}
		} catch (Exception e) {
			charset = null;
		}
		return charset;
	}

	@Override
	public Iterator charsets() {
		return charsets.iterator();
	}
}
