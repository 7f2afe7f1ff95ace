package com.quabelor.reb.helper;

import java.util.Collections;
import java.util.List;

/**
 * Utility for common null type checks for REB objects.
 *
 */
public class NullUtil {
	/**
	 * Static helpers only, so the class is not instantiated.
	 */
	private NullUtil() {
	    
	}

	/**
	 * Ensures that argument is not null. If the argument is not null, it simply
	 * returns.
	 *
	 * @param argument
	 *            Argument to check for null
	 * @param argumentName
	 *            Name of argument to use in exception
	 * @throws IllegalArgumentException
	 *             if argument is null
	 */
	public static void assertNotNull(Object argument, String argumentName) {
		if (argument == null) {
			String msg = argumentName + " cannot be null";
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Return an empty string or the actual string passed in. If string is null
	 * it will be converted to an empty string.
	 *
	 * @param value
	 *            String to be stripped of null, which can be null
	 * @return empty string or string passed in
	 */
	public static String nullCleanString(String value) {
		return value == null ? "" : value;
	}
	
    public static String nullSafeToString(Object value) {
        return value == null ? "" : value.toString();
    }

	/**
	 * Return an false or the actual Boolean value passed in. If value is null it
	 * will be converted to an false.
	 *
	 * @param value Boolean to be stripped of null, which can be null
	 * @return true or false
	 */
	public static boolean falseIfNull(Boolean value) {
		return value == null ? false : value;
	}

	/**
	 * Return an empty list or the actual list passed in.
	 *
	 * @param list
	 *            List to be stripped of null values, which can be null
	 * @return an empty list or reference to the list passed in
	 */
	public static List<?> nullCleanList(List<?> list) {
	    // The list returned for null is immutable, so callers must not add to it.
	    return (list == null) ? Collections.emptyList() : list; 
	}
	
	/**
	 * Compares two objects for equality. If both are null, this will return false as opposed to true.
	 * Otherwise it will use the .equals from a to compare.
	 * @param a The a object in the a.equals(b)
	 * @param b The b object in a.equals(b)
	 * @return Returns false if one or both of the objects are null, otherwise the result of a.equals(b)
	 */
	public static boolean equals(Object a, Object b) {
		// Unlike Objects.equals, two nulls compare as unequal here.
		if(a == null || b == null)
		{
			return false;
		}
		if(a == b)
		{
			return true;
		}
		return a.equals(b);
	}
}
