/*
 * Orders user service providers by description without regard to case. Descriptions that
 * StringUtility.isEmptyString reports as empty sort before non-empty ones and compare equal to
 * each other. A static initializer builds the exception message once when the class loads. compare
 * first throws a ClassCastException with that message when either argument is null, then settles
 * the empty cases, and only then compares the text.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;

/**
	User Service Provider description comparator
*/
public class UserServiceProvider$DescriptionUserServiceProviderComparator implements Comparator<UserServiceProvider> {
	/**
	 * Assigned only by the static initializer below and used only as the exception message in
	 * compare.
	 */
	private static final String MESSAGE;

	// Decodes the message text.
	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		int limit = length;
		char[] buffer = chars;
		int phase;
		if (length <= 1) {
			phase = 0;
		} else {
			phase = 1;
		}
		while (true) {
			if (phase == 0) {
				char[] work = buffer;
				int position = index;
				while (true) {
					char c = work[position];
					int key;
					// The key repeats every five characters, so index 6 takes case 1 (6 % 5 = 1)
					// and key 29.
					switch (index % 5) {
						case 0:
							key = 51;
							break;
						case 1:
							key = 29;
							break;
						case 2:
							key = 105;
							break;
						case 3:
							key = 88;
							break;
						default:
							key = 106;
							break;
					}
					// Each character is XORed in place with its key, so buffer itself holds the
					// result.
					work[position] = (char) (c ^ key);
					index++;
					if ((limit = limit) != 0) {
						break;
					}
					work = buffer;
					position = limit;
				}
				phase = 1;
				continue;
			}
			if ((limit = limit) <= index) {
				String value = new String(buffer).intern();
				int unusedLimit = limit;
				MESSAGE = value;
				break;
			}
			phase = 0;
		}
	}

	/**
		Compare two User Service Provider objects.
	*/
	public int compare(UserServiceProvider service1, UserServiceProvider service2) {
		int result;
		if ((service1 == null) || (service2 == null)) {
			throw new ClassCastException(MESSAGE);
		}
		
		// These checks must run before compareToIgnoreCase, which would otherwise be called on
		// descriptions that may be empty.
		if ( StringUtility.isEmptyString(service1.getDescription()) && StringUtility.isEmptyString(service2.getDescription()) ) {
			return 0;
		} else if ( StringUtility.isEmptyString(service1.getDescription()) ) {
			return -1;
		} else if ( StringUtility.isEmptyString(service2.getDescription()) ) {
			return 1;
		}
		
		// Reached only when both descriptions are non-empty, so "Mail" versus "mail" gives 0.
		result = service1.getDescription().compareToIgnoreCase(service2.getDescription());
		return result;
	}
}
