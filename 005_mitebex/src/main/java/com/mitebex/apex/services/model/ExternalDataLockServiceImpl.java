/*
 * Reads and edits per-organization external data locks by joining two injected collaborators: a
 * DAO that stores actual locks and a description registry that lists the possible locks per object
 * type. Read paths go from the registry's descriptions through getLocksForObject, which pairs each
 * description with the lock stored under its name and wraps both in an ExternalDataLockPolicy. The
 * group getters bundle those policies into an ExternalDataGroup. Write paths go back through
 * saveOrUpdateLock, which only creates or deletes stored locks. Both collaborators must be set
 * through their setters before any service method runs.
 */
package com.mitebex.apex.services.model;

import com.mitebex.apex.dao.ExternalDataLockDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.DataLockDescriptionRegistry;
import com.mitebex.apex.model.datalock.ExternalDataGroup;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.datalock.ExternalDataLockDescription;
import com.mitebex.apex.model.datalock.ExternalDataLockImpl;
import com.mitebex.apex.model.datalock.ExternalDataLockPolicy;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExternalDataLockServiceImpl implements ExternalDataLockService 
{
  /**
   * Injected through setExternalDataLockDAO; every persistence call below reads it through the
   * getter.
   */
  private ExternalDataLockDAO externalDataLockDAO;
  
  /**
   * Injected through setDataLockDescriptionRegistry; it supplies the object types and the lock
   * descriptions for each type.
   */
  private DataLockDescriptionRegistry dataLockDescriptionRegistry;
  
  @Override
  public List<ExternalDataLock> getActiveLocks(Organization org)
  {
    return getExternalDataLockDAO().getAllPersistedLocksForOrg(org);
  }

  /**
   * Returns the organization's active locks, minus those whose override
   * permission the person holds. The override check is cached per permission.
   */
  @Override
  public List<ExternalDataLock> getAffectingLocks(Person person)
  {
    // The DAO's list is pruned in place by iter.remove(), so it must be mutable, or removal throws
    // UnsupportedOperationException.
    List<ExternalDataLock> locks = getActiveLocks(person.getOrganization());
    Iterator<ExternalDataLock> iter = locks.iterator();
    // Keys are override permissions, so locks that share a permission cost one DAO check; for
    // permissions 7, 7, 9 the DAO is asked twice and the second 7 reuses the first answer.
    HashMap<Long,Boolean> overrideLookup = new HashMap<Long,Boolean>();
    
    while (iter.hasNext())
    {
      ExternalDataLock lock = iter.next();
      
      if (overrideLookup.containsKey(lock.getOverridePermission()))
      {
        // Only true or false is ever stored, so unboxing here cannot meet a null.
        if (overrideLookup.get(lock.getOverridePermission()))
          iter.remove();
      } else {
        if (getExternalDataLockDAO().isPersonHasOverride(lock, person))
        {
          overrideLookup.put(lock.getOverridePermission(), true);
          iter.remove();
        } else {
          overrideLookup.put(lock.getOverridePermission(), false);
        }
      }
    }
    
    return locks;
  }

  @Override
  public Collection<String> getAllSupportedObjects()
  {
    return getDataLockDescriptionRegistry().getAllObjectType();
  }

  @Override
  public List<ExternalDataLockPolicy> getLocksForObject(Organization organization, String objectType)
  {
    DataLockDescriptionRegistry registry = getDataLockDescriptionRegistry();
    // The registry may return null for a type it does not know; the null check below then yields
    // an empty list.
    Set<ExternalDataLockDescription> descriptions = registry.getDescriptionsByObjectType(objectType);
    ExternalDataLockPolicy view;
    ExternalDataLock persistedLock;
    List<ExternalDataLockPolicy> views = new ArrayList<ExternalDataLockPolicy>();
    
    if (descriptions != null)
    {
      for (ExternalDataLockDescription description : descriptions)
      {
        // Makes one DAO lookup per description, and the policies come out in the set's iteration
        // order. The lock is passed on as returned, so a policy may hold null when nothing is
        // stored under that name, the same case saveOrUpdateLock treats as absent.
        persistedLock = getPersistedLock(organization, description.getName());
        view = new ExternalDataLockPolicy(organization, persistedLock, description);
        views.add(view);
      }
      return views;
    }
    
    
    return views;
  }

  @Override
  public ExternalDataLock getPersistedLock(
      Organization organization, String name
  ) {
    return getExternalDataLockDAO().getPersistedLockByName(organization, name);
  }

  @Override
  public void saveOrUpdateLock(
      ExternalDataLockPolicy externalDataLockView
  ) {
    Organization organization =
        externalDataLockView.getOrganization();
    String name = externalDataLockView.getName();
    
    // The view's flag and the stored state pick one of four cases. Stored and unlocked deletes the
    // lock. Absent and locked creates one from the view's limitation and override permission.
    // Stored and still locked, or absent and unlocked, does nothing, so an existing lock keeps its
    // earlier limitation and permission.
    ExternalDataLock persistedLock = getExternalDataLockDAO()
        .getPersistedLockByName(organization, name);
    
    if (persistedLock != null) {
      if (!externalDataLockView.isLocked()) {
        getExternalDataLockDAO().removeLock(persistedLock);
      }
    } else {
      if (externalDataLockView.isLocked()) {
        String limitation = externalDataLockView.getLimitation();
        long override = externalDataLockView.getOverridePermission();
        ExternalDataLock newLock = new ExternalDataLockImpl(
            organization, name, limitation, override);
        
        getExternalDataLockDAO().saveOrUpdateLock(newLock);
      }
    }
  }

  @Override
  public void saveOrUpdateLockGroup(ExternalDataGroup policy)
  {
    
    // Each policy is looked up and saved on its own, in list order, through the same
    // create-or-delete rules.
    for (ExternalDataLockPolicy lock : policy.getLocks())
      saveOrUpdateLock(lock);
    
    
  }

  public ExternalDataLockDAO getExternalDataLockDAO()
  {
    return externalDataLockDAO;
  }

  public void setExternalDataLockDAO(ExternalDataLockDAO externalDataLockDAO)
  {
    this.externalDataLockDAO = externalDataLockDAO;
  }

  public DataLockDescriptionRegistry getDataLockDescriptionRegistry()
  {
    return dataLockDescriptionRegistry;
  }

  public void setDataLockDescriptionRegistry(
      DataLockDescriptionRegistry dataLockDescriptionRegistry
  ) {
    this.dataLockDescriptionRegistry = dataLockDescriptionRegistry;
  }

  @Override
  public ExternalDataGroup getCompanyLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = new ArrayList<ExternalDataLockPolicy>();
    
    // Concatenates the policies of every registered object type into one list, so the "Company"
    // group covers every registered type.
    for (String type : getDataLockDescriptionRegistry().getAllObjectType())
    {
      locks.addAll(getLocksForObject(organization, type));
    }
    
    ExternalDataGroup companyPolicy = new ExternalDataGroup("Company", locks);
    
    return companyPolicy;
  }

  @Override
  public ExternalDataGroup getEmailDeviceLockGroup(
      Organization organization
  ) {
    // These fixed-type getters pass a literal type name. If the registry has no descriptions for
    // that name, the group is returned empty rather than failing.
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Email Device");
    
    ExternalDataGroup emailPolicy = new ExternalDataGroup("Email Device", locks);
    
    return emailPolicy;
  }

  @Override
  public ExternalDataGroup getGenericDeviceLockGroup(
      Organization organization
  ) {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Generic Device");
    
    ExternalDataGroup genericDevicePolicy = new ExternalDataGroup("Generic Device", locks);
    
    return genericDevicePolicy;
  }

  @Override
  public ExternalDataGroup getGroupLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Group");
    
    ExternalDataGroup groupPolicy = new ExternalDataGroup("Group", locks);
    
    return groupPolicy;
  }

  @Override
  public ExternalDataGroup getIMDeviceLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Instant Messaging Device");
    
    ExternalDataGroup imPolicy = new ExternalDataGroup("Instant Messaging Device", locks);
    
    return imPolicy;
  }

  @Override
  public ExternalDataGroup getNumericPagerDeviceLockGroup(
      Organization organization
  ) {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Numeric Pager Device");

    ExternalDataGroup numericPagerPolicy = new ExternalDataGroup("Numeric Pager Device", locks);
    
    return numericPagerPolicy;
  }

  @Override
  public ExternalDataGroup getPersonLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Person");
    
    ExternalDataGroup personPolicy = new ExternalDataGroup("Person", locks);
    
    return personPolicy;
  }

  @Override
  public ExternalDataGroup getTeamLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Team");
    
    ExternalDataGroup teamPolicy = new ExternalDataGroup("Team", locks);
    
    return teamPolicy;
  }

  @Override
  public ExternalDataGroup getTextPagerDeviceLockGroup(
      Organization organization
  ) {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Text Pager Device");
    
    ExternalDataGroup textPagerPolicy = new ExternalDataGroup("Text Pager Device", locks);
    
    return textPagerPolicy;
  }

  @Override
  public ExternalDataGroup getTextPhoneDeviceLockGroup(
      Organization organization
  ) {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Text Phone Device");
    
    ExternalDataGroup textPhonePolicy = new ExternalDataGroup("Text Phone Device", locks);
    
    return textPhonePolicy;
  }

  @Override
  public ExternalDataGroup getVoiceDeviceLockGroup(Organization organization)
  {
    List<ExternalDataLockPolicy> locks = getLocksForObject(organization, "Voice Device");
    
    ExternalDataGroup voicePolicy = new ExternalDataGroup("Voice Device", locks);
    
    return voicePolicy;
  }

  @Override
  public ExternalDataGroup getLockGroupForObjectType(
      Organization organization, String type
  ) {
    List<ExternalDataLockPolicy> locks = new ArrayList<ExternalDataLockPolicy>();
    
    // An empty type, or one not in getAllSupportedObjects, keeps the empty list, yet a group is
    // still built labelled with that same type value.
    if (!StringUtility.isEmptyString(type))
    {
      Collection<String> objectTypes = getAllSupportedObjects();
      
      if (objectTypes.contains(type))
        locks = getLocksForObject(organization, type);
    }
    
    
    ExternalDataGroup policy = new ExternalDataGroup(type, locks);
    
    
    return policy;
  }

}
