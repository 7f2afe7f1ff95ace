/*
 * Holds one quota row of an organization: a type name and a boxed value that may be null. The
 * constructors set all three fields at once, the two-argument one with no organization.
 * isUnlimited and meetsOrExceedsValue read the value. Sorting is by type name with case kept, and
 * the equates are the organization and the type, so the value plays no part in them.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

/**
 * One quota of an organization: the quota type (a QuotaType name) and its value. A value of -1
 * means unlimited.
 */
public class OrgQuota extends TelviRoObject implements Comparable<OrgQuota> {

    /** The value that stands for an unlimited quota. */
    public static final int UNLIMITED = -1;

    private long id;
    private Organization organization;
    private String quotaType;
    private Integer quotaValue;

    public OrgQuota() {
        super();
    }

    public OrgQuota(String quotaType, int quotaValue) {
        this(null, quotaType, quotaValue);
    }

    public OrgQuota(Organization organization, String quotaType, int quotaValue) {
        this();
        this.organization = organization;
        this.quotaType = quotaType;
        // Boxed because the field is an Integer; only the no-argument constructor and
        // setQuotaValue can leave it null.
        this.quotaValue = Integer.valueOf(quotaValue);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return this.organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getQuotaType() {
        return this.quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public Integer getQuotaValue() {
        return this.quotaValue;
    }

    public void setQuotaValue(Integer quotaValue) {
        this.quotaValue = quotaValue;
    }

    public boolean isUnlimited() {
        // Null is checked first, so an unset value never counts as unlimited.
        return getQuotaValue() != null && getQuotaValue().intValue() == UNLIMITED;
    }

    /**
     * Same rule as License.meetsOrExceedsValue: true if this quota has no value, or if the given
     * value (e.g. the number of items in use) has reached the quota.
     */
    public boolean meetsOrExceedsValue(int value) {
        // For example, a quota of 5 gives false for 4 and true for 5 or 6; an unlimited value of
        // -1 reads as reached for every count from -1 up, and isUnlimited tells that case apart.
        return this.quotaValue == null || this.quotaValue.intValue() <= value;
    }

    /**
     * Quotas sort by quota type.
     */
    @Override
    public int compareTo(OrgQuota other) {
        String t1 = getQuotaType() == null ? "" : getQuotaType();
        String t2 = other.getQuotaType() == null ? "" : other.getQuotaType();
        // Case-sensitive, unlike the name sorts of Country and Language; a null type sorts as
        // empty, so it comes first.
        return t1.compareTo(t2);
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getOrganization(), getQuotaType()});
    }
}
