package com.mitebex.apex.model.time;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class AbstractHoliday$DisplayNameComparator implements Comparator<AbstractHoliday> {

	static LogProxy proxy = new LogProxy(AbstractHoliday$DisplayNameComparator.class);
	
	public int compare(AbstractHoliday o1, AbstractHoliday o2) {
		if(o1 == null || o2 == null) {
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
		}
		int result = o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());

		return result;
		
	}

}
