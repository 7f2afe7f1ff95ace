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
 * A site is ordered by name, ignoring case, and matched for equality on its name and organization.
 * The status starts as ACTIVE and the address starts as an empty Address.
 */
public class Site 
	extends TelviRoAuditableModelObject	
	implements Comparable, SynchronizableModelObject
{
	private long id;
	private String name;
	private Status status = Status.ACTIVE;
	private Organization organization;
	private OrgLanguage language;
	private Address address = new Address();
	private DateRule holidayRules;
	private OrgTimeZone timezone;
	private Collection<SiteHoliday> siteHolidays;
	private OrgCluster primaryCluster;
	private OrgCluster secondaryCluster;
	private String externalKey;
	private boolean externallyOwned;
	private Timestamp lastSyncDate;

	/**
	 * @return Returns the name.
	 */
	public String getName() 
	{
		return name;
	}
	
	/**
	 * @param name Sets the name.
	 */
	public void setName (String name) 
	{
		// The name is limited to 100 characters. The check runs before assignment, so a rejected
		// name leaves the old one in place.
		checkLength ("Name", name, null, 100);
		this.name = name;
	}

    /**
     *  @return Returns the id.
     */
    public long getId() 
    {
        return id;
    }

    /**
     *  @param id Sets the id.
     */
    public void setId (long id) 
    {
        this.id = id;
    }

	/**
	 * @return Returns the status.
	 */
	public Status getStatus()
	{
		return status;
	}
	
	  /**
     * @return true if the status of this object is active
     */
    public boolean isActive ()
    {
        // A null status counts as inactive rather than throwing.
        if (getStatus() != null && getStatus().isActive())
        {
            return true;
        }
        return false;
    }
	
	/**
	 * @param status Sets the status.
	 */
	public void setStatus (Status status)
	{
		this.status = status;
	}

    /**
     * @return Returns the organization.
     */
    public Organization getOrganization() 
    {
        return organization;
    }

    /**
     * @param organization Sets the organization.
     */
    public void setOrganization (Organization organization) 
    {
        this.organization = organization;
    }

    /**
	 * @return Returns the language.
	 */
	public OrgLanguage getLanguage() 
	{
		return language;
	}
	
	/**
	 * @param language Sets the language.
	 */
	public void setLanguage(OrgLanguage language) 
	{
		this.language = language;
	}
	
	/**
	 * @return Returns the address.
	 */
	public Address getAddress() 
	{
		return address;
	}
	
	/**
	 * @return Returns the countryId.
	 */
	public long getCountryId() 
	{
		// The address starts non-null, and setAddress dereferences its argument before assigning
		// it, so a null address throws there and never reaches this call.
		return getAddress().getCountryId();
	}
	
	/**
	 * @param address Sets the address.
	 */
	public void setAddress(Address address) 
	{
		// Every field is checked before the assignment, so if any check fails the previous address
		// is kept. The mail code allows 10 characters and the other fields allow 100.
		checkLength ("Region Name", address.getRegionName(), null, 100);
		checkLength ("Mail Code", address.getMailCode(), null, 10);
		checkLength ("Address Line One", address.getLineOne(), null, 100);
		checkLength ("Address Line two", address.getLineTwo(), null, 100);
		checkLength ("City Name", address.getCityName(), null, 100);
		
		this.address = address;
	}
	
	/**
	 * @return Returns the holiday rules.
	 */
	public DateRule getHolidayRules ()
	{
		return holidayRules;
	}
	
	/**
	 * @param holidayRules Sets the holiday rules.
	 */
	public void setHolidayRules (DateRule holidayRules)
	{
		this.holidayRules = holidayRules;
	}
	
	/**
	 * @return Returns the siteHolidays.
	 */
	public Collection<SiteHoliday> getSiteHolidays ()
	{
		return siteHolidays;
	}
	
	/**
	 * @param siteHolidays Sets the siteHolidays.
	 */
	public void setSiteHolidays (Collection<SiteHoliday> siteHolidays)
	{
		this.siteHolidays = siteHolidays;
	}
	
	/**
	 * This does nothing while no holiday collection exists yet.
	 */
	public void clearHolidays() 
	{
		if (getSiteHolidays() != null)
		{
			getSiteHolidays().clear();
		}
	}
	
	/**
	 * This does nothing while no holiday collection exists yet.
	 */
	public void removeHoliday(SiteHoliday siteHoliday) 
	{
		if (getSiteHolidays() != null)
		{
			getSiteHolidays().remove(siteHoliday);
		}
	}
	
	/**
	 * The first add creates a TreeSet. Holidays are then kept in natural order, and one that
	 * compares equal to an existing entry is not added again.
	 */
	public void addHoliday(SiteHoliday siteHoliday) 
	{
		ensureSiteHolidays();
		getSiteHolidays().add(siteHoliday);
	}
	
	/**
	 * A null collection throws here, unlike addHolidays, which ignores null.
	 */
	public void addSiteHolidays(Collection<SiteHoliday> siteHolidays) 
	{
		ensureSiteHolidays();
		getSiteHolidays().addAll(siteHolidays);
	}
	
	/**
	 * Each Holiday is wrapped in a new SiteHoliday that points back to this site. A null
	 * collection adds nothing.
	 */
	public void addHolidays(Collection<Holiday> holidays) 
	{
		if (holidays == null){
			return;
		}
		ensureSiteHolidays();
		for (Holiday holiday : holidays) 
		{
			SiteHoliday siteHoliday = new SiteHoliday(holiday);
			siteHoliday.setSite(this);
			addHoliday(siteHoliday);
		}
	}
	
	private void ensureSiteHolidays() 
	{
		if (getSiteHolidays() == null) 
		{
			// A TreeSet without a comparator relies on SiteHoliday's natural ordering. A
			// collection passed to setSiteHolidays keeps its own rules instead.
			setSiteHolidays(new TreeSet<SiteHoliday>());
		}
	}
	
	/**
	 * @return Returns the timezone.
	 */
	public OrgTimeZone getTimezone ()
	{
		return timezone;
	}
	
	/**
	 * @param timezone Sets the timezone.
	 */
	public void setTimezone (OrgTimeZone timezone)
	{
		this.timezone = timezone;
	}
	
	/**
	 * @return Returns the primary cluster serving this site
	 */
	public OrgCluster getPrimaryCluster ()
	{
		return primaryCluster;
	}
	
	/**
	 * @param primaryCluster Sets the primary cluster for this site
	 */
	public void setPrimaryCluster (OrgCluster primaryCluster)
	{
		this.primaryCluster = primaryCluster;
	}
	
	/**
	 * @return Returns the secondary cluster serving this site
	 */
	public OrgCluster getSecondaryCluster ()
	{
		return secondaryCluster;
	}
	
	/**
	 * @param secondaryCluster Sets the secondary cluster for this site
	 */
	public void setSecondaryCluster (OrgCluster secondaryCluster)
	{
		this.secondaryCluster = secondaryCluster;
	}
	
	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object [] {getName(), getOrganization()});
	}

	/**
	 * The comparison ignores case, so "Main" and "MAIN" compare as 0. A null name, or an argument
	 * that is not a Site, throws.
	 */
	public int compareTo(Object other) 
	{
		return getName().compareToIgnoreCase(((Site) other).getName());
	}

	public String getExternalKey() 
	{
		return externalKey;
	}

	public void setExternalKey(String externalKey) 
	{
		this.externalKey = externalKey;
	}

	public boolean isExternallyOwned() 
	{
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) 
	{
		this.externallyOwned = externallyOwned;
	}

	public Timestamp getLastSyncDate() 
	{
		return lastSyncDate;
	}

	public void setLastSyncDate(Timestamp lastSyncDate)
	{
		this.lastSyncDate = lastSyncDate;
	}

	/**
     *  (non-Javadoc)
     *  @see com.mitebex.apex.model.SynchronizableModelObject#isNew()
     */
    public boolean isNew ()
    {
        // An id of 0 marks a site that has no id assigned yet, and it counts as new.
        if (getId() == 0)
        {
            return true;
        }
        return false;
    }
}
