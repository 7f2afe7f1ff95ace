/*
 * Checks a candidate domain name: null fails, and so does any length outside 3 to 63; otherwise
 * the whole string must match DOMAIN_REGEX.
 */
package com.mitebex.foundation.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainUtility {

	final static String DOMAIN_REGEX = "";

	public static boolean validateDomainName(String domainName) {

		if (domainName !=null) {
			// The bounds are inclusive, so a 2-character name fails while a 3-character one goes
			// on to the pattern.
			if ( domainName.length() > 63 || domainName.length() < 3) return false;
			
			// Create a Pattern object
			Pattern r = Pattern.compile(DOMAIN_REGEX);

			// Now create matcher object.
			Matcher m = r.matcher(domainName);
			// matches() needs the entire string to fit the pattern.
			return m.matches();
		} else {
			return false;
		}
	} 
	
   
}
