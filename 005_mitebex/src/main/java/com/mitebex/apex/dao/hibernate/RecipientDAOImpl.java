/*
 * Resolves recipients stored through Hibernate from a name string of the form "target" or
 * "target|sub", and also loads, merges, saves and narrows them to concrete types. The private
 * splitters cut the name at its first '|' and lowercase both halves. The finders then pick an HQL
 * query by whether a second part exists, and they require at most one matching row. Most finders
 * throw TelviRoNotFoundException when nothing matches, but findRecipient(Organization, String) and
 * findGroupTeamRecipient return null instead. getGroupableRecipients delegates to the injected
 * person, device and team DAOs, so those setters must have been called first.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.DynamicTeamImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/*
 * Implements the DAO interface for Recipient objects.
 */
public class RecipientDAOImpl extends HibernateDaoSupport implements
		RecipientDAO {

	/**
	 * Used only to build the text of the exceptions thrown below from LogMessages keys.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	/**
	 * Collaborating DAOs, injected through the setters further down; getGroupableRecipients reads
	 * the person, device and team ones.
	 */
	private PersonDAO personDAO;
	private DeviceDAO deviceDAO;
	private TeamDAO teamDAO;
	private OrganizationDAO organizationDAO;

	/**
	 * lowerTargetName is compared without lower(), so callers must bind a name that is already
	 * lowercased. Rows that carry a device or sub-target name are excluded, so "alice" does not
	 * match the row for "alice|phone".
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName"
			+ " and rcpt.deviceName is null and rcpt.subTargetName is null";

	private static final String QUERY_FIND_BY_TARGET_NAME_AND_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ?"
			+ "and rcpt.deviceName is null and rcpt.subTargetName is null";

    /**
     * Counts other rows in the organization with the same name, skipping the row whose id is bound
     * third, so a recipient being edited does not collide with itself.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE =
            "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ?"
                    + " and rcpt.id != ? and rcpt.deviceName is null and rcpt.subTargetName is null";

    /**
     * Same count, but the row must also link to a device whose lowerName equals the fourth
     * parameter.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE =
            "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ?"
                    + " and rcpt.id != ? and rcpt.deviceName.lowerName = ? and rcpt.subTargetName is null";

	private static final String QUERY_GROUP_TEAM_RECIPIENT = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and lower(rcpt.subTargetName) is ?"
											+ " and rcpt.deviceName is null ";

	private static final String QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ? and lower(rcpt.subTargetName) is ?"
												+ " and rcpt.deviceName is null ";

	/**
	 * Matches the part after '|' against the linked device's lowerName; the _AS_REC variant below
	 * matches it against subTargetName instead, lowercasing both sides.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.deviceName.lowerName = lower(:subTargetName)";

	private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and lower(rcpt.subTargetName) = lower(:subTargetName) ";

	private static final String QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ?"
			+ " and rcpt.deviceName.lowerName = ? and rcpt.subTargetName is null";

	/**
	 * Organization-scoped counterparts with named parameters, used by findRecipientInOrg.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization" +
			" and rcpt.deviceName is null and rcpt.subTargetName is null";
	
	private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization and rcpt.deviceName.lowerName = lower(:subTargetName)";

	private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization and lower(rcpt.subTargetName) = lower(:subTargetName) ";

	/**
	 * Looks up a recipient by name across all organizations. Without a sub-name, only rows with
	 * neither a device name nor a sub-target name match. Exactly one match is required: none
	 * throws TelviRoNotFoundException and several throw TelviRoInvalidDataException, so the
	 * same name in two organizations cannot be resolved here.
	 */
	public Recipient findRecipient(String recipientName) {
		Query q = null;
		
		String targetName = getLowerTargetName(recipientName);
		String subTargetName = getLowerSubTargetName(recipientName);
		List<Recipient> recipients = null;
		// Example: "Ops|Pager" gives target "ops" and sub "pager", so the device query runs first.
		// "Ops" or "Ops|" gives a null sub and uses the plain query.
		if (subTargetName == null) {
			q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME);
			q.setParameter("targetName", targetName);
			recipients = q.list();
		}
		else {
			q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE);
			q.setParameter("targetName", targetName);
			q.setParameter("subTargetName", subTargetName);
			recipients = q.list();
			
			// The device match wins, because the sub-target query only runs when no device row was
			// found; a name that fits both kinds resolves to the device.
			if (recipients == null || recipients.size() < 1) {
				// if no device was found, look for a recipient with that sub target name
				q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC);
				q.setParameter("targetName", targetName);
				q.setParameter("subTargetName", subTargetName);
				recipients = q.list();				
			}
		}

		if (recipients == null || recipients.size() < 1) {
			throw new TelviRoNotFoundException(
					logProxy.logString(LogMessages.NO_RECIPIENTS, recipientName));
		} else if (recipients.size() > 1) {
			throw new TelviRoInvalidDataException(
					logProxy.logString(LogMessages.MANY_RECIPIENTS));
		}

		// The list holds exactly one element at this point, because both other sizes threw above.
		return (Recipient) recipients.get(0);
	}
	
    /**
     * Runs the same two-step search as findRecipient(String), but only within org, so the same
     * name in another organization no longer counts as a second match. It throws
     * TelviRoNotFoundException when nothing matches and TelviRoInvalidDataException when several
     * rows do.
     */
    public Recipient findRecipientInOrg(Organization org, String recipientName) {
        Query q = null;
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerSubTargetName(recipientName);
        List<Recipient> recipients = null;
        if (subTargetName == null) {
            q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG);
            q.setParameter("targetName", targetName);
            q.setParameter("organization", org);
            recipients = q.list();
        }
        else {
        	q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG);
            q.setParameter("targetName", targetName);
            q.setParameter("organization", org);
            q.setParameter("subTargetName", subTargetName);
            recipients = q.list();
            
			if (recipients == null || recipients.size() < 1) {
				// if no device was found, look for a recipient with that sub target name
				q = this.getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG);
				q.setParameter("targetName", targetName);
				q.setParameter("organization", org);
				q.setParameter("subTargetName", subTargetName);
				recipients = q.list();				
			}
        }

        if (recipients == null || recipients.size() < 1) {
            throw new TelviRoNotFoundException(
                    logProxy.logString(LogMessages.NO_RECIPIENTS, recipientName));
        } else if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(
                    logProxy.logString(LogMessages.MANY_RECIPIENTS));
        }

        return (Recipient) recipients.get(0);
    }

	/**
	 * Splits the name into a target and a device name; the sub-target column is never consulted
	 * here. Unlike the single-argument finder, it returns null when nothing matches, while several
	 * matches still throw TelviRoInvalidDataException.
	 */
	public Recipient findRecipient(Organization org, String recipientName) {
		String targetName = this.getLowerTargetName(recipientName);
		String orgDeviceName = this.getLowerDeviceName(recipientName);
		String query;
		Object[] params;
		if (orgDeviceName == null) {
			query = QUERY_FIND_BY_TARGET_NAME_AND_ORG;
			// The array length equals the number of '?' placeholders in the chosen query, so
			// parameters are bound by position in this order.
			params = new Object[2];
			params[0] = org;
			params[1] = targetName;
		} else {
			query = QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG;
			params = new Object[3];
			params[0] = org;
			params[1] = targetName;
			params[2] = orgDeviceName;
		}
		List<Recipient> recipients = getHibernateTemplate().find(query, params);
		if (recipients == null || recipients.size() < 1) {
			return null;
		} else if (recipients.size() > 1) {
			throw new TelviRoInvalidDataException(
					logProxy.logString(LogMessages.MANY_RECIPIENTS));
		}
		return (Recipient) recipients.get(0);
	}
    /**
     * Always runs the device query, even for a name with no part after '|'. In that case null is
     * bound as the device name, an SQL equality test matches no row, and the method ends in
     * TelviRoNotFoundException.
     */
    public Recipient findRecipientDevice(Organization org, String recipientName) {
        String targetName = this.getLowerTargetName(recipientName);
        String orgDeviceName = this.getLowerDeviceName(recipientName);
        String query = QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG;
        Object[] params = new Object[3];
        params[0] = org;
        params[1] = targetName;
        params[2] = orgDeviceName;
        List<Recipient> recipients = getHibernateTemplate().find(query, params);
        if (recipients == null || recipients.size() < 1) {
            throw new TelviRoNotFoundException(
                    logProxy.logString(LogMessages.NO_RECIPIENTS, recipientName));
        } else if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(
                    logProxy.logString(LogMessages.MANY_RECIPIENTS));
        }
        return (Recipient) recipients.get(0);
    }
    
    /**
     * Group recipients use the ordinary organization lookup, so this returns null when nothing
     * matches, just as findRecipient(Organization, String) does.
     */
    public Recipient findGroupRecipient(Organization org, String recipientName) {
    	return this.findRecipient(org, recipientName);
    }
    public boolean isGroupTargetNameInUse(Organization org, String recipientName, String currentRecipientId){
    	return isTargetNameInUse(org, recipientName, currentRecipientId);
    }
    /**
     * Returns true when exactly one other recipient in org already uses the name. If the name has
     * a device part, that device name must match as well.
     */
    public boolean isTargetNameInUse(Organization org, String recipientName, String currentRecipientId) {
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        Query q;
        if (orgDeviceName == null) {
            q = this.getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
            q.setParameter(0, org);
            q.setParameter(1, targetName);
            // Long.valueOf throws NumberFormatException when currentRecipientId is null or not
            // numeric, so callers must pass a real id.
            q.setParameter(2, Long.valueOf(currentRecipientId));
        } else {
            q = this.getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE);
            q.setParameter(0, org);
            q.setParameter(1, targetName);
            q.setParameter(2, Long.valueOf(currentRecipientId));
            q.setParameter(3, orgDeviceName);
        }


        // count(*) comes back as a Long. One clash means the name is in use, and more than one is
        // treated as inconsistent data and throws.
        int count = ((Long)q.uniqueResult()).intValue();
        if ( count < 1)
            return false;
        else if ( count > 1)
            throw new TelviRoInvalidDataException(logProxy.logString(LogMessages.MANY_RECIPIENTS));
        else
            return true;
    }
	/**
	 * No match returns null, and several matches throw TelviRoInvalidDataException.
	 */
	public Recipient findGroupTeamRecipient(Organization org, String recipientName){
		String targetName = this.getLowerTargetName(recipientName);
		String teamName = this.getLowerSubTargetName(recipientName);
		String query;
		Object[] params;
		// Chooses the query by whether the name has a part after '|'. The parameter array is sized
		// to that query's placeholders: two without a team part, three with one.
		if(teamName == null){
			query = QUERY_GROUP_TEAM_RECIPIENT;
			params = new Object[2];
			params[0] = org;
			params[1] = targetName;
		}else{
			query = QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME;
			params = new Object[3];
			params[0] = org;
			params[1] = targetName;
			params[2] = teamName;
		}
		List<Recipient> recipients = getHibernateTemplate().find(query, params);
		if (recipients == null || recipients.size() < 1) {
			return null;
		} else if (recipients.size() > 1) {
			throw new TelviRoInvalidDataException(
					logProxy.logString(LogMessages.MANY_RECIPIENTS));
		}
		return (Recipient) recipients.get(0);
	}
	
	/**
	 * Cuts the name at the first '|' and lowercases the part before it. "Ops|Pager" gives "ops"
	 * and "a|b|c" gives "a". A trailing '|' means no split, so "Ops|" gives "ops|". "|x" gives the
	 * empty string, and a null name throws NullPointerException.
	 */
	private String getLowerTargetName(String recipientName) {
		if (recipientName.contains("|") && !recipientName.endsWith("|")) {
			int pos = recipientName.indexOf('|');
			return recipientName.substring(0, pos).toLowerCase();
		}
		else {
			return recipientName.toLowerCase();
		}
	}
	
	/**
	 * Uses the same split and the same trailing-'|' rule as getLowerSubTargetName, so both return
	 * the identical string. They differ only in the query the result feeds: device name or
	 * sub-target name.
	 */
	private String getLowerDeviceName(String recipientName) {
		if (recipientName.contains("|") && !recipientName.endsWith("|")) {
			int pos = recipientName.indexOf('|');
			return recipientName.substring(pos + 1, recipientName.length()).toLowerCase();
		}
		else {
			return null;
		}
	}

	/**
	 * "Ops|Pager" gives "pager", "a|b|c" gives "b|c", and "Ops" or "Ops|" gives null, which the
	 * callers take as the signal to use their single-name queries.
	 */
	private String getLowerSubTargetName(String recipientName) {
		if (recipientName.contains("|") && !recipientName.endsWith("|")) {
			int pos = recipientName.indexOf('|');
			return recipientName.substring(pos + 1, recipientName.length()).toLowerCase();
		}
		else {
			return null;
		}
	}

	public RecipientCategory findRecipientType(String typeName) {
		String query = "";
		List types = getHibernateTemplate().find(query, typeName);
		if (types == null || types.size() < 1) {
			throw new TelviRoNotFoundException();
		}
		return (RecipientCategory) types.get(0);
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#getRecipient(long)
	 */
	public Recipient getRecipient(long id) {
		// HibernateTemplate.get returns null when no row has this id, rather than throwing.
		return (Recipient) getHibernateTemplate().get(RecipientImpl.class, Long.valueOf(id));
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#mergeRecipient(com.mitebex.apex.model.Recipient)
	 */
	public Recipient mergeRecipient(Recipient unmergedRecipient) {
		// Hibernate merge copies the state onto a persistent instance and returns that instance;
		// the argument itself is not attached, so callers must keep using the returned object.
		return (Recipient) getHibernateTemplate().merge(unmergedRecipient);
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#saveOrUpdateRecipient(com.mitebex.apex.model.Recipient)
	 */
	public void saveOrUpdateRecipient(Recipient r) {
		// Inserts a transient recipient or updates a detached one, as decided by Hibernate from
		// its identifier.
		getHibernateTemplate().saveOrUpdate(r);
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#getGroupableRecipient(long)
	 */
	public GroupableRecipient getGroupableRecipient(long recipientId) {
		// A missing id passes through as null. A row that is not a GroupableRecipient raises
		// ClassCastException here.
		return (GroupableRecipient) this.getRecipient(recipientId);
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#getGroupableRecipient(java.lang.String)
	 */
	public GroupableRecipient getGroupableRecipient(String recipientId) {
		long id;
		GroupableRecipient result = null;

		// A null id yields null without a lookup. A non-numeric id throws NumberFormatException
		// from parseLong.
		if (recipientId != null) {
			id = Long.parseLong(recipientId);
			result = this.getGroupableRecipient(id);
		}

		return result;
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#mergeGroupableRecipient(com.mitebex.apex.model.Recipient)
	 */
	public GroupableRecipient mergeGroupableRecipient(Recipient unmergedRecipient) {
		return (GroupableRecipient) getHibernateTemplate().merge(unmergedRecipient);
	}

	public Collection<GroupableRecipient> getGroupableRecipients(Collection<String> recipientIds) {
		// A TreeSet keeps the result in the elements' natural order and keeps only one of any
		// entries that compare equal, so a recipient returned by more than one DAO appears once.
		Collection<GroupableRecipient> result = new TreeSet<GroupableRecipient>();
		// Each DAO receives the full id list and returns only the ids it knows. Persons are added
		// first, then devices, then teams, and null or empty answers are skipped.
		Collection<Person> people = this.getPersonDAO().getPersons(recipientIds);
		if (people != null && people.size() > 0) {
			result.addAll(people);
		}

		Collection<Device> devices = this.getDeviceDAO().getDevices(recipientIds);
		if (devices != null && devices.size() > 0) {
			result.addAll(devices);
		}

		Collection<Team> groups = this.getTeamDAO().getTeams(recipientIds);
		if (groups != null && groups.size() > 0) {
			result.addAll(groups);
		}

		return result;
	}

	public DeviceDAO getDeviceDAO() {
		return deviceDAO;
	}

	public void setDeviceDAO(DeviceDAO deviceDAO) {
		this.deviceDAO = deviceDAO;
	}

	public TeamDAO getTeamDAO() {
		return teamDAO;
	}

	public void setTeamDAO(TeamDAO teamDAO) {
		this.teamDAO = teamDAO;
	}

	public PersonDAO getPersonDAO() {
		return personDAO;
	}

	public void setPersonDAO(PersonDAO personDAO) {
		this.personDAO = personDAO;
	}

	/**
	 * @return the organizationDAO
	 */
	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	/**
	 * @param organizationDAO the organizationDAO to set
	 */
	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#castToPerson(com.mitebex.apex.model.Recipient)
	 */
	public Person castToPerson(Recipient recipient) {
		Recipient result = recipient;
		
		// A lazy proxy is a generated subclass of the mapped base type, so casting it straight to
		// Person can fail. The entity is therefore fetched again by id as PersonImpl, and a
		// non-proxy value is cast as it is.
		if (result instanceof HibernateProxy) {
			result = (Recipient) getHibernateTemplate().get(PersonImpl.class, Long.valueOf(recipient.getId()));
		}
		
		return (Person) result;
	}
	
	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#castToDevice(com.mitebex.apex.model.Recipient)
	 */
	public Device castToDevice(Recipient recipient) {
		Recipient result = recipient;
		
		if (result instanceof HibernateProxy) {
			// Same proxy handling as castToPerson, this time fetching through DeviceImpl so that
			// the Device cast applies to the concrete entity.
			result = (Recipient) getHibernateTemplate().get(DeviceImpl.class, Long.valueOf(recipient.getId()));
		}
		
		return (Device) result;
	}
	
	/*
	 * @see com.mitebex.apex.dao.RecipientDAO#castToGroup(com.mitebex.apex.model.Recipient)
	 */
	public Group castToGroup(Recipient recipient) {
		Recipient result = recipient;
		
		if (result instanceof HibernateProxy) {
			// Same proxy handling, fetching through GroupImpl before the cast to Group.
			result = (Recipient) getHibernateTemplate().get(GroupImpl.class, Long.valueOf(recipient.getId()));
		}
		
		return (Group) result;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.dao.RecipientDAO#castToDynamicTeam(com.mitebex.apex.model.Recipient)
	 */
	public DynamicTeam castToDynamicTeam(Recipient recipient) {
		Recipient result = recipient;
		
		if (result instanceof HibernateProxy) {
			// Same proxy handling, fetching through DynamicTeamImpl. Like the other casts, this
			// cast throws ClassCastException if the recipient is a different kind.
			result = (Recipient) getHibernateTemplate().get(DynamicTeamImpl.class, Long.valueOf(recipient.getId()));
		}
		
		return (DynamicTeam) result;
	}

}
