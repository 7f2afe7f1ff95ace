/*
 * Links one organization to one time zone. Equality is built from that pair through
 * registerMyEquates. There are two orderings: compareTo defers to TimeZone's own ordering, and the
 * static comparator orders by time zone name ignoring case. clone copies only the two references.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

public class OrgTimeZone extends TelviRoObject implements Comparable, Cloneable {
	private long id;
	private Organization organization;
	private TimeZone timeZone;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Gives null when no time zone is set, instead of failing.
	 */
	public String getName() {
		if (getTimeZone() != null) {
			return getTimeZone().getName();
		} else {
			return null;
		}
	}

	@Override
	public List<Object> registerMyEquates() {

		return createEquatesList(new Object[] { getTimeZone(), getOrganization() });

	}

	public static class DefaultOrgTimeZoneComparator implements Comparator<OrgTimeZone> {
		/**
		 * This proxy is used only to build the message for the exception thrown below.
		 */
		static LogProxy proxy = new LogProxy(Country.DefaultCountryComparator.class);

		@Override
		public int compare(OrgTimeZone orgTimeZone1, OrgTimeZone orgTimeZone2) {
			// A null argument raises ClassCastException carrying a logged message. Past this
			// check, both objects still need a time zone with a non-null name.
			if (null == orgTimeZone1 || null == orgTimeZone2) {
				throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
			}

			return orgTimeZone1.getTimeZone().getName().compareToIgnoreCase(orgTimeZone2.getTimeZone().getName());
		}
	}

	public static Comparator<OrgTimeZone> getDefaultComparator() {
		return new DefaultOrgTimeZoneComparator();
	}

	/**
	 * Compares by time zone
	 */
	@Override
	public int compareTo(Object o) {
		// The argument is cast, so passing anything other than an OrgTimeZone throws
		// ClassCastException.
		return (this.getTimeZone().compareTo(((OrgTimeZone) o).getTimeZone()));
	}

	/**
	 * Create a new OrgTimeZone with the same values for organization and
	 * timeZone (but no other associated elements)
	 * 
	 * @return a new OrgTimeZone with same organization and timeZone, but no
	 *         associated elements
	 * @throws CloneNotSupportedException
	 * @see Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// The id is left at its default 0, and the copy shares the same Organization and TimeZone
		// objects.
		OrgTimeZone tz = new OrgTimeZone();
		tz.setOrganization(this.getOrganization());
		tz.setTimeZone(this.getTimeZone());
		return tz;
	}
}
