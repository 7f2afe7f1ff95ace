/*
 * Looks up, counts, loads and saves recipient rows through Hibernate as a Spring-wired DAO.
 * Recipient names arrive as "target" or "target|sub"; the private parsers split them at the first
 * bar and lowercase them so they can be compared with the stored lowerTargetName column, and the
 * sub part is then matched as a device name or, in some lookups, as a sub-target name. Queries run
 * either on the current session with named or indexed parameters or through HibernateTemplate with
 * positional arrays. Each recipient lookup by a single name raises TelviRoInvalidDataException
 * when more than one row matches. The Person, Device and Team DAOs must be injected before
 * getGroupableRecipients runs, and the castTo methods replace Hibernate proxies by loading the
 * concrete class before casting.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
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
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Place for data access queries for Recipients
 */
public class RecipientDAOImpl extends HibernateDaoSupport implements RecipientDAO {

    /**
     * Used only to format the messages passed into the thrown exceptions, through getLogProxy.
     */
    private final LogProxy logProxy = new LogProxy(getClass());
    /**
     * Collaborating DAOs set by the setters below; the person, device and team DAOs are read by
     * getGroupableRecipients.
     */
    private PersonDAO personDAO;
    private DeviceDAO deviceDAO;
    private TeamDAO teamDAO;
    private OrganizationDAO organizationDAO;

    private static final String QUERY_RECIPIENTS = "from com.mitebex.apex.model.RecipientImpl rcpt ";
    /**
     * Plain-name queries require deviceName and subTargetName to be null, so a bare name never
     * matches a device or sub-target row that shares its target name.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.deviceName is null and rcpt.subTargetName is null";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ?and rcpt.deviceName is null and rcpt.subTargetName is null";
    /**
     * The id != ? term leaves out the recipient being edited, so keeping its own current name does
     * not count as a clash.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE = "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ? and rcpt.id != ? and rcpt.deviceName is null and rcpt.subTargetName is null";
    private static final String QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE = "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ? and rcpt.id != ? and rcpt.deviceName.lowerName = ? and rcpt.subTargetName is null";
    private static final String QUERY_GROUP_TEAM_RECIPIENT = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and lower(rcpt.subTargetName) is ? and rcpt.deviceName is null ";
    private static final String QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ? and lower(rcpt.subTargetName) is ? and rcpt.deviceName is null ";
    /**
     * The device variant compares against the lowerName of the deviceName association; the
     * sub-target variant lowercases both sides in HQL even though callers pass an already
     * lowercased value.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.deviceName.lowerName = lower(:subTargetName)";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and lower(rcpt.subTargetName) = lower(:subTargetName) ";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = ? and rcpt.lowerTargetName = ? and rcpt.deviceName.lowerName = ? and rcpt.subTargetName is null";
    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization and rcpt.deviceName is null and rcpt.subTargetName is null";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization and rcpt.deviceName.lowerName = lower(:subTargetName)";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization and lower(rcpt.subTargetName) = lower(:subTargetName) ";
    /**
     * Bound with setParameterList, so the whole id collection expands into the IN list.
     */
    private static final String QUERY_RECIPIENTS_BY_IDS = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.id in (:ids)";

