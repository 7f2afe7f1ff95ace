/*
 * Maps device types onto the filter choices of the messaging pages through getFilterType. The enum
 * constants also serve as the list of choices, with ALL first.
 */
package com.mitebex.apex.web.view.messaging;

import com.mitebex.apex.model.devices.DeviceType;

/**
 * The device filters of the messaging and subscription pages. ALL matches every device; every
 * other filter matches the device types it groups (text pagers and text phones are both TEXT).
 * Lists of filters sort in this declaration order.
 */
public enum DeviceFilterType {
	ALL,
	EMAIL,
	IM,
	TEXT,
	VOICE,
	NUMERIC_PAGER,
	BES,
	BROWSER,
	VIRTUAL,
	GENERIC;

	/**
	 * The filter a device of the given type falls under; ALL for a type no filter groups.
	 */
	public static DeviceFilterType getFilterType(DeviceType deviceType) {
		// Checked first because a switch on a null enum reference throws NullPointerException.
		if (deviceType == null) {
			return ALL;
		}
		switch (deviceType) {
		case EMAIL:
			return EMAIL;
		case IM:
			return IM;
		// Both text device types fall through to the one TEXT filter.
		case TEXT_PAGER:
		case TEXT_PHONE:
			return TEXT;
		case VOICE:
			return VOICE;
		case NUMERIC_PAGER:
			return NUMERIC_PAGER;
		case BES:
			return BES;
		case BROWSER:
			return BROWSER;
		case VIRTUAL:
			return VIRTUAL;
		case GENERIC:
			return GENERIC;
		// Any DeviceType without a case, including constants added later, lands in ALL.
		default:
			return ALL;
		}
	}
}
