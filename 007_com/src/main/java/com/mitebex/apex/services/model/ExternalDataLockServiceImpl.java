package com.mitebex.apex.services.model;

import com.mitebex.apex.TelviRoObject;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExternalDataLockServiceImpl implements ExternalDataLockService
{

    public static boolean TESTFLAG = false;
	/**
	 * Retrieves all the ExternalDataLocks persisted for the organization.
	 * ExternalDataLockService.
	 */
	public List<ExternalDataLock> getActiveLocks(Organization organization)
	{
		return getExternalDataLockDAO().getAllPersistedLocksForOrg(
				organization);
	}

	/**
	 * Retrieves the active ExternalDataLocks for the organization of the
	 * given Person. Removes from the collection any ExternalDataLock that the
	 * person has an override for.
	 * ExternalDataLockService.
	 */
	public List<ExternalDataLock> getAffectingLocks(Person person)
	{
		List<ExternalDataLock> affLocks = getActiveLocks(person
				.getOrganization());
		for (Iterator<ExternalDataLock> i = affLocks.iterator(); i.hasNext();)
		{
			ExternalDataLock lock = i.next();
			boolean personHasOverride = getExternalDataLockDAO()
					.isPersonHasOverride(lock, person);
			if (personHasOverride)
			{
				i.remove();
			}
		}
		return affLocks;
	}

	/**
	 * Returns collection of all objects which support external locking
	 */
	public Collection<String> getAllSupportedObjects()
	{
		return getDataLockDescriptionRegistry().getAllObjectType();
	}

	/**
	 * Gets all ExternalDataLocks for the objectType and returns
	 * ExternalDataLockPolicy objects representing them.
	 * ExternalDataLockService.
	 */
	public List<ExternalDataLockPolicy> getLocksForObject(Organization org,
			String objectType)
	{
		Set<ExternalDataLockDescription> descriptions = getDataLockDescriptionRegistry().getDescriptionsByObjectType(objectType);
		List<ExternalDataLockPolicy> ExternalDataLocks = new ArrayList<ExternalDataLockPolicy>();
		if (descriptions != null)
		{
			for (ExternalDataLockDescription ExternalDataLockDescription : descriptions)
			{
				ExternalDataLock ExternalDataLock = getPersistedLock(org, ExternalDataLockDescription.getName());
				ExternalDataLockPolicy policy = new ExternalDataLockPolicy(org, ExternalDataLock, ExternalDataLockDescription);
				ExternalDataLocks.add(policy);
			}
		}
		return ExternalDataLocks;
	}

	public ExternalDataLock getPersistedLock(Organization org,
			String ExternalDataLockName)
	{
		return getExternalDataLockDAO().getPersistedLockByName(org,
				ExternalDataLockName);
	}

	public void saveOrUpdateLock(ExternalDataLockPolicy lockPolicy)
	{
		Organization organization = lockPolicy.getOrganization();
		String name = lockPolicy.getName();
		ExternalDataLock lock = getExternalDataLockDAO()
				.getPersistedLockByName(organization, name);
		boolean isToBeLocked = lockPolicy.isLocked();
		if (lock != null)
		{
			// lock already exists and the policy still says to lock
			if (isToBeLocked)
			{
				return;
			}
			// if lock existed, but the policy says no need to lock, so
			// remove the lock.
			getExternalDataLockDAO().removeLock(lock);
			if (!TESTFLAG)
			{
				return;
			}
			TelviRoObject.z = !TelviRoObject.z;
		}
		if (isToBeLocked)
		{
			String sqlCriteria = lockPolicy.getLimitation();
			long overridePermission = lockPolicy
					.getOverridePermission();
			ExternalDataLockImpl newLock = new ExternalDataLockImpl(
					organization, name, sqlCriteria, overridePermission);
			getExternalDataLockDAO().saveOrUpdateLock(newLock);
		}
	}
	
	public void saveOrUpdateLockGroup(ExternalDataGroup lockGroup)
	{
		for (Iterator<ExternalDataLockPolicy> iter = lockGroup.getLocks().iterator(); iter.hasNext();)
		{
			this.saveOrUpdateLock(iter.next());
		}
	}
	

	/**************** Configuration Methods *****************/
	private ExternalDataLockDAO externalDataLockDAO;
	private DataLockDescriptionRegistry dataLockDescriptionRegistry;
	private static final String objectTypes[] =
	{ decode(""), // 0
			decode(""), // 1
			decode(""), // 2
			decode(""), // 3
			decode(""), // 4
			decode(""), // 5
			decode(""), // 6
			decode(""), // 7
			decode(""), // 8
			decode(""), // 9
			decode("") }; // 10

	// Reverses the XOR masking applied to the stored object type names
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 67;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ExternalDataLockDAO getExternalDataLockDAO()
	{
		return externalDataLockDAO;
	}

	public void setExternalDataLockDAO(ExternalDataLockDAO dao)
	{
		this.externalDataLockDAO = dao;
	}

    public DataLockDescriptionRegistry getDataLockDescriptionRegistry()
    {
        return dataLockDescriptionRegistry;
    }

    public void setDataLockDescriptionRegistry(DataLockDescriptionRegistry dataLockDescriptionRegistry)
    {
        this.dataLockDescriptionRegistry = dataLockDescriptionRegistry;
    }

	/**
	 * Returns an ExternalDataGroup object that represents the company-wide
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getCompanyLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> allViolations = new ArrayList<ExternalDataLockPolicy>();
        // loop over all types
		for (Iterator<String> iter = this.getDataLockDescriptionRegistry().getAllObjectType().iterator(); iter.hasNext();)
		{
            // collect lock policy by object type
			String type = iter.next();
			List<ExternalDataLockPolicy> violations = this
					.getLocksForObject(org, type);
			allViolations.addAll(violations);
		}
		ExternalDataGroup ExternalDataGroup = new ExternalDataGroup(
				objectTypes[1], allViolations);
if (TelviRoObject.z) TESTFLAG = !TESTFLAG;
		return ExternalDataGroup;
	}

	/**
	 * Returns an ExternalDataGroup object that represents the email device
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getEmailDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[2]);
		return new ExternalDataGroup(objectTypes[2], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the generic device
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getGenericDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[7]);
		return new ExternalDataGroup(objectTypes[7], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the group lock group
	 * for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getGroupLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[5]);
		return new ExternalDataGroup(objectTypes[5], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the IM device group
	 * for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getIMDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[6]);
		return new ExternalDataGroup(objectTypes[6], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the
	 * numeric pager device group for External Data Locking.
	 * ExternalDataLockService.
	 */
	public ExternalDataGroup getNumericPagerDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[4]);
		return new ExternalDataGroup(objectTypes[4], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the person group
	 * for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getPersonLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[9]);
		return new ExternalDataGroup(objectTypes[9], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the team group for
	 * External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getTeamLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[0]);
		return new ExternalDataGroup(objectTypes[0], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the text pager
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getTextPagerDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[8]);
		return new ExternalDataGroup(objectTypes[8], policies);
	}

	/**
	 * Returns an ExternalDataGroup object that represents the text phone
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getTextPhoneDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[10]);
		return new ExternalDataGroup(objectTypes[10], policies);	}

	/**
	 * Returns an ExternalDataGroup object that represents the voice device
	 * group for External Data Locking. ExternalDataLockService.
	 */
	public ExternalDataGroup getVoiceDeviceLockGroup(Organization org)
	{
		List<ExternalDataLockPolicy> policies = this.getLocksForObject(org,
				objectTypes[3]);
		return new ExternalDataGroup(objectTypes[3], policies);	}

	public ExternalDataGroup getLockGroupForObjectType(Organization org,
			String objectType)
	{
		List<ExternalDataLockPolicy> policies = new ArrayList<ExternalDataLockPolicy>();
		if (!StringUtility.isEmptyString(objectType)
				&& getAllSupportedObjects().contains(objectType))
		{
			policies = this.getLocksForObject(org, objectType);
		}
		return new ExternalDataGroup(objectType, policies);
	}
}