    /**
     * Resolves a name of the form "target" or "target|sub" outside any organization. Throws
     * TelviRoNotFoundException when nothing matches and TelviRoInvalidDataException when
     * more than one row matches.
     */
    public Recipient findRecipient(String recipientName) {
        Query query = null;
        // Example: "Ops|Pager" gives targetName "ops" and subTargetName "pager"; "Ops" gives "ops"
        // and null; "Ops|" has a trailing bar, so targetName is "ops|" and subTargetName is null.
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerDeviceName(recipientName);
        List<Recipient> recipients = null;
        if (subTargetName == null) {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME);
            query.setParameter("targetName", targetName);
            recipients = (List<Recipient>) query.list();
        } else {
            // The sub part is tried first as a device name; only if that finds no row is it tried
            // as a sub-target name, so a device match hides a sub-target of the same name.
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE);
            query.setParameter("targetName", targetName);
            query.setParameter("subTargetName", subTargetName);
            recipients = (List<Recipient>) query.list();
            if (recipients == null || recipients.size() < 1) {
                query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC);
                query.setParameter("targetName", targetName);
                query.setParameter("subTargetName", subTargetName);
                recipients = (List<Recipient>) query.list();
            }
        }
        // Zero rows becomes TelviRoNotFoundException with the name as given, more than one becomes
        // TelviRoInvalidDataException.
        if (recipients != null && recipients.size() >= 1) {
            if (recipients.size() > 1) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
            }
        } else {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.NO_RECIPIENTS, recipientName));
        }
        // Reached only when exactly one row matched.
        return (Recipient) recipients.get(0);
    }

    /**
     * Same device-then-sub-target resolution and the same exceptions as findRecipient(String), but
     * every query is also filtered by the given organization through the named organization
     * parameter.
     */
    public Recipient findRecipientInOrg(Organization org, String recipientName) {
        Query query = null;
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerDeviceName(recipientName);
        List<Recipient> recipients = null;
        if (subTargetName == null) {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG);
            query.setParameter("targetName", targetName);
            query.setParameter("organization", org);
            recipients = (List<Recipient>) query.list();
        } else {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG);
            query.setParameter("targetName", targetName);
            query.setParameter("organization", org);
            query.setParameter("subTargetName", subTargetName);
            recipients = (List<Recipient>) query.list();
            if (recipients == null || recipients.size() < 1) {
                query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG);
                query.setParameter("targetName", targetName);
                query.setParameter("organization", org);
                query.setParameter("subTargetName", subTargetName);
                recipients = (List<Recipient>) query.list();
            }
        }
        if (recipients != null && recipients.size() >= 1) {
            if (recipients.size() > 1) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
            }
        } else {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.NO_RECIPIENTS, recipientName));
        }
        return (Recipient) recipients.get(0);
    }

    /**
     * Within one organization, treats the sub part only as a device name, never as a sub-target
     * name, and returns null rather than throwing when nothing matches; several matches still
     * throw.
     */
    public Recipient findRecipient(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        String query;
        Object[] params;
        if (orgDeviceName == null) {
            query = QUERY_FIND_BY_TARGET_NAME_AND_ORG;
            params = new Object[]{org, targetName};
        } else {
            query = QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG;
            params = new Object[]{org, targetName, orgDeviceName};
        }
        // Positional parameters are bound in array order: organization, lowercased target name,
        // then the lowercased device name when present.
        List<Recipient> recipients = (List<Recipient>) getHibernateTemplate().find(
            query, params);
        if (recipients != null && recipients.size() >= 1) {
            if (recipients.size() > 1) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
            }
        } else {
            return null;
        }
        return (Recipient) recipients.get(0);
    }

    /**
     * Always uses the target-plus-device query, so recipientName is expected as "target|device";
     * without a usable bar the device parameter is bound as null. Zero rows throws
     * TelviRoNotFoundException here instead of returning null.
     */
    public Recipient findRecipientDevice(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        String query = QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG;
        Object[] params = new Object[]{org, targetName, orgDeviceName};
        List<Recipient> recipients = (List<Recipient>) getHibernateTemplate().find(
            query, params);
        if (recipients != null && recipients.size() >= 1) {
            if (recipients.size() > 1) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
            }
        } else {
            throw new TelviRoNotFoundException(getLogProxy().logString(LogMessages.NO_RECIPIENTS, recipientName));
        }
        return (Recipient) recipients.get(0);
    }

    /**
     * Turns a set of names into display labels using one query for all of them and then matching
     * in memory. Returns null, not an empty list, when the query finds no row at all; otherwise
     * returns one label per input name, in the set's iteration order.
     */
    @SuppressWarnings("unchecked")
	public List<String> findRecipientNames(Organization org, Set<String> targetNames) {
        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(currentSession);
        List<String> lowerTargetNames = new ArrayList<String>();
        // Only the target part of each name goes into the IN clause, lowercased to match
        // lowerTargetName.
        for (String targetName : targetNames) {
            lowerTargetNames.add(getLowerTargetName(targetName));
        }
        // The filter keeps only base rows, so "Ops|Pager" is resolved to the base recipient "ops";
        // the device part is added to the label afterwards, not looked up.
        String queryStr = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = :org and rcpt.deviceName is null and rcpt.subTargetName is null"
            + queryUtil.buildInClause("and", "rcpt.lowerTargetName", "names", lowerTargetNames);
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("org", org);
        queryUtil.setInClauseParameters(query, "names", lowerTargetNames);
        List<Recipient> recipients = query.list();
        // Returning here skips building labels, so callers see null even for names that would have
        // fallen back to their raw text below.
        if (recipients == null || recipients.size() < 1) {
            return null;
        }
        List<String> recipientNames = new ArrayList<String>();
        for (String targetName : targetNames) {
            Recipient rec = findRecipientByTargetName(recipients, getLowerTargetName(targetName));
            if (rec != null) {
                // Called with toLower false so the device name keeps the case it was given in.
                String deviceName = getDeviceName(targetName, false);
                String name;
                // Example: "Ops|Pager" matched to a recipient displayed as "Operations" gives
                // "Operations - Pager-" plus the device category's formatted name; plain "Ops"
                // gives "Operations-" plus the recipient's own category name.
                if (!StringUtility.isEmptyString(deviceName)) {
                    name = getUsefulDisplayName(rec) + " - " + deviceName + "-"
                        + RecipientCategory.DEVICE.getFormattedName();
                } else {
                    name = getUsefulDisplayName(rec) + "-" + rec.getCategoryName();
                }
                recipientNames.add(name);
            } else {
                // An input name with no matching row is kept exactly as given, including any "|"
                // suffix.
                recipientNames.add(targetName);
            }
        }
        return recipientNames;
    }

    @SuppressWarnings("unchecked")
	public List<Recipient> getRecipientsByIds(Collection<Long> recipientIds) {
        return getSession().createQuery(QUERY_RECIPIENTS_BY_IDS).setParameterList("ids", recipientIds).list();
    }

    /**
     * Linear, case-insensitive scan over the query results; the first recipient whose target name
     * matches is returned, null if none.
     */
    private Recipient findRecipientByTargetName(List<Recipient> recipients, String targetName) {
        for (Recipient rec : recipients) {
            if (rec.getTargetName().equalsIgnoreCase(targetName)) {
                return rec;
            }
        }
        return null;
    }

    /**
     * Persons are labelled by full name, every other recipient by its display name.
     */
    private static String getUsefulDisplayName(Recipient recipient) {
        if (recipient instanceof Person) {
            return ((Person) recipient).getFullName();
        }
        return recipient.getDisplayName();
    }

    /**
     * Delegates unchanged to findRecipient(Organization, String): null on no match, exception on
     * several.
     */
    public Recipient findGroupRecipient(Organization org, String recipientName) {
        return findRecipient(org, recipientName);
    }

    /**
     * Delegates unchanged to isTargetNameInUse.
     */
    public boolean isGroupTargetNameInUse(Organization org, String recipientName, String currentRecipientId) {
        return isTargetNameInUse(org, recipientName, currentRecipientId);
    }

    /**
     * Checks whether another recipient in the organization already uses the name, or the name plus
     * device when a "|device" part is given.
     */
    public boolean isTargetNameInUse(Organization org, String recipientName, String currentRecipientId) {
        Query query;
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        if (orgDeviceName == null) {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
            query.setParameter(0, org);
            query.setParameter(1, targetName);
            // currentRecipientId is parsed with Long.valueOf, so a non-numeric or null id raises
            // NumberFormatException before the query runs.
            query.setParameter(2, Long.valueOf(currentRecipientId));
        } else {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE);
            query.setParameter(0, org);
            query.setParameter(1, targetName);
            query.setParameter(2, Long.valueOf(currentRecipientId));
            query.setParameter(3, orgDeviceName);
        }
        // The count query returns one Long row, narrowed through intValue.
        long count = ((Long) query.uniqueResult()).intValue();
        // Count 0 returns false, count 1 returns true, and count 2 or more throws
        // TelviRoInvalidDataException.
        if (count < 1) {
            return false;
        } else if (count > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return true;
        }
    }

    /**
     * Returns null when nothing matches and throws on several matches; a "|sub" part switches to
     * the query that also binds the lowercased sub part as a third parameter.
     */
    public Recipient findGroupTeamRecipient(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String teamName = getLowerDeviceName(recipientName);
        String query;
        Object[] params;
        if (teamName == null) {
            query = QUERY_GROUP_TEAM_RECIPIENT;
            params = new Object[]{org, targetName};
        } else {
            query = QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME;
            params = new Object[]{org, targetName, teamName};
        }
        List<Recipient> recipients = (List<Recipient>) getHibernateTemplate().find(
            query, params);
        if (recipients != null && recipients.size() >= 1) {
            if (recipients.size() > 1) {
                throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
            }
        } else {
            return null;
        }
        return (Recipient) recipients.get(0);
    }

    /**
     * Splits at the first bar only when the bar is not the last character. Example: "A|b|c" gives
     * "a"; "A|" gives "a|"; "|x" gives an empty target name.
     */
    private String getLowerTargetName(String recipientName) {
        if (recipientName.contains("|") && !recipientName.endsWith("|")) {
            int pos = recipientName.indexOf('|');
            return (recipientName.substring(0, pos)).toLowerCase();
        } else {
            return recipientName.toLowerCase();
        }
    }

    private String getLowerDeviceName(String recipientName) {
        return getDeviceName(recipientName, true);
    }
    
    /**
     * Returns the text after the first bar, or null when there is no bar or it ends the string.
     * Example: "A|B|C" gives "B|C", or "b|c" with toLower true.
     */
    private String getDeviceName(String recipientName, boolean toLower) {
        if (recipientName.contains("|") && !recipientName.endsWith("|")) {
            int pos = recipientName.indexOf('|');
            if (toLower) {
                return (recipientName.substring(pos + 1, recipientName.length())).toLowerCase();
            } else {
                return (recipientName.substring(pos + 1, recipientName.length()));
            }
        } else {
            return null;
        }
    }

    public RecipientCategory findRecipientType(String typeName) {
        @SuppressWarnings("unchecked")
		List types = getHibernateTemplate().find(
                        "",
                        typeName);
        if (types == null || types.size() < 1) {
            throw new TelviRoNotFoundException();
        }
        return (RecipientCategory) types.get(0);
    }

    /**
     * HibernateTemplate.get returns null when no row has this id.
     */
    public Recipient getRecipient(long id) {
        return (Recipient) getHibernateTemplate().get(RecipientImpl.class, new Long(id));
    }

    /**
     * Copies the given state onto the persistent instance and returns that instance; the argument
     * itself is not attached to the session.
     */
    public Recipient mergeRecipient(Recipient unmergedRecipient) {
        return (Recipient) getHibernateTemplate().merge(unmergedRecipient);
    }

    /**
     * Saves a new instance or updates an existing one, as Hibernate decides from its identifier.
     */
    public void saveOrUpdateRecipient(Recipient r) {
        getHibernateTemplate().saveOrUpdate(r);
    }

    public GroupableRecipient getGroupableRecipient(long recipientId) {
        Recipient recipient = getRecipient(recipientId);

        // Unwraps a lazy proxy to the real entity, initializing it if needed, so the cast below is
        // checked against the entity's actual class rather than the proxy's.
        if (recipient instanceof HibernateProxy) {
            recipient = (Recipient) ((HibernateProxy) recipient).getHibernateLazyInitializer().getImplementation();
        }

        return (GroupableRecipient) recipient;
    }

    /**
     * A null id gives null; a non-numeric id throws NumberFormatException from Long.parseLong.
     */
    public GroupableRecipient getGroupableRecipient(String recipientId) {
        GroupableRecipient result = null;
        if (recipientId != null) {
            long id = Long.parseLong(recipientId);
            result = getGroupableRecipient(id);
        }
        return result;
    }

    /**
     * Same merge as mergeRecipient, with the persistent instance cast to GroupableRecipient.
     */
    public GroupableRecipient mergeGroupableRecipient(Recipient unmergedRecipient) {
        return  (GroupableRecipient) getHibernateTemplate().merge(unmergedRecipient);
    }

    public Collection<GroupableRecipient> getGroupableRecipients(Collection<String> recipientIds) {
        // A TreeSet with no comparator sorts by natural ordering, so every person, device and team
        // added must be mutually comparable, and entries that compare as equal are kept once.
        Collection<GroupableRecipient> result = new TreeSet();

        // The same string ids are passed to all three DAOs, and each empty or null result is
        // skipped.
        Collection<Person> people = getPersonDAO().getPersons(recipientIds);
        if (people != null && people.size() > 0) {
            result.addAll(people);
        }

        Collection<Device> devices = getDeviceDAO().getDevices(recipientIds);
        if (devices != null && devices.size() > 0) {
            result.addAll(devices);
        }

        Collection<Team> groups = getTeamDAO().getTeams(recipientIds);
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

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    private LogProxy getLogProxy() {
        return this.logProxy;
    }

    /**
     * Casts a Recipient to a Person *without considering the validity of the cast*
     * 
     * @param recipient The recipient which could be a Person
     * @return The Person object - *PROBABLY A CLASS CAST EXCEPTION*
     */
    public Person castToPerson(Recipient recipient) {
        // A proxy is replaced by loading the same id as PersonImpl, and that loaded object is cast
        // instead; HibernateTemplate.get returns null when no such row exists, so the method then
        // returns null.
        if (recipient instanceof HibernateProxy) {
            recipient = (Recipient) getHibernateTemplate().get(PersonImpl.class, Long.valueOf(recipient.getId()));
        }
        return (Person) recipient;
    }

    /**
     * Casts a Recipient to a Device *without considering the validity of the cast*
     *
     * @param recipient The Recipient which could be a Device
     * @return The Device object - *PROBABLY A CLASS CAST EXCEPTION*
     */
    public Device castToDevice(Recipient recipient) {
        // Same proxy handling as castToPerson, loading the id as DeviceImpl.
        if (recipient instanceof HibernateProxy) {
            recipient = (Recipient) getHibernateTemplate().get(DeviceImpl.class, Long.valueOf(recipient.getId()));
        }
        return (Device) recipient;
    }

    public Group castToGroup(Recipient recipient) {
        if (recipient instanceof HibernateProxy) {
            // Same proxy handling, loading the id as GroupImpl before casting to Group.
            recipient = (Recipient) getHibernateTemplate().get(GroupImpl.class, Long.valueOf(recipient.getId()));
        }
        return (Group) recipient;
    }

    public DynamicTeam castToDynamicTeam(Recipient recipient) {
        if (recipient instanceof HibernateProxy) {
            // Same proxy handling, loading the id as DynamicTeamImpl before casting to
            // DynamicTeam.
            recipient = (Recipient) getHibernateTemplate().get(DynamicTeamImpl.class, Long.valueOf(recipient.getId()));
        }
        return (DynamicTeam) recipient;
    }
}
