/*
 * Declares the access to the external data locks of an organization: the active locks, the locks
 * that affect a person, the lock policies of an object type and a persisted lock by name, plus
 * saving of policies and lock groups. Each kind of lockable object has its own lock group per
 * organization, reached either through a dedicated getter or through getLockGroupForObjectType.
 */
package com.mitebex.apex.services.model;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataGroup;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.datalock.ExternalDataLockPolicy;
import com.mitebex.apex.model.location.Organization;
import java.util.Collection;
import java.util.List;

public interface ExternalDataLockService {

    List<ExternalDataLock> getActiveLocks(Organization organization);

    List<ExternalDataLock> getAffectingLocks(Person person);

    Collection<String> getAllSupportedObjects();

    List<ExternalDataLockPolicy> getLocksForObject(Organization org, String objectType);

    ExternalDataLock getPersistedLock(Organization org, String ExternalDataLockName);

    void saveOrUpdateLock(ExternalDataLockPolicy lockPolicy);

    void saveOrUpdateLockGroup(ExternalDataGroup lockGroup);

    ExternalDataGroup getCompanyLockGroup(Organization org);

    ExternalDataGroup getEmailDeviceLockGroup(Organization org);

    ExternalDataGroup getGenericDeviceLockGroup(Organization org);

    ExternalDataGroup getGroupLockGroup(Organization org);

    ExternalDataGroup getIMDeviceLockGroup(Organization org);

    ExternalDataGroup getNumericPagerDeviceLockGroup(Organization org);

    ExternalDataGroup getPersonLockGroup(Organization org);

    ExternalDataGroup getTeamLockGroup(Organization org);

    ExternalDataGroup getTextPagerDeviceLockGroup(Organization org);

    ExternalDataGroup getTextPhoneDeviceLockGroup(Organization org);

    ExternalDataGroup getVoiceDeviceLockGroup(Organization org);

    /**
     * The generic counterpart of the per-kind group getters above, selected by an object type
     * string instead of a dedicated method.
     */
    ExternalDataGroup getLockGroupForObjectType(Organization org, String objectType);
}
