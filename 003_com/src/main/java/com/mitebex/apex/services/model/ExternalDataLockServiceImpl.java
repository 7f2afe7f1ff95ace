/*
 * Reads, builds and writes one organization's external data locks. getLocksForObject does the core
 * work: it looks up the registry descriptions for an object type and pairs each one with the
 * organization's persisted lock of the same name to form a policy. The group getters wrap those
 * policies in a named ExternalDataGroup. saveOrUpdateLock turns a policy's locked flag into a
 * create or a remove through the DAO, and getAffectingLocks drops the locks a person can override.
 * The DAO and the registry are set through setters and must be in place before any service method
 * runs.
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
import java.util.Map;
import java.util.Set;

public class ExternalDataLockServiceImpl implements ExternalDataLockService
{
    /**
     * Every persistence call goes through getExternalDataLockDAO(), so any DAO set here is the one
     * that all lookups, removals and saves use.
     */
    private ExternalDataLockDAO externalDataLockDAO;

    /**
     * Supplies the set of object types and, for each one, the lock descriptions that
     * getLocksForObject turns into policies.
     */
    private DataLockDescriptionRegistry dataLockDescriptionRegistry;

    // lock group names, stored encoded
    private static final String[] LOCK_GROUP_NAMES = decode(new String[] {"", "", "", "", "", "", "", "", "", "", ""});

    /**
     * Applies keyAt to every character by its position within its own string, so the key restarts
     * at each string, and interns each result; the output array has the same length and order as
     * the input.
     */
    private static String[] decode(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Cycles through five key values by position modulo 5. For example, position 7 gives 7 % 5 =
     * 2, which returns 119, the same key as positions 2 and 12.
     */
    private static int keyAt(int position)
    {
        switch (position % 5) {
            case 0:
                return 88;
            case 1:
                return 110;
            case 2:
                return 119;
            case 3:
                return 54;
            default:
                return 42;
        }
    }

    @Override
    public List<ExternalDataLock> getActiveLocks(Organization organization)
    {
        return getExternalDataLockDAO().getAllPersistedLocksForOrg(organization);
    }

    @Override
    public List<ExternalDataLock> getAffectingLocks (Person p)
    {
        // build up list of locks that affect p (persisted locks that don't have a corresponding override role/person)
        List<ExternalDataLock> affectingLockList = getActiveLocks(p.getOrganization());
        // An explicit iterator is needed so that lockIterator.remove() can drop overridden locks
        // from the list while it is being walked.
        Iterator<ExternalDataLock> lockIterator = affectingLockList.iterator();
        // Caches the override answer per override permission, so the DAO is asked once for each
        // distinct permission. For example, three locks that share one permission cost a single
        // isPersonHasOverride call, and the later two reuse the cached true or false.
        Map<Long, Boolean> hasOverridePermissionMap = new HashMap<Long,Boolean>();
        while (lockIterator.hasNext()) {
            ExternalDataLock curLock = lockIterator.next();
            // can we answer the question from cache?
            if (hasOverridePermissionMap.containsKey(curLock.getOverridePermission())) {
                if (hasOverridePermissionMap.get(curLock.getOverridePermission())) {
                    lockIterator.remove();
                }
                // Skips the DAO lookup whether the cached answer removed the lock or kept it.
                continue;
            }
            if (getExternalDataLockDAO().isPersonHasOverride(curLock, p)) {
                hasOverridePermissionMap.put(curLock.getOverridePermission(), true);
                lockIterator.remove();
            } else {
                hasOverridePermissionMap.put(curLock.getOverridePermission(), false);
            }
        }
        return affectingLockList;
    }

    @Override
    public Collection<String> getAllSupportedObjects()
    {

        return getDataLockDescriptionRegistry().getAllObjectType();
    }

    @Override
    public List<ExternalDataLockPolicy> getLocksForObject(Organization organization,String objectType)
    {

        Set<ExternalDataLockDescription> descriptionSet = getDataLockDescriptionRegistry().getDescriptionsByObjectType(objectType);
        List<ExternalDataLockPolicy> result = new ArrayList<ExternalDataLockPolicy>();
        // When the registry has no set for the type, the result stays an empty list rather than
        // null.
        if(descriptionSet !=null) {
            for(ExternalDataLockDescription description : descriptionSet) {
                // The persisted lock is passed along as returned, so every description gives
                // exactly one policy, whether or not a lock is stored for it.
                ExternalDataLock persitsedLock = getPersistedLock(organization, description.getName());
                ExternalDataLockPolicy policy = new ExternalDataLockPolicy(organization, persitsedLock, description);
                result.add(policy);
            }

        }
        return result;
    }

    @Override
    public ExternalDataLock getPersistedLock(Organization organization, String lockName)
    {
        return getExternalDataLockDAO().getPersistedLockByName(organization, lockName);
    }

    @Override
    public void saveOrUpdateLock(ExternalDataLockPolicy policy)
    {
        Organization organization = policy.getOrganization();
        String lockName = policy.getName();
        // Only a change in locked state writes anything. A stored lock that is now unlocked is
        // removed, and a missing lock that is now locked is created with the policy's limitation
        // and override permission. A stored lock that stays locked, or a missing one that stays
        // unlocked, is left untouched, so its stored limitation and permission are not updated
        // here.
        ExternalDataLock persistedLock = getExternalDataLockDAO().getPersistedLockByName(organization, lockName);
        boolean locked = policy.isLocked();
        if(persistedLock!=null) {
            //remove operation; an existing lock that stays locked is left as is
            if(!locked) {
                getExternalDataLockDAO().removeLock(persistedLock);
            }
            return ;
        }
        //creator operation
        if(locked) {
            String limitation =policy.getLimitation();
            long overridePermission =policy.getOverridePermission();
            persistedLock = new ExternalDataLockImpl(organization, lockName, limitation, overridePermission);
            getExternalDataLockDAO().saveOrUpdateLock(persistedLock);
        }
    }

    @Override
    public void saveOrUpdateLockGroup(ExternalDataGroup lockGroup) {
        // Each policy goes through saveOrUpdateLock in list order, so a group save only creates or
        // removes the locks whose state differs from what is stored.
        List<ExternalDataLockPolicy> lockPolicyList = lockGroup.getLocks();
        for(ExternalDataLockPolicy item : lockPolicyList) {
            saveOrUpdateLock(item);
        }


    }

    public ExternalDataLockDAO getExternalDataLockDAO()
    {
        return externalDataLockDAO;
    }


    public void setExternalDataLockDAO(ExternalDataLockDAO externalDataLockDAO)
    {
        this.externalDataLockDAO = externalDataLockDAO;
    }


    /**
     * @return the dataLockDescriptionRegistry
     */
    public DataLockDescriptionRegistry getDataLockDescriptionRegistry()
    {
        return dataLockDescriptionRegistry;
    }


    /**
     * @param dataLockDescriptionRegistry the dataLockDescriptionRegistry to set
     */
    public void setDataLockDescriptionRegistry(DataLockDescriptionRegistry dataLockDescriptionRegistry)
    {
        this.dataLockDescriptionRegistry = dataLockDescriptionRegistry;
    }


    @Override
    public ExternalDataGroup getCompanyLockGroup(Organization organization) {
    
        List<ExternalDataLockPolicy> result = new ArrayList<ExternalDataLockPolicy>();
        // Gathers the policies for every supported object type into one list, in the order the
        // registry returns the types.
        Collection<String> supportedObjects = getDataLockDescriptionRegistry().getAllObjectType();
        for(String objectType : supportedObjects) {
            result.addAll(getLocksForObject(organization, objectType));
        }
       
        // The combined group is named by a fixed array entry and not by any single object type.
        return new ExternalDataGroup(LOCK_GROUP_NAMES[6], result);
    }


    @Override
    public ExternalDataGroup getEmailDeviceLockGroup(Organization organization) {
        // The same entry serves as the object type passed to getLocksForObject and as the group
        // name; the other single-type getters below follow this pattern with their own index.
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[3]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[3], result);
    }


    @Override
    public ExternalDataGroup getGenericDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[4]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[4], result);

    }


    @Override
    public ExternalDataGroup getGroupLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[0]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[0], result);

    }


    @Override
    public ExternalDataGroup getIMDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[2]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[2], result);

    }


    @Override
    public ExternalDataGroup getNumericPagerDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[5]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[5], result);

    }


    @Override
    public ExternalDataGroup getPersonLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[9]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[9], result);

    }


    @Override
    public ExternalDataGroup getTeamLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[1]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[1], result);

    }


    @Override
    public ExternalDataGroup getTextPagerDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[10]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[10], result);

    }


    @Override
    public ExternalDataGroup getTextPhoneDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[8]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[8], result);

    }


    @Override
    public ExternalDataGroup getVoiceDeviceLockGroup(Organization organization) {
        List<ExternalDataLockPolicy> result = getLocksForObject(organization, LOCK_GROUP_NAMES[7]);
        return new ExternalDataGroup(LOCK_GROUP_NAMES[7], result);

    }


    @Override
    public ExternalDataGroup getLockGroupForObjectType(Organization organization,String objecType) {
        List<ExternalDataLockPolicy> result = new ArrayList<ExternalDataLockPolicy>();
        // An empty or unsupported type still returns a group named by the argument, holding an
        // empty list.
        if(!StringUtility.isEmptyString(objecType)) {
            if (getAllSupportedObjects().contains(objecType)) {
                result=getLocksForObject(organization, objecType);
            }               
        }
        return new ExternalDataGroup(objecType, result);
    }
}
