/*
 * Turns a delimiter string into a Pattern that matches it literally by putting a backslash before
 * any character found in the regex metacharacter list.
 */
package com.mitebex.apex.component.hub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RegexEscapeUtil {
	private List<String> keywords = null;
	
	public RegexEscapeUtil() {
		keywords = new ArrayList<String>();
		keywords.addAll(Arrays.asList("^","(",")","$","|","\\","*","+","[","]", "{", "}", ".","-","?")); 

	}
	public Pattern escapeDelimiter(String delimiter) {

		// A one-character delimiter goes inside a character class, so "|" becomes [\|] and "a"
		// becomes [a]. Longer delimiters escape each character in turn, so "a.b" becomes a\.b.
		if(delimiter.length() == 1) {
			
			if(keywords.contains(delimiter)){
				return Pattern.compile("[\\"+delimiter+"]");
			}else{
				return Pattern.compile("["+delimiter+"]");
			}
		}
		else {
			StringBuffer escapedDelimiter = new StringBuffer();
			for (int i = 0; i < delimiter.length(); i++) {
				Character curChar = delimiter.charAt(i);
				if(keywords.contains(curChar.toString())){
					escapedDelimiter.append("\\"+curChar.toString());
				}else{
					escapedDelimiter.append(curChar);
				}
			}
			return Pattern.compile(escapedDelimiter.toString());
		}
	}
}
