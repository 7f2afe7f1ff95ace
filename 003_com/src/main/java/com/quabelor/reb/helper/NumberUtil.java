package com.quabelor.reb.helper;

/**
* Small set of numeric utilities.
*/
public class NumberUtil {
    
    NumberUtil() {
       
    }

	/**
	 * Returns the passes in value if it is within the valid range, or converts it to 
	 * the nearest valid value; maxValue if it is too large or minValue if it is too small.
	 *
     * @param minValue minimum valid value
     * @param maxValue maximum valid value
     * @param value value to check
     * @return the minimum of the range, the maximum of the range or the actual specified value.
	 */
	public static int clamp(int minValue, int maxValue, int value) {
		// Argument order is (min, max, value), unlike ListUtil's clamp, which takes (value, min,
		// max). clamp(0, 10, 15) returns 10.
		int returnValue = value;
		
		if (returnValue < minValue) {
			returnValue = minValue;
		} else if (returnValue > maxValue) {
			returnValue = maxValue;
		}
		
		return returnValue;
	}
	
	/**
	 * Returns string value of a long, null aware. null will return "". Will actually used boxed type class {@link Long}
	 * @param value Boxed value. Can be null
	 * @return String value of boxed type. "" if null
	 */
	public static String getStringValue(Long value){
		return (value == null) ? "" :String.valueOf(value);
	}
	
		/**
	 * Returns string value of a long, with special handling for Long.MAX_VALUE and Long.MIN_VALUE. That value will result in "".
	 * @param value Long value
	 * @return String value of boxed type. "" if MAX or MIN value
	 */
	public static String getStringValueSpecialHandling(long value){
		// Both extremes act as "no value" markers and print as "".
		return  (value == Long.MAX_VALUE || value == Long.MIN_VALUE) ? "" : String.valueOf(value);
		
	}

	/**
	 * Converts a string long to a long. If the string can not be converted to a long, it returns null.
	 * @param longAsString the string to convert, can be null
	 * @return Long value as a Long object or null  
	 */
	public static Long getLongAsObjectFromString(String longAsString) {
		Long returnValue = null;
		
		try {
			// Long.valueOf accepts an optional sign but no spaces. Both " 5" and
			// "9223372036854775808", which overflows, return null.
			if(longAsString != null && !longAsString.isEmpty() ) {
				returnValue = Long.valueOf(longAsString);
			}
		} catch(NumberFormatException e) {
			// Do nothing, we will return null.
		}
		
		return returnValue;
	}
	
	/**
	 * Converts a string long to a long. If the string can not be converted to a long, an exception is thrown
	 * @param stringValue the string to convert
	 * @return Longvalue as a long or throw IllegalArgumentException
	 */
	public static long getLongAsPrimitiveFromString(String stringValue) {
		Long longObj = getLongAsObjectFromString(stringValue);
	
		if(longObj == null) {
			// Null input shows in the message as "[null]".
			String formatStr = "[" + stringValue + "] cannot be converted to long";
			throw new IllegalArgumentException(formatStr);
		}
	
		return longObj.longValue();
	}
	
	public static long getLongAsPrimitiveFromString(String stringValue, long defaultValue) {
		Long longObj = getLongAsObjectFromString(stringValue); 
			
		// Null, empty, padded or out-of-range input all give defaultValue.
		return (longObj == null) ? defaultValue : longObj.longValue();
	}

	
}
