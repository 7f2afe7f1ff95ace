package com.mitebex.apex.model.time;

import java.util.Comparator;

public class TimeframeImpl$DefaultTimeframeImplComparator implements Comparator<TimeframeImpl>

{
	

	public int compare(TimeframeImpl o, TimeframeImpl o1) {		
		
		if (o == null || o1 == null){
			throw new ClassCastException(MESSAGE);
		}

		return o.getName().compareToIgnoreCase(o1.getName());
	} 

	// encoded string, decoded once when the class is loaded
	private static String decode(String encoded) {
		final char[] key = { 87, 90, 85, 11, 60 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}
	
	private static final String MESSAGE = decode("");
}
