package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.SynchronizableModelObject;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * A site is identified by its name together with its organization, and sites sort by name
 * regardless of case.
 */
public class Site extends TelviRoAuditableModelObject implements Comparable, SynchronizableModelObject {

	
	private static final long serialVersionUID = -2074158313814624878L;
	
	/**
	 * This is the name of the site.  The combination of organization and site name 
	 * identifies the site.
	 */
	private String name;
	
	/**
	 * This is a field indicating whether a site is active or not.  By default,
	 * all sites are considered active.
	 */
	private Status status = Status.ACTIVE;
	
	/**
	 * This is the organization that this site belongs to.
	 */
	private Organization organization;
	
	private OrgLanguage language;
	
	/**
	 * The physical address of the site and the country context of the site.
	 */
	private Address address = new Address();
	
	/**
	 * A date rule used to indicate the holidays that occur at this specific site.
	 */
	private DateRule holidayRules;
	
	/**
	 * This is the timezone that is associated with this site.
	 */
	private OrgTimeZone timezone;
	
	/**
	 * This is a collection of {@link SiteHoliday} instances related to this {@link Site} instance.
	 */
	private Collection<SiteHoliday> siteHolidays;
	
	/**
	 * The {@link OrgCluster} that is primarily utilized by this site.
	 */
	private OrgCluster primaryCluster;	

	/**
	 * The {@link OrgCluster} that is secondarily utilized by this site.
	 */
	private OrgCluster secondaryCluster;

	/**
	 * If the site is synchronized with an external application, this identifies
	 * the site in that application.
	 */
	private String externalKey;
	
	/**
	 * This flag is set to true if the site is owned by an external application
	 * it is synchronized with.
	 */
	private boolean externallyOwned;

	/**
	 * Last synchronized date.
	 */
	private Timestamp lastSyncDate;
	
	/**
	 * Coordinates are kept as strings, and their setters do not check the format.
	 */
	private String latitude;
	private String longitude;
	
	
	public String getName() {
		return this.name;	
	}

	
	public void setName(String name) {
		checkLength("Name", name, null, 100);
		this.name = name;	
	}


	public Status getStatus() {
		return status;
	}
	
	/**
	 * This method indicates whether the site is active.  It delegates
	 * to the status but presents it in a more natural syntax.
	 */
	public boolean isActive() {
		// A null status counts as inactive, since setStatus accepts null.
		return getStatus() != null && getStatus().isActive();
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Organization getOrganization() {
		return this.organization;	
	}
	
	public void setOrganization(Organization organization) {
		this.organization = organization;	
	}
	
	
	public OrgLanguage getLanguage() {
		return language;
	}


	public void setLanguage(OrgLanguage language) {
		this.language = language;
	}


	public Address getAddress() {
		return address;
	}

	
	public long getCountryId() {
		// The address starts non-null, and setAddress reads from its argument before storing it,
		// so a null argument fails there and this call never meets a null address.
		return getAddress().getCountryId();
	}
	
	public void setAddress(Address address) {
		checkLength("Region Name", address.getRegionName(), null, 100);
		checkLength("Mail Code", address.getMailCode(), null, 10);
		checkLength("Address Line One", address.getLineOne(), null, 100);
		checkLength("Address Line two", address.getLineTwo(), null, 100);
		checkLength("City Name", address.getCityName(), null, 100);
		this.address = address;
	}
	
	
	public DateRule getHolidayRules() {
		return holidayRules;
	}
	
	
	public void setHolidayRules(DateRule holidayRules) {
		this.holidayRules = holidayRules;
	}
	

	public Collection<SiteHoliday> getSiteHolidays() {
		return siteHolidays;
	}

	public void setSiteHolidays(Collection<SiteHoliday> siteHolidays) {
		this.siteHolidays = siteHolidays;
	}
	
	/**
	 * This method will clear all the site holidays.
	 */
	public void clearHolidays() {
		// The holiday collection stays null until the first add, and clearing leaves a null
		// collection as it is rather than creating one.
		if (getSiteHolidays() != null) {
			getSiteHolidays().clear();
		}
	}
	
	/**
	 * This method will remove the holiday 
	 * @param siteHoliday
	 */
	public void removeHoliday(SiteHoliday siteHoliday) {
		if (getSiteHolidays() != null) {
			getSiteHolidays().remove(siteHoliday);
		}
	}
	
	/**
	 * This is the method provide the associate between the
	 * holiday and the site.
	 * @param siteHoliday
	 */
	public void addHoliday(SiteHoliday siteHoliday) {
		ensureSiteHolidays();
		getSiteHolidays().add(siteHoliday);
	}
	
	/**
	 * This is the method provide the associate between the
	 * holidays and the site.
	 * @param siteHolidays
	 */
	public void addSiteHolidays(Collection<SiteHoliday> siteHolidays) {
		ensureSiteHolidays();
		// Unlike addHolidays, this has no null guard, so the argument must be non-null.
		getSiteHolidays().addAll(siteHolidays);	
	}
	
	/**
	 * This is a convenience method to enable the ability
	 * to add a collection of {@link Holiday} instances
	 * to the site as a site holiday.  This method will
	 * assume that all the {@link Holiday} instances are
	 * legal and convert them to instances of {@link SiteHoliday}.
	 * @param holidays
	 */
	public void addHolidays(Collection<Holiday> holidays) {
		// A null collection does nothing and does not create the holiday set.
		if (holidays == null) {
			return;
		}
		ensureSiteHolidays();
		for (Holiday holiday : holidays) {
			SiteHoliday siteHoliday = new SiteHoliday(holiday);

			// Link the site holiday back to this site.
			siteHoliday.setSite(this);
			addHoliday(siteHoliday);
		}
	}
	
	private void ensureSiteHolidays() {
		if (getSiteHolidays() == null) {
			// A TreeSet needs SiteHoliday instances that can be compared, and it keeps one of any
			// two that compare equal. A collection passed to setSiteHolidays keeps whatever type
			// it already has.
			setSiteHolidays(new TreeSet<SiteHoliday>());
		}
	}
	
	
	public OrgTimeZone getTimezone() {
		return timezone;
	}


	public void setTimezone(OrgTimeZone timezone) {
		this.timezone = timezone;
	}
	
	public OrgCluster getPrimaryCluster() {
		return primaryCluster;
	}
	
	public void setPrimaryCluster(OrgCluster primaryCluster) {
		this.primaryCluster = primaryCluster;
	}

	public OrgCluster getSecondaryCluster() {
		return secondaryCluster;
	}
	
	public void setSecondaryCluster(OrgCluster secondaryCluster) {
		this.secondaryCluster = secondaryCluster;
	}
	


	public List<Object>  registerMyEquates() {
		// Two sites are the same when both name and organization match.
		return createEquatesList(new Object[]{getName(), getOrganization()});
	}
	
	public int compareTo(Object o) {
		// Both names must be non-null and the argument must be a Site. Sites whose names differ
		// only in case, such as "Main" and "MAIN", compare equal, so a sorted set of sites keeps
		// only one of them.
		return getName().compareToIgnoreCase(((Site) o).getName());
	}


	public String getExternalKey() {
		return externalKey;
	}


	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}


	public boolean isExternallyOwned() {
		return externallyOwned;
	}


	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}


	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}


	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
	
	public boolean isNew() {
		// An id of 0 is treated as a site that has not yet been saved.
		return getId() == 0L;
	}


	public String getLatitude() {
		return latitude;
	}


	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}


	public String getLongitude() {
		return longitude;
	}


	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

}
