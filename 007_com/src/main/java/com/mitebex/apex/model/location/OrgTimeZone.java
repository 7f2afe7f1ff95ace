/*
 * Links an Organization to one of the TimeZone beans and offers two orderings for such links.
 * compareTo defers to TimeZone.compareTo, which orders by time zone ID. The
 * DefaultOrgTimeZoneComparator returned by getDefaultComparator orders by time zone name, ignoring
 * case. getName and clone both read through the same two references, and the copy made by clone
 * shares those objects rather than copying them.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

public class OrgTimeZone extends TelviRoObject implements java.lang.Comparable, Cloneable {

    /**
     * Database identifier; copies made by clone keep its default of 0.
     */
    private long id;
    private Organization organization;
    private TimeZone timeZone;

    // =========================================================================
    // Database Identifier
    // =========================================================================

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    // =========================================================================
    // This is where all the relationships should be defined
    // =========================================================================

    public Organization getOrganization() {
        return this.organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    // =========================================================================
    // Model Surfaced Attributes
    // =========================================================================

    public String getName() {
        // Returns null when no time zone is set; otherwise returns the time zone's own name.
        if (getTimeZone() != null) {
            return getTimeZone().getName();
        }

        return null;
    }

    // =========================================================================
    // Standard Generated Methods
    // =========================================================================

    /**
     * @see com.mitebex.apex.TelviRoObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        // The time zone and then the organization are the values handed to createEquatesList; id
        // is left out.
        return createEquatesList(new Object[]{getTimeZone(), getOrganization()});
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object obj) {
        // Orders by time zone ID through TimeZone.compareTo, not by name. It needs obj to be an
        // OrgTimeZone, and both sides must have a time zone set.
        return this.getTimeZone().compareTo(((OrgTimeZone)obj).getTimeZone());
    }

    /**
     * clone creates a new instance of OrgTimeZone and fills it with the organization and time zone of this one
     * <p>
     * @return a copy of this OrgTimeZone without its id
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built with the constructor rather than super.clone, so id keeps its default of 0 and the
        // copy points at the same Organization and TimeZone objects.
        OrgTimeZone orgTimeZone = new OrgTimeZone();

        orgTimeZone.setOrganization(this.getOrganization());
        orgTimeZone.setTimeZone(this.getTimeZone());

        return orgTimeZone;
    }

    public static Comparator<OrgTimeZone> getDefaultComparator() {

        return new DefaultOrgTimeZoneComparator();

    } // getDefaultComparator

    public static class DefaultOrgTimeZoneComparator implements Comparator<OrgTimeZone> {
        @Override
        public int compare(OrgTimeZone o1, OrgTimeZone o2) {
            // Both arguments must be non-null; names are compared ignoring case, so "utc" against
            // "UTC" gives 0.
            if (o1 != null &&
                    o2 != null) {
                return o1.getTimeZone().getName().compareToIgnoreCase(o2.getTimeZone().getName());
            }

            // Null on either side is reported as a ClassCastException carrying the logged
            // INVALID_COMPARE message.
            throw new ClassCastException( proxy.logString(LogMessages.INVALID_COMPARE) );
        }

        static LogProxy proxy = new LogProxy(Country.DefaultCountryComparator.class);
    } // DefaultOrgTimeZoneComparator

} // OrgTimeZone
