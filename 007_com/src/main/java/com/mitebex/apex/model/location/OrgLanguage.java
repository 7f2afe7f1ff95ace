/*
 * Links an organization to a language and passes on the language's name and code, or null when no
 * language is set. The equates are the language and the organization. compareTo casts its argument
 * to OrgLanguage and hands it to a new DefaultOrgLanguageComparator, which orders by name ignoring
 * case. The comparator throws ClassCastException when either side or either name is null. clone
 * copies both links into a new object that shares the same Organization and Language and keeps the
 * default id of 0.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

/**
 * A language offered by an organization (the link between an organization and a language).
 */
public class OrgLanguage extends TelviRoObject implements java.lang.Comparable, Cloneable {

    private long id;
    private Organization organization;
    private Language language;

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
    // Relationships
    // =========================================================================

    public Organization getOrganization() {
        return this.organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Language getLanguage() {
        return this.language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    // =========================================================================
    // Model Surfaced Attributes
    // =========================================================================

    public String getName() {
        // Null whenever the language is unset, which makes the comparator throw for this object.
        if (getLanguage() != null) {
            return getLanguage().getName();
        }
        return null;
    }

    public String getCode() {
        if (getLanguage() != null) {
            return getLanguage().getCode();
        }
        return null;
    }

    // =========================================================================
    // Standard Generated Methods
    // =========================================================================

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getLanguage(), getOrganization()});
    }

    @Override
    public int compareTo(Object obj) {
        // The raw Comparable takes Object, so the cast throws ClassCastException for any other
        // type, the same exception the comparator throws for null sides.
        return getDefaultComparator().compare(this, (OrgLanguage) obj);
    }

    /**
     * clone creates a new instance of OrgLanguage with the organization and language of this one
     * <p>
     * @return a copy of this OrgLanguage without its id
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built by hand rather than with Object.clone, so the declared exception is never thrown
        // here.
        OrgLanguage orgLanguage = new OrgLanguage();
        orgLanguage.setOrganization(this.getOrganization());
        orgLanguage.setLanguage(this.getLanguage());
        return orgLanguage;
    }

    public static Comparator<OrgLanguage> getDefaultComparator() {
        return new DefaultOrgLanguageComparator();
    }

    public static class DefaultOrgLanguageComparator implements Comparator<OrgLanguage> {
        @Override
        public int compare(OrgLanguage o1, OrgLanguage o2) {
            // Here a null name is an error rather than an empty string as in Country, so an
            // OrgLanguage with no language cannot be sorted.
            if (o1 != null && o2 != null && o1.getName() != null && o2.getName() != null) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
        }

        /**
         * Used only to build the logged message for the exception.
         */
        static LogProxy proxy = new LogProxy(DefaultOrgLanguageComparator.class);
    }
}
