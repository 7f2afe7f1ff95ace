package com.mitebex.apex.model.datalock;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.List;

/**
 * This class represents an external data locking record.
 *
 */
public class ExternalDataLockImpl extends TelviRoAuditableModelObject implements ExternalDataLock {

    /**
     * the id
     */
    private long id;

    /**
     * the organization of the locked object
     */
    private Organization organization;

    /**
     * the name of the locked object
     */
    private String name;

    /**
     * the amount of data visible on the object
     */
    private String limitation;

    /**
     * the permission required to view an object that hasn't set a limitation
     */
    private long overridePermission;

    // no args constructor
    public ExternalDataLockImpl() {
    }

    /**
     * Creates a ExternalDataLockImpl object.
     *
     * @param organization        the organization of the locked object
     * @param name                the name of the locked object
     * @param limitation          the amount of data visible on the object
     * @param overridePermission  the permission required to view an object that hasn't set a limitation
     */
    public ExternalDataLockImpl(Organization organization, String name, String limitation, long overridePermission) {
        // The id stays 0 until setId is called.
        this.organization = organization;
        this.name = name;
        this.limitation = limitation;
        this.overridePermission = overridePermission;
    }

    /**
     * Creates a string representing this object.
     *
     * @return string representation of this object.
     */
    public String toString() {
        // The output looks like "(North) incident-summary-4" for organization North, name
        // incident, limitation summary and override permission 4. A null organization throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(organization.getName());
        sb.append(") ");
        sb.append(getName());
        sb.append("-");
        sb.append(getLimitation());
        sb.append("-");
        sb.append(getOverridePermission());
        return sb.toString();
    }

    /**
     * Gets the organization of the locked object.
     *
     * @return the organization
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * Gets the name of the locked object.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the amount of data visible on the object.
     *
     * @return the limitation
     */
    public String getLimitation() {
        return limitation;
    }

    /**
     * Gets the permission required to view an object that hasn't set a limitation.
     *
     * @return the override permission
     */
    public long getOverridePermission() {
        return overridePermission;
    }

    /**
     * Only name and organization are registered as equates. Limitation, override permission and id
     * do not take part.
     */
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object [] { getName(), getOrganization() });
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }
}
