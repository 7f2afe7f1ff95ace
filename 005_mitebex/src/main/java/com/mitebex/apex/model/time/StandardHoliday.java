/*
 * A holiday of type STANDARD whose standard-holiday and organization getters always return null,
 * whatever the inherited setters store.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.Organization;

public class StandardHoliday extends AbstractHoliday {
	
	public StandardHoliday() {
		setType(HolidayType.STANDARD);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.time.Holiday#getStandardHoliday()
	 */
	@Override
	public Holiday getStandardHoliday() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.time.Holiday#getOrganization()
	 */
	@Override
	public Organization getOrganization() {
		return null;
	}
	

}
