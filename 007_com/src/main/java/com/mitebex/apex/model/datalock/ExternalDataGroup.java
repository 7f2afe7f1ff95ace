/*
 * Pairs an object type name with its list of lock policies; both are fixed at construction.
 */
package com.mitebex.apex.model.datalock;

import java.util.ArrayList;
import java.util.List;

/**
 * The external data lock policies of one kind of object (company, person, group, team, a device
 * type...), shown and saved together.
 */
public class ExternalDataGroup {

    private final String objectType;

    private final List<ExternalDataLockPolicy> locks;

    public ExternalDataGroup(String objectType, List<ExternalDataLockPolicy> locks) {
        this.objectType = objectType;
        // A null list becomes an empty one, so getLocks never returns null. A given list is kept
        // as is, not copied, so later changes to it show here.
        this.locks = locks == null ? new ArrayList<ExternalDataLockPolicy>() : locks;
    }

    /**
     * @return the kind of object the policies of this group apply to
     */
    public String getObjectType() {
        return objectType;
    }

    public List<ExternalDataLockPolicy> getLocks() {
        return locks;
    }
}
