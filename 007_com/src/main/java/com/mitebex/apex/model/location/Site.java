/*
 * Holds one organization site: its name, status, language, address, clusters, time zone and
 * holiday rules, plus the external key, ownership flag and last sync time required by
 * SynchronizableModelObject. The setters for name and address pass labels taken by index from
 * STRINGS to checkLength before storing anything. Site holidays live in a collection that is
 * created as a TreeSet on first add; addHolidays wraps each Holiday in a SiteHoliday that points
 * back to this site and sends it through addHoliday. Sites sort by name ignoring case, and a site
 * counts as new while its id is 0.
 */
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

public class Site extends TelviRoAuditableModelObject implements java.lang.Comparable, SynchronizableModelObject
{
    /**
     * Zero until set; isNew reports true for as long as it stays 0.
     */
    private long id;
    private String name;
    /**
     * New sites start as ACTIVE; isActive covers the case where this is set to null.
     */
    private Status status = Status.ACTIVE;
    private Organization organization;
    private OrgLanguage language;
    /**
     * Starts as an empty Address, so getCountryId has an object to read before setAddress is ever
     * called.
     */
    private Address address = new Address();
    private DateRule holidayRules;
    private OrgTimeZone timezone;
    /**
     * Null until ensureSiteHolidays creates a TreeSet or setSiteHolidays stores the caller's
     * collection as given.
     */
    private Collection<SiteHoliday> siteHolidays;
    private OrgCluster primaryCluster;
    private OrgCluster secondaryCluster;
    private String externalKey;
    private boolean externallyOwned;
    private Timestamp lastSyncDate;

    // Labels passed to checkLength, decoded once when the class is loaded
    private static final String[] STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")};

