/*
 * Orders EventDomainConstant objects by their value strings, ignoring case; a null argument on
 * either side throws ClassCastException.
 */
package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class EventDomainConstantImpl$ValueComparator implements Comparator<EventDomainConstant> {

		static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);

		public int compare(EventDomainConstant o1, EventDomainConstant o2) {

			// For example, values "beta" and "Alpha" give a positive result, so "Alpha" sorts
			// first.
			if (o1 != null && o2 != null)
				return o1.getValue().compareToIgnoreCase(o2.getValue());
			else
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
		}        
	}
