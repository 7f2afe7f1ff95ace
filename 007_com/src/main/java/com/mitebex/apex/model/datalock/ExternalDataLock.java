/*
 * Exposes the organization, name, limitation text and override permission of a data lock, with
 * getters only.
 */
package com.mitebex.apex.model.datalock;

import com.mitebex.apex.model.location.Organization;

public interface ExternalDataLock {
    Organization getOrganization();
    String getName();
    String getLimitation();
    long getOverridePermission();
}
