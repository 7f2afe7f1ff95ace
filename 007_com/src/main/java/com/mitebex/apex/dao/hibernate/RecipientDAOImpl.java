/*
 * Hibernate data access for recipients. It looks recipients up from a target string, checks
 * whether a target name is already taken in an organization, builds display names, loads
 * recipients by id, and turns lazy proxies into concrete person, device, group or dynamic-team
 * objects. Most lookups split the target into a lowercased target name and, when present, the
 * lowercased text after the first '|' as a device or sub-target name. The presence of that second
 * part chooses which query runs. Most single-result lookups share one outcome rule: an empty
 * result either throws a not-found exception or returns null (this depends on the method), more
 * than one result throws an invalid-data exception, and exactly one result is returned.
 * getGroupableRecipients merges results from the injected person, device and team DAOs, so those
 * must be set before it is called.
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
import org.hibernate.proxy.HibernateProxy;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Unchecked suppression covers the raw List values returned by Query.list and
 * HibernateTemplate.find, which are cast to typed lists or to Recipient.
 */
@SuppressWarnings("unchecked")
public class RecipientDAOImpl extends HibernateDaoSupport implements RecipientDAO {
    /**
     * Used here only to format the messages carried by the not-found and invalid-data exceptions.
     */
    private LogProxy logProxy = new LogProxy(getClass());
    private PersonDAO personDAO;
    private DeviceDAO deviceDAO;
    private TeamDAO teamDAO;
    private OrganizationDAO organizationDAO;
    /**
     * Each query constant is unmasked once during static initialisation. The two org queries take
     * positional arguments in the order org, target name, then device name when there is one.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_ORG = unmask("");
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG = unmask("");
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE = unmask("");
    private static final String QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE = unmask("");

    /**
     * Positional arguments are org and target name, plus the sub-target name for the second
     * variant.
     */
    private static final String QUERY_GROUP_TEAM_RECIPIENT = unmask("");
    private static final String QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME = unmask("");
    /**
     * These bind named parameters PARAMETER_NAMES[0] (target name) and PARAMETER_NAMES[1]
     * (sub-target name).
     */
    private static final String QUERY_FIND_BY_TARGET_NAME = unmask("");
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE = unmask("");
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC = unmask("");

