package com.mitebex.apex.model.engines.providers;

import java.util.Comparator;

/**
	Device Type comparator 
*/
public class UserServiceProvider$DeviceTypeUserServiceProviderComparator implements Comparator<UserServiceProvider> {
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
					switch (index % 5) {
						case 0:
							key = 94;
							break;
						case 1:
							key = 77;
							break;
						case 2:
							key = 23;
							break;
						case 3:
							key = 124;
							break;
						default:
							key = 61;
							break;
					}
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

		if ( (service1.getDeviceType() == null) && (service2.getDeviceType() == null) ) {
			return 0;
		} else if ( service1.getDeviceType() == null ) {
			return -1;
		} else if ( service2.getDeviceType() == null ) {
			return 1;
		}
		
		result = service1.getDeviceType().getName().compareToIgnoreCase(service2.getDeviceType().getName());
		return result;
	}
}
