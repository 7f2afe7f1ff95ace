package com.mitebex.apex.model.location;

import com.mitebex.apex.model.time.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Comparator
 */
public class GlobalConstantsImpl$ValueComparator implements Comparator<GlobalConstants>
{
	public int compare(GlobalConstants o1, GlobalConstants o2)
	{
		if ( null == o1 || null == o2)
		{
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
		}
		
		return o1.getValue().compareToIgnoreCase(o2.getValue());
	}
	
	static LogProxy proxy = new LogProxy(GlobalConstantsImpl$ValueComparator.class);
	
}
