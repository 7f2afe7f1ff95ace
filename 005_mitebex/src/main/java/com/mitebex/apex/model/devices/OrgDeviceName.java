package com.mitebex.apex.model.devices;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * This class represents a OrgDeviceName object.
 *
 */
public class OrgDeviceName extends TelviRoAuditableModelObject implements Comparable, DeviceName {
    protected String description;
    protected String name;
    /**
     * This holds the lowercased name. getLowerName recomputes from name instead of reading this
     * field.
     */
    protected String lowerName;
    protected DeviceType type;
    private long id;
    private StandardDeviceName standardDeviceName;
    private Organization organization;

    /**
     * Creates a OrgDeviceName object.
     */
    public OrgDeviceName() {
    }

    /**
     * Creates a OrgDeviceName object.
     *
     * @param orgnization the orgnization
     */
    public OrgDeviceName(Organization orgnization) {
        setOrganization(orgnization);
    }

    /**
     * Creates a OrgDeviceName object from a StandardDeviceName object
     *
     * @param standardDeviceName the StandardDeviceName object
     * @param orgnization        the orgnization associated to this device name
     */
    public OrgDeviceName(StandardDeviceName standardDeviceName, Organization orgnization) {
        // The organization is set first, then name, description and type are copied from the
        // standard name. The name passes through setName, so a '|' or more than 100 characters
        // rejects it here. A null standard name throws NullPointerException.
        this(orgnization);
        setStandardDeviceName(standardDeviceName);
        setName(standardDeviceName.getName());
        setDescription(standardDeviceName.getDescription());
        setType(standardDeviceName.getType());
    }

    /**
     * Set StandardDeviceName object for this OrgDeviceName.
     *
     * @param standardDeviceName the standard device name
     */
    public void setStandardDeviceName(StandardDeviceName standardDeviceName) {
        this.standardDeviceName = standardDeviceName;
    }

    /**
     * Gets Organization associated to this OrgDeviceName.
     *
     * @return the organization
     */
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization org1) {
        organization = org1;
    }

    /**
     * Sort by Organization and then name
     *
     * @param o the other object
     * @return an integer less than, equal to or greater then zero, depending on
     *         if the the other object is less than, equal to, or greater than
     *         this object.
     */
    public int compareTo(Object o) {
        // A null argument throws ClassCastException. Both organizations must be non-null.
        if (o == null) {
            throw new ClassCastException(logString(LogMessages.INVALID_COMPARE));
        }

        // Sorts by organization first, then by name ignoring case, so "Pager" and "pager" in one
        // organization compare equal.
        int retVal = this.getOrganization().compareTo(((OrgDeviceName) o).getOrganization());
        if (retVal == 0) {
            retVal = this.getName().compareToIgnoreCase(((OrgDeviceName) o).getName());
        }
        return retVal;
    }


    /**
     * Get StandardDeviceName object for this OrgDeviceName.
     *
     * @return the standard device name
     */
    public StandardDeviceName getStandardDeviceName() {
        return standardDeviceName;
    }

    /*
     * @see com.mitebex.apex.model.devices.DeviceName#getName();
     */
    public String getName() {
        String result = this.name;
        return result;
    }

    /*
     * @see com.mitebex.apex.model.devices.DeviceName#setName(java.lang.String)
     */
    public void setName(String name) {
        checkLength("Name", name, null, 100);
        // The name must be at most 100 characters and match the no-'|' pattern.
        checkRegex("Name", name, "[^|]+");

        // Any name containing '|' throws TelviRoIncompleteInitializationException, and the name
        // is not stored.
        if (name.indexOf("|") == -1) {
            this.name = name;
            // The lowercase copy is updated together with the name so the two stay in step.
            setLowerName(name);
        } else {
            throw new TelviRoIncompleteInitializationException(logString(LogMessages.DEVICE_INVALID_NAME));
        }
    }

    public String getLowerName() {
        // This is derived from name on each call, so it throws NullPointerException while name is
        // unset.
        return getName().toLowerCase();
    }

    public void setLowerName(String lowerName) {
        this.lowerName = lowerName.toLowerCase();
    }

    /*
     * @see com.mitebex.apex.model.devices.DeviceName#getDescription()
     */
    public String getDescription() {
        String result = this.description;
        return result;
    }

    /*
     * @see com.mitebex.apex.model.devices.DeviceName#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        // The description is limited to 100 characters.
        checkLength("Description", description, null, 100);
        this.description = description;
    }

    /*
     * Falls back to the standard device name's type when no type is set.
     * @see com.mitebex.apex.model.devices.DeviceName#getType()
     */
    public DeviceType getType() {
        DeviceType result = type;
        // An explicitly set type takes precedence. The standard name's type is used only when none
        // is set here.
        if (type == null && getStandardDeviceName() != null) {
            result = getStandardDeviceName().getType();
        }
        return result;
    }

    /*
     * @see com.mitebex.apex.model.devices.DeviceName#setType(com.mitebex.apex.model.devices.DeviceType)
     */
    public void setType(DeviceType type) {
        this.type = type;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getTypeName()
     */
    public String getTypeName() {
        // This throws NullPointerException when neither this name nor its standard name has a
        // type, unlike StandardDeviceName, which returns "UNKNOWN".
        return getType().toString();
    }


    /**
     * @see com.mitebex.apex.model.devices.DeviceName#getId()
     */
    public long getId() {
        return id;
    }

    /**
     * @see com.mitebex.apex.model.devices.DeviceName#setId(long)
     */
    public void setId(long id) {
        this.id = id;
    }

    public List<Object> registerMyEquates() {
        // The type is read through getType, so a fallback type from the standard name counts
        // toward the equates.
        return createEquatesList(new Object[]{getName(), getOrganization(), getType()});
    }

}
