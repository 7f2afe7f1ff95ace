/*
 * Holds a country of the locale data as plain properties, plus a set of regions that starts empty.
 * The equates are the country code and the name. Ordering goes through DefaultCountryComparator,
 * which compareTo creates anew on every call. Names compare ignoring case, with a null name read
 * as empty, and a null country on either side throws ClassCastException with a logged message.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A country of the locale data: its name, its ISO country code, its telephone dial code and its
 * regions (states, provinces...).
 */
public class Country extends TelviRoObject implements Comparable<Country> {

    private long id;
    private String name;
    private String countryCode;
    private String dialCode;
    /**
     * Starts as an empty HashSet, so getRegions returns null only after setRegions is given null;
     * the set is handed out as is, so callers change it in place.
     */
    private Set<Region> regions = new HashSet<Region>();

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the ISO code of the country, e.g. "US"
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return the international dial code of the country, e.g. "1"
     */
    public String getDialCode() {
        return this.dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public Set<Region> getRegions() {
        return this.regions;
    }

    public void setRegions(Set<Region> regions) {
        this.regions = regions;
    }

    /**
     * @see com.mitebex.apex.TelviRoObject#registerMyEquates()
     */
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getCountryCode(), getName()});
    }

    /**
     * Countries sort by name, ignoring case.
     */
    @Override
    public int compareTo(Country other) {
        // A new comparator is made for each comparison; comparing with null throws
        // ClassCastException, not NullPointerException.
        return getDefaultComparator().compare(this, other);
    }

    @Override
    public String toString() {
        // Null when no name is set.
        return getName();
    }

    public static Comparator<Country> getDefaultComparator() {
        return new DefaultCountryComparator();
    }

    public static class DefaultCountryComparator implements Comparator<Country> {
        @Override
        public int compare(Country c1, Country c2) {
            if (c1 != null && c2 != null) {
                // A null name sorts as the empty string, so it comes before every named country;
                // for example, null against "Chad" compares "" with "Chad" and gives a negative
                // result.
                String n1 = c1.getName() == null ? "" : c1.getName();
                String n2 = c2.getName() == null ? "" : c2.getName();
                return n1.compareToIgnoreCase(n2);
            }
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
        }

        /**
         * Shared by all comparator instances; it only builds the message for the exception.
         */
        static LogProxy proxy = new LogProxy(DefaultCountryComparator.class);
    }
}
