/*
 * Holds a named text setting with a value and a description. Each setter checks the string's
 * length through the inherited checkLength before storing it. Two case-insensitive comparators,
 * one by name and one by value, let callers sort collections of settings, and the static factory
 * methods return a new comparator on each call.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class GlobalConstantsImpl extends TelviRoAuditableModelObject implements GlobalConstants {
	
	private static final long	serialVersionUID	= -4534426824546870587L;
	private String				name;
	private String				value;
	private String				description;
	
	/**
	 * Labels are resolved once at class load. In the setters below, index 2 goes with name, 0 with
	 * value and 1 with description as the first argument to checkLength.
	 */
	private static final String[]	STRINGS	= { decode(""), decode(""), decode("") };
	
	// Strings are stored XOR-masked and unmasked on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 73;
					break;
				case 3:
					mask = 1;
					break;
				default:
					mask = 44;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		// Names are capped at 100 characters, while value and description each allow 4000.
		checkLength(STRINGS[2], name, null, 100);
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		checkLength(STRINGS[0], value, null, 4000);
		this.value = value;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		checkLength(STRINGS[1], description, null, 4000);
		this.description = description;
	}
	
	public static Comparator<GlobalConstants> getDefaultComparator(){
		return new DefaultComparator();
	}
	
	public static Comparator<GlobalConstants> getValueComparator(){
		return new ValueComparator();
	}
	
	/**
	 * Orders settings by value ignoring case, so "alpha" sorts before "Beta". A null setting on
	 * either side raises ClassCastException with a logged message instead of being ordered.
	 */
	public static class ValueComparator implements Comparator<GlobalConstants> {
		static LogProxy	proxy	= new LogProxy(ValueComparator.class);
		
		public int compare(GlobalConstants thisObject, GlobalConstants thatObject) {
			if (thisObject == null || thatObject == null) {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
			}		
			return thisObject.getValue().compareToIgnoreCase(thatObject.getValue());
		}
	}
	
	/**
	 * Has the same null handling as ValueComparator but compares names ignoring case.
	 * getDefaultComparator returns this order.
	 */
	public static class DefaultComparator implements Comparator<GlobalConstants> {
		static LogProxy	proxy	= new LogProxy(GroupImpl.DefaultCoverageComparator.class);
		
		public int compare(GlobalConstants thisObject, GlobalConstants thatObject) {
			if (thisObject == null || thatObject == null) {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
			}		
			return thisObject.getName().compareToIgnoreCase(thatObject.getName());
		}
	}
}
