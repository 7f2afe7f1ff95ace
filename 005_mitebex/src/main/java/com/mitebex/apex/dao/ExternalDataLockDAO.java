/*
 * Declares persistence for an organization's external data locks: list all of them, find one by
 * name, check whether a person has an override on a lock, and save or remove a lock.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.location.Organization;
import java.util.List;

public interface ExternalDataLockDAO {

    List<ExternalDataLock> getAllPersistedLocksForOrg(Organization org);

    ExternalDataLock getPersistedLockByName(Organization org, String identifier);

    boolean isPersonHasOverride(ExternalDataLock lock, Person person);

    void removeLock(ExternalDataLock lock);

    void saveOrUpdateLock(ExternalDataLock lock);
}
