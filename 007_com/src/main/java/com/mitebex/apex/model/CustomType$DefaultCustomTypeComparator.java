package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A standard comparator to be used for CustomType collections.
 * 
 */
public class CustomType$DefaultCustomTypeComparator implements Comparator<CustomType> {
	/**
	 * Compares the description of types, ignoring case. Null types are rejected with a ClassCastException.
	 */
	@Override
	public int compare(CustomType type1, CustomType type2) {
		if (type1 == null || type2 == null) {
			throw new ClassCastException(new LogProxy(CustomType$DefaultCustomTypeComparator.class)
					.logString(LogMessages.INVALID_CUSTOM_TYPE_NULL_COMPARE, new Object[0]));
		}
		return (type1.getDescription().compareToIgnoreCase(type2.getDescription()));
	}
}
