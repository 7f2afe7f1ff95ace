/*
 * Wraps a standard Java time zone so that it can also carry a stored id and name and be sorted.
 * All of the offset and daylight-saving queries go to a delegate zone, which is looked up lazily
 * from the inherited zone ID and then cached. Equality, hashing, ordering and the string form all
 * depend on that inherited ID rather than on the id or name fields.
 */
package com.mitebex.apex.model.location;

import java.util.Date;

public class TimeZone extends java.util.TimeZone implements Comparable {


	private static final long serialVersionUID = -5824612385052815097L;

	/**
	 * These two values are kept apart from the inherited zone ID, and none of equals, hashCode or
	 * compareTo reads them.
	 */
	private Long id;
	private String name;
	private java.util.TimeZone internalTimeZone;

	/*
	 * (non-Javadoc)
	 * @see java.util.TimeZone#getOffset(int, int, int, int, int, int)
	 */
	@Override
	public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
		return getInternalTimeZone().getOffset(era, year, month, day, dayOfWeek, milliseconds);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimeZone#setRawOffset(int)
	 */
	@Override
	public void setRawOffset(int offsetMillis) {
		// The new offset is applied to the cached delegate, so it lasts only as long as that
		// cached instance does.
		getInternalTimeZone().setRawOffset(offsetMillis);
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimeZone#getRawOffset()
	 */
	@Override
	public int getRawOffset() {
		return getInternalTimeZone().getRawOffset();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimeZone#useDaylightTime()
	 */
	@Override
	public boolean useDaylightTime() {
		return getInternalTimeZone().useDaylightTime();
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimeZone#inDaylightTime(java.util.Date)
	 */
	@Override
	public boolean inDaylightTime(Date date) {
		return getInternalTimeZone().inDaylightTime(date);
	}

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	private java.util.TimeZone getInternalTimeZone() {
		if (internalTimeZone == null) {
			// The delegate is built on first use and never rebuilt, so calling setID after any
			// delegated call leaves it bound to the earlier ID; per
			// java.util.TimeZone.getTimeZone, an unknown ID resolves to GMT.
			internalTimeZone = java.util.TimeZone.getTimeZone(getID());
		}
		return internalTimeZone;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof TimeZone) {
			// Two instances that have different id or name values but the same zone ID are equal.
			return this.getID().equals(((TimeZone) o).getID());
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return getID() == null ? 0 : getID().hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// The ordering is case-sensitive by zone ID, and a non-TimeZone argument throws
		// ClassCastException.
		return getID().compareTo(((TimeZone) o).getID());
	}
	
	/* (non-Javadoc)
	 * @see java.util.TimeZone#toString()
	 */
	public String toString() {
		return getInternalTimeZone().toString();
	}
}