    /**
     * XORs each character with a repeating five-value key.
     */
    private static String decode(String encoded)
    {
        // Works on a copy of the characters; the key applied to each character depends only on its
        // position.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // Keys cycle with a period of five, so positions 0, 5 and 10 share one key, and
            // positions 1, 6 and 11 share the next.
            switch (i % 5)
            {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so each label is a canonical shared String instance.
        return new String(chars).intern();
    }

    @Override
    public long getId()
    {
        return this.id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        // The label at index 5 of STRINGS names this field for checkLength, with 100 as the limit
        // argument; the name is stored only after that call returns.
        checkLength(STRINGS[5], name, null, 100);
        this.name = name;
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * Determine if this Site is Active or not.
     * 
     * @return true for Active, false for Inactive.
     */
    public boolean isActive()
    {
        // A null status counts as inactive rather than failing, so callers need no null check of
        // their own.
        if (this.getStatus() == null ||
                !this.getStatus().isActive())
        {
            return false;
        }

        return true;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public Organization getOrganization()
    {
        return this.organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public OrgLanguage getLanguage()
    {
        return this.language;
    }

    public void setLanguage(OrgLanguage language)
    {
        this.language = language;
    }

    public Address getAddress()
    {
        return this.address;
    }

    /**
     * Convenience method to retrieve the country id of this site's address.
     */
    public long getCountryId()
    {
        // Reads through the current address; the default Address set at construction lets this
        // work even before setAddress is called.
        return this.getAddress().getCountryId();
    }

    /**
     * @param address the address to set
     */
    public void setAddress(Address address)
    {
        // All five parts are checked before the assignment below, so the old address stays in
        // place unless every check returns. The mail code gets 10 as its limit argument and the
        // other parts get 100.
        checkLength(STRINGS[4], address.getRegionName(), null, 100);
        checkLength(STRINGS[3], address.getMailCode(), null, 10);
        checkLength(STRINGS[1], address.getLineOne(), null, 100);
        checkLength(STRINGS[0], address.getLineTwo(), null, 100);
        checkLength(STRINGS[2], address.getCityName(), null, 100);

        this.address = address;
    }

    public DateRule getHolidayRules()
    {
        return this.holidayRules;
    }

    public void setHolidayRules(DateRule holidayRules)
    {
        this.holidayRules = holidayRules;
    }

    /**
     * @return the siteHolidays
     */
    public Collection<SiteHoliday> getSiteHolidays()
    {
        return siteHolidays;
    }

    /**
     * @param siteHolidays the siteHolidays to set
     */
    public void setSiteHolidays(Collection<SiteHoliday> siteHolidays)
    {
        this.siteHolidays = siteHolidays;
    }

    /**
     * clear the holidays on a site
     */
    public void clearHolidays()
    {
        // Empties the existing collection in place; if none exists yet, nothing is created.
        if (this.getSiteHolidays() != null)
        {
            this.getSiteHolidays().clear();
        }
    }

    /**
     * Remove the specified holiday from this site's holidays.
     * 
     * @param siteHoliday
     */
    public void removeHoliday(SiteHoliday siteHoliday)
    {
        // Does nothing when the collection was never created. When the collection is the TreeSet
        // from ensureSiteHolidays, removal matches holidays by SiteHoliday's compareTo.
        if (this.getSiteHolidays() != null) this.getSiteHolidays().remove(siteHoliday);
    }

    /**
     * Add a single site holiday
     * 
     * @param siteHoliday
     */
    public void addHoliday(SiteHoliday siteHoliday)
    {
        // Creates the TreeSet on first use, so a SiteHoliday that compares equal to one already
        // held is not added a second time.
        ensureSiteHolidays();
        this.getSiteHolidays().add(siteHoliday);
    }

    /**
     * Convenience method to add all the given site holidays
     * 
     * @param siteHolidays
     */
    public void addSiteHolidays(Collection<SiteHoliday> siteHolidays)
    {
        ensureSiteHolidays();
        this.getSiteHolidays().addAll(siteHolidays);
    }

    /**
     * Convert the list of holidays to Site Holidays and add them to this site
     * 
     * @param holidays
     */
    public void addHolidays(Collection<Holiday> holidays)
    {
        // A null collection is ignored rather than raising an error, and it leaves the holiday
        // collection untouched.
        if (holidays == null)
        {
            return;
        }

        ensureSiteHolidays();
        for (Holiday holiday : holidays)
        {
            // Each Holiday becomes a new SiteHoliday whose site is set to this one before it
            // enters the collection.
            SiteHoliday siteHoliday = new SiteHoliday(holiday);
            siteHoliday.setSite(this);

            this.addHoliday(siteHoliday);
        }
    }

    private void ensureSiteHolidays()
    {
        if (this.getSiteHolidays() == null)
        {
            // The TreeSet keeps holidays in SiteHoliday's natural order, so every element added
            // must be comparable with the others.
            this.setSiteHolidays(new TreeSet<SiteHoliday>());
        }
    }

    /**
     * @return the timezone
     */
    public OrgTimeZone getTimezone()
    {
        return timezone;
    }

    /**
     * @param timezone the timezone to set
     */
    public void setTimezone(OrgTimeZone timezone)
    {
        this.timezone = timezone;
    }

    /**
     * @return the primaryCluster
     */
    public OrgCluster getPrimaryCluster()
    {
        return primaryCluster;
    }

    /**
     * @param primaryCluster the primaryCluster to set
     */
    public void setPrimaryCluster(OrgCluster primaryCluster)
    {
        this.primaryCluster = primaryCluster;
    }

    /**
     * @return the secondaryCluster
     */
    public OrgCluster getSecondaryCluster()
    {
        return secondaryCluster;
    }

    /**
     * @param secondaryCluster the secondaryCluster to set
     */
    public void setSecondaryCluster(OrgCluster secondaryCluster)
    {
        this.secondaryCluster = secondaryCluster;
    }

    // =========================================================================
    // Standard Generated Methods
    // =========================================================================
    /**
     * @see com.mitebex.apex.TelviRoObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates()
    {
        // Name and organization are the values handed to createEquatesList; id, address and the
        // other fields are left out.
        return createEquatesList(new Object[] {this.getName(), this.getOrganization()});
    }

    @Override
    public int compareTo(Object obj)
    {
        // Orders by name ignoring case: "Depot" and "depot" compare as 0, while "alpha" sorts
        // before "Beta".
        return this.getName().compareToIgnoreCase(((Site)obj).getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#getExternalKey()
     */
    @Override
    public String getExternalKey()
    {
        return externalKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#setExternalKey(java.lang.String)
     */
    @Override
    public void setExternalKey(String externalKey)
    {
        this.externalKey = externalKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#isExternallyOwned()
     */
    @Override
    public boolean isExternallyOwned()
    {
        return externallyOwned;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#setExternallyOwned(boolean)
     */
    @Override
    public void setExternallyOwned(boolean externallyOwned)
    {
        this.externallyOwned = externallyOwned;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#getLastSyncDate()
     */
    @Override
    public Timestamp getLastSyncDate()
    {
        return lastSyncDate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#setLastSyncDate(java.sql.Timestamp)
     */
    @Override
    public void setLastSyncDate(Timestamp lastSyncDate)
    {
        this.lastSyncDate = lastSyncDate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.model.SynchronizableModelObject#isNew()
     */
    @Override
    public boolean isNew()
    {
        // Any non-zero id, negative values included, counts as not new.
        if (this.getId() == 0)
        {
            return true;
        }

        return false;
    }

} // Site
