package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public  class PersonImpl$PersonOrganizationComparator implements Comparator<Person> {

	public int compare(Person o1, Person o2) {
		if (o1 == null || o2 == null) {
    		throw new ClassCastException(new LogProxy(PersonImpl.PersonPreferredTimezoneComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
		}
		return o1.getOrganization().getName().compareTo(o2.getOrganization().getName());
	}

}