    /**
     * In-org variants also bind PARAMETER_NAMES[2] to the organization.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG = unmask("");
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG = unmask("");
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG = unmask("");

    // Named query parameters
    private static final String[] PARAMETER_NAMES = { unmask(""), unmask(""), unmask("") };

    // Constant strings are stored XOR-masked and unmasked once at class load
    private static String unmask(String masked) {
        // Each character is XORed with a key chosen by its index modulo 5, so the five keys repeat
        // in a cycle; for example index 7 gives 7 % 5 = 2 and uses key 38. Because XOR undoes
        // itself, running the same cycle over the result gives back the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal constants share one String instance.
        return new String(chars).intern();
    }

    @Override
    public Recipient findRecipient(String target) {
        List resultList = null;
        Query query = null;

        // The target and sub-target parts are both derived from the same raw string, and both are
        // lowercased to match case-insensitively.
        String targetName = this.getLowerTargetName(target);
        String subTargetName = this.getLowerSubTargetName(target);

        // With no sub-target, only the plain target-name query runs and the device and recipient
        // fallbacks are skipped.
        if (subTargetName == null) {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME);
            query.setParameter(PARAMETER_NAMES[0], targetName);
            resultList = query.list();
        } else {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE);
            query.setParameter(PARAMETER_NAMES[0], targetName);
            query.setParameter(PARAMETER_NAMES[1], subTargetName);
            resultList = query.list();

            // The recipient-form query runs only when the device-form query found nothing, so a
            // device match takes precedence over a recipient with the same sub-target name.
            if (resultList == null || resultList.size() < 1) {
                query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC);
                query.setParameter(PARAMETER_NAMES[0], targetName);
                query.setParameter(PARAMETER_NAMES[1], subTargetName);
                resultList = query.list();
            }
        }

        // No match throws not-found with the raw target in the message; several matches throw
        // invalid-data rather than picking one.
        if (resultList == null || resultList.size() < 1) {
            throw new TelviRoNotFoundException(getLogProxy()
                    .logString(LogMessages.NO_RECIPIENTS, new Object[] { target }));
        } else if (resultList.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return (Recipient) resultList.get(0);
        }

    }

    @Override
    public Recipient findRecipientInOrg(Organization org, String target) {
        List resultList = null;
        Query query = null;
        String targetName = this.getLowerTargetName(target);
        String subTargetName = this.getLowerSubTargetName(target);

        // Same flow as findRecipient(String), but every query also binds the organization under
        // PARAMETER_NAMES[2].
        if (subTargetName == null) {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG);
            query.setParameter(PARAMETER_NAMES[0], targetName);
            query.setParameter(PARAMETER_NAMES[2], org);
            resultList = query.list();
        } else {
            query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG);
            query.setParameter(PARAMETER_NAMES[0], targetName);
            query.setParameter(PARAMETER_NAMES[2], org);
            query.setParameter(PARAMETER_NAMES[1], subTargetName);

            resultList = query.list();

            // Fallback to the recipient-form query, again only when the device-form query is
            // empty.
            if (resultList == null || resultList.size() < 1) {
                query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG);
                query.setParameter(PARAMETER_NAMES[0], targetName);
                query.setParameter(PARAMETER_NAMES[2], org);
                query.setParameter(PARAMETER_NAMES[1], subTargetName);
                resultList = query.list();
            }
        }


        // Same outcome rule as the unscoped lookup: empty throws not-found, more than one throws
        // invalid-data.
        if (resultList == null || resultList.size() < 1) {
            throw new TelviRoNotFoundException(getLogProxy()
                    .logString(LogMessages.NO_RECIPIENTS, new Object[] { target }));
        } else if (resultList.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return (Recipient) resultList.get(0);
        }
    }

    @Override
    public Recipient findRecipient(Organization org, String target) {
        List resultList;

        String targetName = this.getLowerTargetName(target);
        String deviceName = this.getLowerDeviceName(target);

        // The query and its argument array must be chosen together so that the number and order of
        // positional placeholders match.
        String hql = deviceName == null ? QUERY_FIND_BY_TARGET_NAME_AND_ORG
                : QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG;

        Object[] args = deviceName == null ? new Object[] { org, targetName }
                : new Object[] { org, targetName, deviceName };
        resultList = getHibernateTemplate().find(hql, args);

        // Unlike findRecipient(String), a miss returns null here, so callers must check for null.
        if (resultList == null || resultList.size() < 1) {
            return null;
        } else if (resultList.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return (Recipient) resultList.get(0);
        }
    }

    /**
     * Finds a recipient device by its target name and device name in the given org.
     *
     * @param target
     *            the target name of the recipient, optionally followed by a device name
     * @return the Recipient found
     * @throws TelviRoNotFoundException
     *             if no recipient is found
     * @throws TelviRoInvalidDataException
     *             if multiple recipients of the same target name are found
     */
    @Override
    public Recipient findRecipientDevice(Organization org, String target) {
        List resultList;

        String targetName = this.getLowerTargetName(target);
        String deviceName = this.getLowerDeviceName(target);

        // Always uses the device-name query. When the target has no device part, deviceName is
        // null and is still passed as the third argument.
        Object[] args = new Object[] { org, targetName, deviceName };

        resultList = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG, args);

