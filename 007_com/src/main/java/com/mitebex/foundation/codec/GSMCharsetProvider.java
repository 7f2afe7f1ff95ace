/*
 * Exposes the GSM charset to java.nio lookup by building a lowercase map of its name and aliases
 * when the class loads, and returning a fresh charset instance for each matching request.
 */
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
 * Provides the GSM character set through the java.nio charset provider mechanism.
 */
public class GSMCharsetProvider extends CharsetProvider {

	static Collection<Charset> charsets;
	static Map<String, Charset> name2charset;
	
	static{
		Charset tmp_charsets[] = {
				new GSMCharset()
		};
		
		charsets = Collections.unmodifiableCollection(Arrays.asList(tmp_charsets));
		Map<String, Charset> n2c = new HashMap<String, Charset>();
		for (int i = 0; i < tmp_charsets.length; i++) {
            Charset charset = tmp_charsets[i];
            // Keys are lowercased here and again in charsetForName, so lookups ignore case.
            n2c.put(charset.name().toLowerCase(), charset);
            for (String alias : charset.aliases()) {
            	n2c.put(alias.toLowerCase(), charset);
            }
        }
		name2charset = n2c;
	}
	@Override
	public Charset charsetForName(String charsetName) {
		Charset result = name2charset.get(charsetName.toLowerCase());
		try {
			if(result!=null)
				result = (Charset) result.getClass().newInstance();
		} catch (Exception e) {
			result = null;
		} 
		return result;
	}

	@Override
	public Iterator charsets() {
		return charsets.iterator();
	}    
}
