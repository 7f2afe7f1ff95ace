package com.mitebex.apex.model.time;

import java.util.List;

/**
 * Represents a holiday that applies to a single Organization. 
 * 
 */
public class OrgHoliday extends AbstractHoliday {

	public OrgHoliday() {
		setType(HolidayType.ORG);
	}
	
	/**
	 * Does not call setType, so the stored type comes from the copied holiday; getType_2 still
	 * reports ORG.
	 */
	public OrgHoliday(Holiday holiday) {
		copy(holiday);
	}


	@Override
	public HolidayType getType_2() { return HolidayType.ORG; }

	/**
	 * Adds the organization to the list to register.
	 */
	@Override
	public List<Object> registerMyEquates() {
		List<Object> myEquates = createEquatesList(new Object[] {
				getOrganization()});
		myEquates.addAll(super.registerMyEquates());
		return myEquates;
	}
	
	/**
	 * Copies through the constructor instead of Object.clone, so this never throws
	 * CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException { return new OrgHoliday(this); }

}
