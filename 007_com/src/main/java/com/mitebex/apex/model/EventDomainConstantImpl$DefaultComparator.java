package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * Orders event domain constants by name, ignoring case.
 */
public class EventDomainConstantImpl$DefaultComparator implements Comparator<EventDomainConstant> {
	static LogProxy proxy = new LogProxy(EventDomainConstantImpl.class);
    @Override
    public int compare(EventDomainConstant constantOne, EventDomainConstant constantTwo) {
        if(constantOne == null || constantTwo == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_ED));
        }
        return constantOne.getName().compareToIgnoreCase(constantTwo.getName());
    }
}