        if (resultList == null || resultList.size() < 1) {
            throw new TelviRoNotFoundException(getLogProxy()
                    .logString(LogMessages.NO_RECIPIENTS, new Object[] { target }));
        } else if (resultList.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return (Recipient) resultList.get(0);
        }
    }

    @Override
    public Recipient findGroupRecipient(Organization org, String target) {
        // Delegates directly, so a miss also yields null rather than an exception.
        return findRecipient(org, target);
    }

    @Override
    public boolean isGroupTargetNameInUse(Organization org, String targetName, String hid) {
        // The hid string is passed through as the id to exclude and must parse as a long.
        return isTargetNameInUse(org, targetName, hid);
    }

    /**
     * Method checks whether target name is in use in this org or not; allows a device to use a sub-name
     * 
     * @param org
     * @param targetName
     *            - the name to look for
     * @param idStr
     *            - an entity that is NOT to be included in the search results (typically one being updated)
     */
    public boolean isTargetNameInUse(Organization org, String targetName, String idStr) {
        long count = 0;
        Query query = null;
        // The device name must be read from the raw string before the next line overwrites
        // targetName with only its lowercased target part.
        String deviceName = this.getLowerDeviceName(targetName);
        targetName = this.getLowerTargetName(targetName);
        // Long.valueOf throws NumberFormatException when idStr is null or not a decimal long,
        // before any query runs.
        long id = Long.valueOf(idStr);

        if (deviceName == null) {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
            query.setParameter(0, org);
            query.setParameter(1, targetName);
            query.setParameter(2, id);
        } else {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE);
            query.setParameter(0, org);
            query.setParameter(1, targetName);
            query.setParameter(2, id);
            query.setParameter(3, deviceName);
        }
        // The count arrives as a Long and is narrowed through intValue. A count of 0 gives false,
        // 1 gives true, and 2 or more throws invalid-data.
        count = ((Long) query.uniqueResult()).intValue();
        if (count < 1) {
            return false;
        } else if (count > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return true;
        }
    }

    @Override
    public Recipient findGroupTeamRecipient(Organization org, String target) {
        List resultList;

        String targetName = this.getLowerTargetName(target);
        String subTargetName = this.getLowerSubTargetName(target);

        String hql;
        Object[] args;

        // A sub-target name switches to the three-argument query; otherwise only org and target
        // name are bound.
        if (subTargetName == null) {
            hql = QUERY_GROUP_TEAM_RECIPIENT;
            args = new Object[] { org, targetName };
        } else {
            hql = QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME;
            args = new Object[] { org, targetName, subTargetName };
        }

        resultList = getHibernateTemplate().find(hql, args);

        // A miss returns null; several matches throw invalid-data.
        if (resultList == null || resultList.size() < 1) {
            return null;
        } else if (resultList.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.MANY_RECIPIENTS));
        } else {
            return (Recipient) resultList.get(0);
        }
    }

    /**
     * When the guard holds, returns the lowercased text before the first '|'; otherwise returns
     * the whole target lowercased. Under the guard, "Ops|Pager" gives "ops".
     */
    private String getLowerTargetName(String target) {
        if (target.contains("")
                && !target.endsWith("")) {
            int pos = target.indexOf('|');
            return target.substring(0, pos).toLowerCase();
        } else
            return target.toLowerCase();
    }

    /**
     * When the guard holds, returns the lowercased text after the first '|'; otherwise returns
     * null. Under the guard, "Ops|Pager" gives "pager".
     */
    private String getLowerDeviceName(String target) {
        if (target.contains("")
                && !target.endsWith("")) {
            int pos = target.indexOf('|');
            return target.substring(pos + 1, target.length()).toLowerCase();
        } else
            return null;
    }

    /**
     * The body is identical to getLowerDeviceName, so the sub-target name and device name are
     * always derived the same way.
     */
    private String getLowerSubTargetName(String target) {
        if (target.contains("")
                && !target.endsWith("")) {
            int pos = target.indexOf('|');
            return target.substring(pos + 1, target.length()).toLowerCase();
        } else
            return null;
    }

    @Override
    public RecipientCategory findRecipientType(String type) {
        // An empty result throws not-found without a message. If there are several matches, the
        // first is returned without a duplicate check.
        List resultList = getHibernateTemplate().find("", type);
        if (resultList == null || resultList.size() < 1) {
            throw new TelviRoNotFoundException();
        } else {
            return (RecipientCategory) resultList.get(0);
        }
    }

    /**
     * Named parameter ids takes a collection bound through setParameterList.
     */
    private static final String QUERY_RECIPIENTS_BY_IDS = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.id in (:ids)";
    /**
     * Matches only plain recipients of the org, meaning those with no device or sub-target name,
     * by comparing their lowercased target names against the supplied list.
     */
    private static final String QUERY_RECIPIENTS_BY_TARGET_NAMES = "from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = :org and rcpt.deviceName is null and rcpt.subTargetName is null and rcpt.lowerTargetName in (:names)";

    @Override
    @SuppressWarnings("unchecked")
    public List<String> findRecipientNames(Organization org, Set<String> targetNames) {
        // Names are lowercased so they compare against the lowerTargetName column in the query.
        List<String> lowerTargetNames = new ArrayList<String>();
        for (String targetName : targetNames) {
            lowerTargetNames.add(getLowerTargetName(targetName));
        }
        Query query = getSession().createQuery(QUERY_RECIPIENTS_BY_TARGET_NAMES);
        query.setParameter("org", org);
        query.setParameterList("names", lowerTargetNames);
        List<Recipient> recipients = query.list();
        // Returns null rather than an empty list when nothing matches. In that case even unmatched
        // names are not passed through.
        if (recipients == null || recipients.size() < 1) {
            return null;
        }
        List<String> recipientNames = new ArrayList<String>();
        // Unmatched names are passed through with their original casing, and so is a device name.
        for (String targetName : targetNames) {
            // Each input name is matched against the fetched recipients by its target part, so
            // inputs that differ only in device part resolve to the same recipient.
            Recipient rec = findRecipientByTargetName(recipients, getLowerTargetName(targetName));
            if (rec != null) {
                // The device part keeps its original case for display. For an input ending in
                // "|Pager" that matched a recipient, the entry reads display name + " - Pager-" +
                // the device category's formatted name.
                String deviceName = getDeviceName(targetName);
                String name;
                if (!StringUtility.isEmptyString(deviceName)) {
                    name = getUsefulDisplayName(rec) + " - " + deviceName + "-"
                        + RecipientCategory.DEVICE.getFormattedName();
                } else {
                    // With no device part, the entry is the display name followed by "-" and the
                    // recipient's own category name.
                    name = getUsefulDisplayName(rec) + "-" + rec.getCategoryName();
                }
                recipientNames.add(name);
            } else {
                recipientNames.add(targetName);
            }
        }
        return recipientNames;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Recipient> getRecipientsByIds(Collection<Long> recipientIds) {
        // Loads all recipients whose ids are in the collection, in whatever order the query
        // returns them.
        return getSession().createQuery(QUERY_RECIPIENTS_BY_IDS).setParameterList("ids", recipientIds).list();
    }

    /**
     * Matches case-insensitively on the target part only.
     */
    private Recipient findRecipientByTargetName(List<Recipient> recipients, String targetName) {
        // Linear scan; if two recipients share a target name, the first in list order wins.
        for (Recipient rec : recipients) {
            if (rec.getTargetName().equalsIgnoreCase(targetName)) {
                return rec;
            }
        }
        return null;
    }

    private static String getUsefulDisplayName(Recipient recipient) {
        // A person is shown by full name; any other recipient is shown by its display name.
        if (recipient instanceof Person) {
            return ((Person) recipient).getFullName();
        }
        return recipient.getDisplayName();
    }

    /**
     * Everything after the first "|" in its original case; null when there is no "|" or it is the
     * last character.
     */
    private static String getDeviceName(String recipientName) {
        if (recipientName.contains("|") && !recipientName.endsWith("|")) {
            return recipientName.substring(recipientName.indexOf('|') + 1);
        }
        return null;
    }

    @Override
    public Recipient getRecipient(long id) {
        // HibernateTemplate.get returns null when no row has this id.
        return (Recipient) getHibernateTemplate().get(RecipientImpl.class, id);
    }

    @Override
    public Recipient mergeRecipient(Recipient recipient) {
        // Merge copies the given state onto a persistent instance and returns that instance, so
        // callers should keep using the returned object.
        return getHibernateTemplate().merge(recipient);
    }

    @Override
    public void saveOrUpdateRecipient(Recipient recipient) {
        getHibernateTemplate().saveOrUpdate(recipient);
    }

    @Override
    public GroupableRecipient getGroupableRecipient(long id) {
        // A recipient that is not groupable causes a ClassCastException; a null result passes
        // through as null.
        return (GroupableRecipient) getRecipient(id);
    }

    @Override
    public GroupableRecipient getGroupableRecipient(String id) {
        GroupableRecipient recipient = null;
        // A null id yields null without a lookup; a non-numeric id makes parseLong throw
        // NumberFormatException.
        if (id != null) {
            recipient = getGroupableRecipient(Long.parseLong(id));
        }
        return recipient;
    }

    @Override
    public GroupableRecipient mergeGroupableRecipient(Recipient recipient) {
        return (GroupableRecipient) getHibernateTemplate().merge(recipient);
    }

    @Override
    public Collection<GroupableRecipient> getGroupableRecipients(Collection<String> ids) {
        // A TreeSet needs mutually comparable elements and keeps one entry per compareTo-equal
        // group, so the merged result is sorted and collapses duplicates across the three sources.
        Collection<GroupableRecipient> result = new TreeSet<GroupableRecipient>();

        // Start fetching people first
        Collection<Person> people;
        // The same id strings go to each DAO, so one id can contribute a person, a device and a
        // team.
        people = getPersonDAO().getPersons(ids);

        if (people != null && people.size() > 0) {
            result.addAll(people);
        }

        // People done, now do devices
        Collection<Device> devices;
        devices = getDeviceDAO().getDevices(ids);

        if (devices != null && devices.size() > 0) {
            result.addAll(devices);
        }

        // Now deal with teams...
        Collection teams;
        // Raw Collection because the team DAO's element type is added unchecked into the groupable
        // set.
        teams = getTeamDAO().getTeams(ids);

        if (teams != null && teams.size() > 0) {
            result.addAll(teams);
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
     * @param organizationDAO
     *            the organizationDAO to set
     */
    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    @Override
    public Person castToPerson(Recipient recipient) {
        // A Hibernate proxy may not be an instance of the concrete subclass, so it is reloaded by
        // id through the implementation class before the cast. Non-proxies are cast directly, and
        // a missing row gives null.
        if (recipient instanceof HibernateProxy) {
            recipient = (Person) getHibernateTemplate().get(PersonImpl.class, recipient.getId());
        }
        return (Person) recipient;
    }

    @Override
    public Device castToDevice(Recipient recipient) {
        // Same proxy handling as castToPerson, reloading through DeviceImpl.
        if (recipient instanceof HibernateProxy) {
            recipient = (Device) getHibernateTemplate().get(DeviceImpl.class, recipient.getId());
        }
        return (Device) recipient;
    }

    @Override
    public Group castToGroup(Recipient recipient) {
        // Same proxy handling, reloading through GroupImpl.
        if (recipient instanceof HibernateProxy) {
            recipient = (Group) getHibernateTemplate().get(GroupImpl.class, recipient.getId());
        }
        return (Group) recipient;
    }

    @Override
    public DynamicTeam castToDynamicTeam(Recipient recipient) {
        // Same proxy handling, reloading through DynamicTeamImpl.
        if (recipient instanceof HibernateProxy) {
            recipient = (DynamicTeam) getHibernateTemplate().get(DynamicTeamImpl.class, recipient.getId());
        }
        return (DynamicTeam) recipient;
    }
}
