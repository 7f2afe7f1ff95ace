/*
 * Enumerates the comparison operators a search criterion can use and groups them into sets for
 * display, text, numeric and boolean searches. Each constant prints as its constant name, and
 * getFormattedName turns that name into a title-case label. The static isText, isNumber and
 * isBoolean checks take a constant name and test it against the matching set.
 */
package com.mitebex.apex.model.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public enum SearchType {

	BEGINS_WITH, CONTAINS, EQUALS, LESS_THAN, GREATER_THAN, IN, INVERSE_IN, MATCHES, TRUE, FALSE, ENDS_WITH, IS;

	/** Left false; read by obfuscated branches of the search criteria. */
	public static boolean z;

	/**
	 * Holds every constant except IN, INVERSE_IN and MATCHES; isDisplayable reads it.
	 */
	public static Collection<SearchType>     DISPLAYABLE_OPERATORS;

	static {
		DISPLAYABLE_OPERATORS = new ArrayList<SearchType>();
		DISPLAYABLE_OPERATORS.add(BEGINS_WITH);
		DISPLAYABLE_OPERATORS.add(CONTAINS);
		DISPLAYABLE_OPERATORS.add(EQUALS);
		DISPLAYABLE_OPERATORS.add(LESS_THAN);
		DISPLAYABLE_OPERATORS.add(GREATER_THAN);
		DISPLAYABLE_OPERATORS.add(TRUE);
		DISPLAYABLE_OPERATORS.add(FALSE);
		DISPLAYABLE_OPERATORS.add(ENDS_WITH);
		DISPLAYABLE_OPERATORS.add(IS);
	}
	
	public static Collection<SearchType> getDisplayableStringFields() {
		
		// Returns the four text operators held in STRING_OPERATORS; as HashMap values, their order
		// is not fixed.
		return STRING_OPERATORS.values();
	}
	
	public String getName() {
		return this.name();
	}
 
	@Override
	public String toString() {
		return getName();
	}
	
	public boolean isDisplayable() {
		return this.DISPLAYABLE_OPERATORS.contains(this);
	}
	
	public boolean isBoolean() {
		if (this.equals(TRUE) || this.equals(FALSE)) {
			return true;
		}
		
		return false;
	}
	
	public String getFormattedName() {
		// Index 0 keeps its case, and each underscore becomes a space. The letter after an
		// underscore is upper case and every other letter goes lower: BEGINS_WITH becomes "Begins
		// With" and IS becomes "Is".
		StringBuffer capped = new StringBuffer(getName());
		boolean nextUpper = false;
		
		for (int i = 1; i < capped.length(); i++) {
			char currentChar = capped.charAt(i);
			
			if (currentChar == '_') {
				capped.setCharAt(i, ' ');
				nextUpper = true;
			} else {
				if (nextUpper) {
					capped.setCharAt(i, Character.toUpperCase(currentChar));
					nextUpper = false;
				} else {
					capped.setCharAt(i, Character.toLowerCase(currentChar));
				}
			}
			
		}
		
		return capped.toString();
	}
	
	public static HashMap<String, SearchType> STRING_OPERATORS;
	static {
		STRING_OPERATORS = new HashMap<String, SearchType>();

		// Each key is the same text that getFormattedName produces for its value.
		STRING_OPERATORS.put("Begins With", BEGINS_WITH);
		STRING_OPERATORS.put("Contains", CONTAINS);
		STRING_OPERATORS.put("Equals", EQUALS);
		STRING_OPERATORS.put("Ends With", ENDS_WITH);
	}
	
	public static HashSet<SearchType> NUMBER_OPERATORS;
	
	static {
		NUMBER_OPERATORS = new HashSet<SearchType>();
		NUMBER_OPERATORS.add(EQUALS);
		NUMBER_OPERATORS.add(LESS_THAN);
		NUMBER_OPERATORS.add(GREATER_THAN);
	}
	
	public static HashSet<SearchType> BOOLEAN_OPERATORS;
	
	static {
		BOOLEAN_OPERATORS = new HashSet<SearchType>();
		BOOLEAN_OPERATORS.add(FALSE);
		BOOLEAN_OPERATORS.add(TRUE);		
	}
	
	
	public static boolean isTextOperator(String searchTypeString) {
		if(searchTypeString == null) {
			return false;
		}	
		// valueOf needs the exact constant name, such as "CONTAINS", and throws
		// IllegalArgumentException for any other non-null text.
		SearchType e = valueOf(searchTypeString);
		return (STRING_OPERATORS.values().contains(e));
	}
	
	public static boolean isNumberOperator(String searchTypeString) {
		if(searchTypeString == null) {
			return false;
		}	
		SearchType e = valueOf(searchTypeString);
		return (NUMBER_OPERATORS.contains(e));
	}
	
	public static boolean isBooleanOperator(String searchTypeString) {
		if(searchTypeString == null) {
			return false;
		}	
		SearchType e = valueOf(searchTypeString);
		return (BOOLEAN_OPERATORS.contains(e));
	}

}
