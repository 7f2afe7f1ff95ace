package com.quabelor.reb.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for common list operations needed by REB
 *
 */
public class ListUtil {
   
    private ListUtil() {
      
    }
    
    /**
     * Converts a string list to a delimited string, skipping null and blank items.
     *
     * @param list  the list
     * @param delimiter the delimiter, followed by a space; null means ", "
     * @return delimited representation of the list
     */
	public static String listToString(List<String> list, String delimiter) {
		// A space always follows the delimiter, so ";" gives "; " and "," gives ", ".
		String actualDelimeter = (delimiter == null) ? ", " : delimiter + " ";
		String returnValue = "";
		
		if (list != null) {
			boolean firstItem = true;
			
			StringBuilder stringBuilder = new StringBuilder();
			
			for (String item: list) {
				// Blank items are skipped, but kept items are not trimmed.
				if (item != null && !item.trim().isEmpty()) {
					if (firstItem) {
						firstItem = false;
					} else {
						stringBuilder.append(actualDelimeter);
					}
					
					stringBuilder.append(item);
				}
			}
			
			returnValue = stringBuilder.toString();
		}
		
		return returnValue;
	}
	
	/**
     * Converts a string list to a comma delimited string.
     *
     * @param list  the list
     * @return comma-delimited representation of the list
     */
    public static String listToString(List<String> list) {
        return listToString(list, ",");
    }

    /**
     * Converts a delimited string to a list, delimiters can be null.
     *
     * @param values the values
     * @param delimiter the delimiter
     * @return a list representation of the string
     */
    public static List<String> stringToList(String values, String delimiter) {
        List<String> list = new ArrayList<>();

        if (values != null) {
            if(delimiter == null) {
                delimiter = ",";
            }
            
            // String.split treats delimiter as a regular expression, so characters such as '|' or
            // '.' must be escaped.
            String[] splits = values.split(delimiter);
            
            for (String n : splits) {
                // Items are trimmed and blank ones dropped, so "a, ,b" gives [a, b].
                if (n != null && n.trim().length() > 0) {
                    list.add(n.trim());
                }
            }
        }

        return list;
    }
    
    /**
	 * Adds an element to a list at an index, if the index is outside the current capacity, it is change so the addition is safe
	 * @param list The list to add to, must not be null
	 * @param index The index to add at
	 * @param element The element to add
	 * @param <E> The type of the list
	 */
	public static <E> void addWithClamp(List<E> list, int index, E element) {
		// On a list of size 4, index -2 inserts at 0 and index 9 appends at 4.
		int clampedindex = clamp(index,0,list.size());
		list.add(clampedindex, element);
	}
	
	/**
	 * Moves an element on a list to another location, if the specific location is outside the current list bounds, the element is added to a bound
	 * @param list The list in question, must not be null
	 * @param targetIndex The target to move the element to
	 * @param element The element to move
	 * @param <E> The type of the list
	 */
	public static<E> void move(List<E> list, int targetIndex, E element) {
		int clampedTargetIndex = clamp(targetIndex,0,list.size() - 1);
		int currentLocation = list.indexOf(element);
		// An element not in the list leaves the list unchanged. remove(Object) drops the first
		// equal occurrence, the same one indexOf found.
		if(currentLocation != -1 && currentLocation != targetIndex) {
			list.remove(element);
			list.add(clampedTargetIndex,element);
		}
	}
	
	/**
	 * Gets a string value from a list that constrains itself to the length of the list
	 * @param values The list to get the value from, can be null
	 * @param index The index to get from
	 * @return The value or "" if out of bounds or null
	 */
	public static String getStringValueInList(List<String> values, int index) {
		// Negative or too-large indexes and null entries all give "".
		if(values != null  && values.size() > index && index >= 0) {
			return NullUtil.nullCleanString(values.get(index));
		}
		else {
			return "";
		}
	}
	
	/**
	 * Clamps values between a min and a max
	 * @param value The value to clamp
	 * @param min The minimum value
	 * @param max The maximum value
	 * @return The clamped value
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}
}
