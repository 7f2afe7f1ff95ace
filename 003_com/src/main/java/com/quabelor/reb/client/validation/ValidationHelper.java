package com.quabelor.reb.client.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ValidationHelper 
 * @ClientSide
 */
public class ValidationHelper {

	public static boolean isEmpty(String value) {
		// Whitespace-only input counts as empty, so "  " is treated the same as null.
		return value == null || value.trim().length() == 0;
	}

	public static boolean isMatch(String value, String inMatchRegex) {
		boolean result = false;
		if (value != null && value.matches(inMatchRegex)) {
			result = true;
		}
		return result;
	}

	public static boolean isExceedMaxChars(String value, int max) {
		boolean result = false;
		if (value != null && value.length() > max) {
			result = true;
		}
		return result;
	}

	public static boolean isPositiveNumber(String value) {
		boolean result = false;
		// The pattern alone also accepts an empty string; the empty check is what rejects it here.
		if (!ValidationHelper.isEmpty(value) &&
				value.matches("^\\d*$")) { // only matches positive numerals
			result = true;
		}
		return result;
	}

	public static boolean isPositiveNumberGreaterThan(String value, int numberFloor) {
		boolean result = false;
		if (value != null && value.matches("^\\d*$")) { // only matches positive numerals
			try {
				// An empty string passes the pattern but fails parsing, and so does a digit string
				// above Integer.MAX_VALUE; both return false.
				int number = Integer.parseInt(value);
				if (number > numberFloor) {
					result = true;
				}
			} catch (NumberFormatException ex) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True for a whole number, optionally signed, that fits an int, e.g. "-12"; false for null,
	 * "", "1.5" or "3000000000".
	 */
	public static boolean isInteger(String value) {
		if (value == null || !value.matches("^[-+]?\\d+$")) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean isNumber(String value) {
		boolean result = false;
		if (value != null && value.matches("^[-]?\\d+$")) { // matches valid positive and negative numerals
			result = true;
		}
		return result;
	}

	/**
	 * uniqueness validation helper
	 * 
	 * @param fieldMap map of field IDs and field objects that need unique checking
	 * @return the list of validation results to be returned to the client.  Each result will be in error
	 *         if the underlying field is not unique.
	 */
	public static <T> ValidationResults validateUniqueness(Map<String, T> fieldMap) {
		// If no entries OR is a unique entry, then success
		ValidationResults results = new ValidationResults();
		if (fieldMap != null) {
			// track all unique fields - O(n) iteration of all ids through fieldMap
			Set<String> fieldIds = fieldMap.keySet();
			Set<T> fields = new HashSet<T>();
			// separate map used to avoid another fieldMap iteration to determine the IDs of non-unique fields
			Set<String> duplicateFieldIds = new HashSet<String>();
			Map<T, String> fieldMapReverse = new HashMap<T, String>();
			for (String id : fieldIds) {
				T field = fieldMap.get(id);
				// Duplicates are found through equals and hashCode of T, and two null values also
				// count as a duplicate pair.
				if (fields.contains(field)) {
					// field is not unique - place IDs in duplicateFieldIds for error reporting
					duplicateFieldIds.add(fieldMapReverse.get(field));
					duplicateFieldIds.add(id);
				} else {
					// field is unique so far - save in fields
					fieldMapReverse.put(field, id);
					fields.add(field);
				}
			}
			
			// generate the validation results individually by revisiting each field and
			// determining whether it was in the set of non-unique IDs
			for (String id : fieldIds) {
				ValidationResult result = new ValidationResult(id);
				if (duplicateFieldIds.contains(id)) {
					result.addErrorMessage("mustBeUnique");
				} else {
					result.addSuccessMessage("");
				}
				results.addResult(result);
			}
		}
		return results;
	}

}
