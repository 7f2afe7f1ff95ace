package com.mitebex.apex.model.datalock;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Organization;

/**
 * This class represents an external data locking policy object. It relates to an
 * ExternalDataLockDescription and optionally an ExternalDataLock. If the ExternalDataLock is null, it represents the
 * ExternalDataLockDescription as an unlocked policy, otherwise it represents the ExternalDataLockDescription as a
 * locked policy.
 *
 */
public class ExternalDataLockPolicy {
    /**
     * the organization
     */
    private Organization organization;

    /**
     * the name of the locked object
     */
    private String name;

    /**
     * the object type
     */
    private String objectType;

    /**
     * a friendly name for this object type
     */
    private String displayPropertyName;

    /**
     * specify the amount of data visible on the object for those without permission to view
     * the object
     */
    private String limitation;

    /**
     * the permission required to view an object that hasn't set a limitation
     */
    private long overridePermission;

    /**
     * specify if this policy is locked
     */
    private boolean locked;

    /**
     * each ExternalDataLockPolicy relates to a single ExternalDataLockDescription.
     */
    private ExternalDataLockDescription description;

    /**
     * Creates an ExternalDataLockPolicy object.
     *
     * @param organization        the organization
     * @param persistedLock              the persisted state object.
     * @param description         the description object
     */
    public ExternalDataLockPolicy(Organization organization, ExternalDataLock persistedLock,
                                  ExternalDataLockDescription description) {
        // Organization and description are assigned before the check, but a null description
        // throws before the policy can be used.
        this.organization = organization;
        this.description = description;

        // The description is mandatory; the persisted lock is optional.
        if (description == null) {
            throw new TelviRoInvalidArgumentException();
        }
        // basic copy of core values
        this.name = description.getName();
        this.objectType = description.getObjectType();
        this.displayPropertyName = description.getDisplayPropertyName();

        // Only whether a persisted lock exists decides the locked flag. When it exists, its
        // override permission and limitation replace the description defaults entirely.
        if (persistedLock == null) {
            // unlocked: use the description defaults
            setLocked(false);
            this.overridePermission = description.getDefaultOverridePermission();
            this.limitation = description.getDefaultLimitation();
        } else {
            // locked: use the persisted values
            setLocked(true);
            this.overridePermission = persistedLock.getOverridePermission();
            this.limitation = persistedLock.getLimitation();
        }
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
     * @param organization the organization to set
     */
    public void setOrganization(Organization organization) {
        // Changing the organization does not recompute name, limitation or override permission.
        this.organization = organization;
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
     * Gets the object type.
     *
     * @return the object type
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * Gets a friendly name for this object type.
     *
     * @return the display property name
     */
    public String getDisplayPropertyName() {
        return displayPropertyName;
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
     * @return whether or not this policy is locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @param locked the locked value to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Gets the underlying description of this lock policy.
     *
     * @return the description
     */
    public ExternalDataLockDescription getDescription() {
        return description;
    }

}
