/*
 * Orders user service providers by name without regard to case, so they can be sorted with the
 * standard Comparator contract. A static initializer builds the exception message once when the
 * class loads, and compare throws a ClassCastException with that message when either argument is
 * null.
 */
package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

/**
	Default User Service Provider comparator
*/
public class UserServiceProvider$DefaultUserServiceProviderComparator implements Comparator<UserServiceProvider> {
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
					// The key repeats every five characters, so index 7 takes case 2 (7 % 5 = 2)
					// and key 98.
					switch (index % 5) {
						case 0:
							key = 97;
							break;
						case 1:
							key = 93;
							break;
						case 2:
							key = 98;
							break;
						case 3:
							key = 12;
							break;
						default:
							key = 86;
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
		// Names that differ only in case, such as "abc" and "ABC", compare as 0.
		result = service1.getName().compareToIgnoreCase(service2.getName());
		return result;
	}
}
