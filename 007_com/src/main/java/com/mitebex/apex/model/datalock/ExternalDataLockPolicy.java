/*
 * Combines a lock description with an organization's existing lock, if any, into one view for that
 * organization. Name, object type and display property come from the description in both cases;
 * limitation and override permission come from the existing lock when one is given and from the
 * description's defaults otherwise, and locked records which case applied. Only organization and
 * locked can be changed after construction.
 */
package com.mitebex.apex.model.datalock;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Organization;

/**
 * Virtual representation of an External Datalock Policy.
 */
public class ExternalDataLockPolicy {

    private Organization organization;

    private String name;

    private String objectType;

    private String displayPropertyName;

    private String limitation;

    private long overridePermission;

    private boolean locked;

    private ExternalDataLockDescription description;

    public ExternalDataLockPolicy(Organization organization, ExternalDataLock existingDataLock,
            ExternalDataLockDescription description) {
        this.organization = organization;
        this.description = description;
        if (description == null) {
            throw new TelviRoInvalidArgumentException();
        }
        this.name = description.getName();
        this.objectType = description.getObjectType();
        this.displayPropertyName = description.getDisplayPropertyName();
        // The lock's own name and organization are not read here, so matching it to this
        // description is left to the caller.
        if (existingDataLock == null) {
            // Not locked: take the defaults from the description
            setLocked(false);
            this.overridePermission = description.getDefaultOverridePermission();
            this.limitation = description.getDefaultLimitation();
        } else {
            // Locked: take the values from the existing lock
            setLocked(true);
            this.overridePermission = existingDataLock.getOverridePermission();
            this.limitation = existingDataLock.getLimitation();
        }
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getName() {
        return name;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getDisplayPropertyName() {
        return displayPropertyName;
    }

    public String getLimitation() {
        return limitation;
    }

    public long getOverridePermission() {
        return overridePermission;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Changes only the flag; limitation and override permission keep the values chosen in the
     * constructor.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public ExternalDataLockDescription getDescription() {
        return description;
    }

}
