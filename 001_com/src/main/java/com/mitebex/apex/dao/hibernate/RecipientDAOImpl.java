/*
 * Looks up, checks and maintains recipient rows through Hibernate HQL, plus one native PostgreSQL
 * statement that links notification targets to recipients in bulk. Callers pass names as "target"
 * or "target|sub". The private split helpers lowercase both parts. A plain name matches rows with
 * no device name and no sub-target name, and the part after the pipe selects either a device (by
 * device name) or a sub-target. Single-row lookups fetch at most two rows, which is enough to tell
 * a unique match from a missing or ambiguous one. Other methods unwrap Hibernate proxies into
 * concrete types, gather groupable recipients from the person, device and team DAOs, and backfill
 * UUIDs in batches.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DeviceDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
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
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

/**
 * The suppression covers the raw Query and list results, which HibernateCastUtil and the casts
 * turn into typed lists. Session access and the get, merge, saveOrUpdate, saveOrUpdateAll,
 * findFirstBy and delete helpers come from GenericDAOImpl.
 */
@SuppressWarnings({"unchecked"})
public class RecipientDAOImpl extends GenericDAOImpl implements RecipientDAO {
    // Formats the messages for the not-found and ambiguous-match exceptions from LogMessages
    // templates.
    private final LogProxy logProxy = new LogProxy(this.getClass());
    // Set through its setter. It is used together with deviceDAO and teamDAO only in
    // getGroupableRecipients.
    private PersonDAO personDAO;
    private DeviceDAO deviceDAO;
    private TeamDAO teamDAO;
    // Only read and written through its getter and setter. No query in this class uses it.
    private OrganizationDAO organizationDAO;

    // Shared HQL prefix for the entity queries. The trailing space matters because each "where"
    // clause is appended straight after it.
    private static final String QUERY_RECIPIENTS = "from com.mitebex.apex.model.RecipientImpl rcpt ";
    // Compares the stored lowercase name with lower(:targetName), so the caller's casing does not
    // matter. It is also fixed to one organization id instead of taking an organization parameter.
    private static final String QUERY_RECIPIENTS_DEFAULT_COMP_WS = "from com.mitebex.apex.model.RecipientImpl rcpt " +
            "where rcpt.lowerTargetName = lower(:targetName) and rcpt.organization.id = 1";

    // Matches only plain recipients, meaning rows with no device name and no sub-target name. The
    // parameter must already be lowercase, because it is compared with lowerTargetName as given.
    private static final String QUERY_FIND_BY_TARGET_NAME =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName " +
            "and rcpt.deviceName is null " +
            "and rcpt.subTargetName is null";
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_ORG =
            QUERY_RECIPIENTS + "where rcpt.organization = :org and rcpt.lowerTargetName = :name " +
            "and rcpt.deviceName is null " +
            "and rcpt.subTargetName is null";

    // Counts other rows that hold the same plain name in the organization. Excluding :id lets a
    // recipient keep its own name when it is re-saved.
    private static final String QUERY_CHECK_IF_TARGET_NAME_IN_USE =
            "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt " +
            "where rcpt.organization = :org and rcpt.lowerTargetName = :name and rcpt.id != :id " +
            "and rcpt.deviceName is null " +
            "and rcpt.subTargetName is null";

    // Device variant of the in-use check: the same target name paired with the same lowercase
    // device name, again leaving out the recipient being edited.
    private static final String QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE =
            "select count(*) from com.mitebex.apex.model.RecipientImpl rcpt " +
            "where rcpt.organization = :org and rcpt.lowerTargetName = :targetName and rcpt.id != :id " +
            "and rcpt.deviceName.lowerName = :deviceName " +
            "and rcpt.subTargetName is null";

    // Matches on the sub-target name alone. The target-name part is bound to :name, and device
    // rows are excluded.
    private static final String QUERY_GROUP_TEAM_RECIPIENT =
            QUERY_RECIPIENTS + "where rcpt.organization = :org  and lower(rcpt.subTargetName) is :name  "+
                    "and rcpt.deviceName is null ";

    // Used when the name carries a pipe: the part before the pipe must match the target name, and
    // the part after it must match the sub-target name.
    private static final String QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME =
            QUERY_RECIPIENTS + "where rcpt.organization = :org and rcpt.lowerTargetName = :targetName " +
                    "and lower(rcpt.subTargetName) = :teamName and rcpt.deviceName is null ";

    // First of two lookups for "target|sub": it treats the part after the pipe as a device name.
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName " +
                    "and rcpt.deviceName.lowerName = lower(:subTargetName)";

    // Fallback for "target|sub" when no device matches: it treats the part after the pipe as the
    // recipient's sub-target name, compared without regard to case.
    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName " +
                    "and lower(rcpt.subTargetName) = lower(:subTargetName) ";

    private static final String QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG =
            QUERY_RECIPIENTS + "where rcpt.organization = :org and rcpt.lowerTargetName = :targetName " +
                    "and rcpt.deviceName.lowerName = :deviceName and rcpt.subTargetName is null";

    private static final String QUERY_FIND_BY_TARGET_NAME_IN_ORG =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization " +
                    "and rcpt.deviceName is null and rcpt.subTargetName is null";

    // The COUNT_ queries compare organization.id with a numeric id, while the QUERY_ ones bind the
    // Organization entity itself.
    private static final String COUNT_BY_TARGET_NAME_IN_ORG =
            "select count(rcpt) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization.id = :organization " +
                    "and rcpt.deviceName is null and rcpt.subTargetName is null";

    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization " +
                    "and rcpt.deviceName.lowerName = lower(:subTargetName)";

    private static final String COUNT_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG =
            "select count(rcpt) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization.id = :organization " +
                    "and rcpt.deviceName.lowerName = lower(:subTargetName)";

    private static final String QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG =
            QUERY_RECIPIENTS + "where rcpt.lowerTargetName = :targetName and rcpt.organization = :organization " +
                    "and lower(rcpt.subTargetName) = lower(:subTargetName) ";

    private static final String COUNT_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG =
            "select count(rcpt) from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.lowerTargetName = :targetName and rcpt.organization.id = :organization " +
                    "and lower(rcpt.subTargetName) = lower(:subTargetName) ";
    private static final String QUERY_RECIPIENTS_BY_IDS =
            QUERY_RECIPIENTS + "where rcpt.id in (:ids)";

    // Selects rows that have no UUID and whose deletedId is -1. addUuidInBatch pages through this
    // set.
    private static final String QUERY_RECIPIENTS_WITHOUT_UIDS =
            QUERY_RECIPIENTS + "where rcpt.uuid is null and rcpt.deletedId = -1";

    // Turns the UUID-backfill selection into a count by putting a select clause in front of the
    // same from/where text.
    private static final String QUERY_COUNT_RECIPIENTS_WITHOUT_UIDS =
            "select count(*) " + QUERY_RECIPIENTS_WITHOUT_UIDS;

    // Despite the in-list, findFirstBy binds a single uuid value here.
    private static final String QUERY_RECIPIENT_BY_UUID =
            QUERY_RECIPIENTS + "where rcpt.uuid in (:uuid)";

    // For each target row of one notification, splits the lowercased name at '|' into target and
    // sub-target; split_part returns '' when there is no pipe. Plain names join non-device
    // recipients with no sub-target. Piped names join device recipients whose device name equals
    // the sub-target. The final WHERE keeps rows with no device join or a matching device name.
    // Both joins require the same organization and a deleted_id of -1. The inserted CTE writes one
    // sns_recipients row per match; PostgreSQL runs data-modifying CTEs even though the outer
    // SELECT never reads them. The statement returns the original target names that matched
    // nothing.
    private static final String FIND_AND_INSERT_RECIPIENTS = "WITH targets AS (\n" +
            " SELECT\n" +
            "    split_part(lower(target_name), '|', 1) AS target,\n" +
            "    split_part(lower(target_name), '|', 2) AS subtarget,\n" +
            "    target_name\n" +
            " FROM src_not_targets\n" +
            " WHERE ntfn_id=:ntfn_id\n" +
            "),\n" +

           "found AS (\n" +
           " SELECT\n" +
           "   targets.target_name,\n" +
           "   COALESCE(dvc_recip.recipient_id, recip.recipient_id) AS recipient_id\n" +
           " FROM targets\n" +
           " LEFT JOIN recipients recip\n" +
           "    ON targets.target = recip.target_name_lower\n" +
           "    AND recip.org_id = :org_id\n" +
           "    AND recip.deleted_id = -1\n" +
           "    AND recip.lower_sub_target_name IS NULL\n" +
           "    AND recip.recipient_cat != 'DEVICE'\n" +
           "    AND targets.subtarget = ''\n" +
           " LEFT JOIN recipients dvc_recip\n" +
           "    ON targets.target = dvc_recip.target_name_lower\n" +
           "    AND dvc_recip.org_id = :org_id\n" +
           "    AND dvc_recip.deleted_id = -1\n" +
           "    AND dvc_recip.recipient_cat = 'DEVICE'\n" +
           "    AND targets.subtarget != ''\n" +
           "    AND dvc_recip.org_dvc_name_id IN (SELECT org_dvc_name_id FROM org_dvc_names WHERE name_lower = targets.subtarget)\n" +
           " LEFT JOIN org_dvc_names odc\n" +
           "    ON dvc_recip.org_dvc_name_id = odc.org_dvc_name_id\n" +
           "  WHERE odc.name_lower = targets.subtarget\n" +
           "    OR odc.name_lower IS NULL\n" +
           "),\n" +

           "inserted AS (\n" +
           "  INSERT INTO sns_recipients (ntfn_id, recipient_id) SELECT :ntfn_id, recipient_id\n" +
           "    FROM found WHERE recipient_id IS NOT NULL RETURNING recipient_id)\n\n" +
           "SELECT target_name AS target_name FROM found WHERE recipient_id IS NULL";

    // Resolves "target" or "target|device" across all organizations. With a device part, it first
    // looks for a device recipient with that device name and falls back to a recipient whose
    // sub-target name matches. No match throws TelviRoNotFoundException, and more than one
    // throws TelviRoInvalidDataException.
    public Recipient findRecipient(String recipientName) {
        // Example: "Ops|Pager" gives targetName "ops" and subTargetName "pager". "Ops" alone gives
        // "ops" and null.
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerDeviceName(recipientName);
        List<Recipient> recipients;
        if (subTargetName == null) {
            // A limit of two rows is enough to prove the match is ambiguous without loading every
            // duplicate.
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME)
                .setParameter("targetName", targetName)
                .setFetchSize(2).setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
        } else {
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE)
                .setParameter("targetName", targetName)
                .setParameter("subTargetName", subTargetName)
                .setFetchSize(2).setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
            // Only when no device named after the sub part exists does the lookup fall back to a
            // sub-target match.
            if (recipients.isEmpty()) {
                Query query1 = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC)
                    .setParameter("targetName", targetName)
                    .setParameter("subTargetName", subTargetName)
                    .setFetchSize(2).setMaxResults(2);
                recipients = HibernateCastUtil.list(query1);
            }
        }
        if (recipients.isEmpty()) {
            throw new TelviRoNotFoundException(getLogProxy().format(LogMessages.NO_RECIPIENTS, recipientName));
        }
        if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        }
        return recipients.get(0);
    }

    // Returns only plain target names, keeping their stored casing. A null or empty prefix returns
    // every plain name in the organization.
    public List<String> findTargetNamesInOrg(Organization org, String targetName) {
        String hqlQuery = "select rcpt.targetName from com.mitebex.apex.model.RecipientImpl rcpt where rcpt.organization = :organization "
            + "and rcpt.deviceName is null " + "and rcpt.subTargetName is null ";
        List<String> targetNames;
        // A prefix search: the input is lowercased and "%" is appended, so "Op" becomes "op%" and
        // matches "ops" and "operator". Any "%" or "_" in the input also acts as a LIKE wildcard.
        if (null != targetName && !targetName.isEmpty()) {
            hqlQuery += " and rcpt.lowerTargetName like :targetName";
            Query query = getSession().createQuery(hqlQuery)
                .setParameter("organization", org)
                .setParameter("targetName", targetName.toLowerCase() + "%");
            targetNames = HibernateCastUtil.list(query);
        } else {
            Query query = getSession().createQuery(hqlQuery)
                .setParameter("organization", org);
            targetNames = HibernateCastUtil.list(query);
        }
        return targetNames;
    }

    // Same two-step resolution as findRecipient(String), limited to one organization. It throws
    // TelviRoNotFoundException on no match and TelviRoInvalidDataException on more than one.
    public Recipient findRecipientInOrg(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerDeviceName(recipientName);
        List<Recipient> recipients;
        if (subTargetName == null) {
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_IN_ORG)
                .setParameter("targetName", targetName)
                .setParameter("organization", org)
                .setFetchSize(2).setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
        } else {
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG)
                .setParameter("targetName", targetName)
                .setParameter("organization", org)
                .setParameter("subTargetName", subTargetName)
                .setFetchSize(2).setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
            if (recipients.isEmpty()) {
                Query query1 = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG)
                    .setParameter("targetName", targetName)
                    .setParameter("organization", org)
                    .setParameter("subTargetName", subTargetName)
                    .setFetchSize(2).setMaxResults(2);
                recipients = HibernateCastUtil.list(query1);
            }
        }
        if(recipients == null || recipients.size()<1) {
            throw new TelviRoNotFoundException(getLogProxy().format(LogMessages.NO_RECIPIENTS, recipientName));
        }
        if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        }

        return recipients.get(0);
    }

    // Resolves every target of a stored notification in one database round trip. It links the
    // matches and returns the names it could not resolve; the list is empty when all of them
    // match.
    public List<String> findAndInsertRecipients(Organization org, SourceNotification notification) {
        // Flushes pending session changes first, so the native SQL sees the notification and its
        // target rows. Without the flush, unsaved targets would be silently skipped.
        getSession().flush();
        NativeQuery query = getSession().createNativeQuery(FIND_AND_INSERT_RECIPIENTS);
        query.setParameter("org_id", org.getId());
        query.setParameter("ntfn_id", notification.getId());
        // Running the statement executes the insert CTE as well, so the links are written even
        // though only unmatched names come back.
        List<String> notFound = query.list();
        // Hibernate does not track rows inserted by native SQL, so the notification is reloaded to
        // pick up its new recipient links.
        getSession().refresh(notification);
        return notFound;
    }

    // Unlike the other single lookups, no match returns null. A piped name is matched only as a
    // device in the organization, with no fallback to a sub-target name.
    public Recipient findRecipient(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        List<Recipient> recipients;
        if (orgDeviceName == null) {
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_ORG)
                .setParameter("org", org)
                .setParameter("name", targetName)
                .setFetchSize(2)
                .setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
        } else {
            Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG)
                    .setParameter("org", org)
                    .setParameter("targetName", targetName)
                    .setParameter("deviceName", orgDeviceName)
                    .setFetchSize(2)
                    .setMaxResults(2);
            recipients = HibernateCastUtil.list(query);
        }

        // A null return is the only signal of "not found" here. More than one match still throws.
        if (recipients.size() < 1) {
            return null;
        }
        if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        }

        return recipients.get(0);
    }

    // Existence check that mirrors findRecipientInOrg's resolution rules with count queries,
    // taking an organization id instead of an entity. It never throws for ambiguity; a count of
    // two or more is still valid.
    public boolean isRecipientNameValid(long orgId, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String subTargetName = getLowerDeviceName(recipientName);
        if(subTargetName == null) {
            // count(...) yields a Number whose concrete type depends on the dialect, so it is read
            // through intValue rather than cast to Long.
            Number count = (Number) getSession().createQuery(COUNT_BY_TARGET_NAME_IN_ORG)
                .setParameter("targetName", targetName).setParameter("organization", orgId)
                .uniqueResult();
            return count.intValue() > 0;
        } else {
            Number count = (Number) getSession().createQuery(COUNT_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_DEVICE_IN_ORG)
                .setParameter("targetName", targetName)
                .setParameter("organization", orgId)
                .setParameter("subTargetName", subTargetName)
                .uniqueResult();
            // Same device-then-sub-target order as the lookup methods. The second count runs only
            // when the device count is zero.
            if(count.intValue() <= 0) {
                count = (Number) getSession().createQuery(COUNT_BY_TARGET_NAME_AND_SUB_TARGET_NAME_AS_REC_IN_ORG)
                    .setParameter("targetName", targetName)
                    .setParameter("organization", orgId)
                    .setParameter("subTargetName", subTargetName)
                    .uniqueResult();
            }
            return count.intValue() > 0;
        }
    }

    // Expects "target|device". With no pipe, the device parameter is bound as null, an equality
    // with null matches no row, and the call ends in TelviRoNotFoundException.
    public Recipient findRecipientDevice(Organization org, String recipientName) {
        String targetName = this.getLowerTargetName(recipientName);
        String orgDeviceName = this.getLowerDeviceName(recipientName);
        List<Recipient> recipients;
        Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME_AND_DEVICE_NAME_AND_ORG)
            .setParameter("org", org)
            .setParameter("targetName", targetName).setParameter("deviceName", orgDeviceName)
            .setFetchSize(2).setMaxResults(2);
        recipients = HibernateCastUtil.list(query);

        if (recipients.size() < 1) {
            throw new TelviRoNotFoundException(getLogProxy().format(LogMessages.NO_RECIPIENTS, recipientName));
        }
        if (recipients.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        }

        return recipients.get(0);
    }

    // Turns raw names into readable labels in input order. Each label is the display name, then
    // "-" and the category, and for a piped name the device part is inserted first. Names with no
    // plain recipient come back unchanged.
    public List<String> findRecipientNames(Organization org, Set<String> targetNames) {
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setHibernateSession(this.getSession());

        // Only target parts are queried. A piped name such as "ops|Pager" therefore resolves to
        // the plain recipient "ops", and its device part is used just for the label.
        List<String> lowerTargetNames = new ArrayList<String>();
        for (String targetName : targetNames) {
            lowerTargetNames.add(this.getLowerTargetName(targetName));
        }

        // HibernateQueryUtil builds the IN clause for the "names" parameter and binds its values.
        // The clause and the bound values must use the same name and list.
        String queryStr = QUERY_RECIPIENTS + "where rcpt.organization = :org and rcpt.deviceName is null and rcpt.subTargetName is null" +
                queryUtil.buildInClause("and", "rcpt.lowerTargetName", "names", lowerTargetNames);
        queryUtil.setQueryString(queryStr);
        Query query = queryUtil.getQuery();
        query.setParameter("org", org);
        queryUtil.setInClauseParameters(query, "names", lowerTargetNames);
        List<String> recipientNames = new ArrayList<String>();
        List<Recipient> recipients = HibernateCastUtil.list(query);
        // When nothing matches at all, an empty list is returned rather than the input names.
        if(recipients == null || recipients.size()<1) {
            return recipientNames;
        } else {
            // Iterating the input set, not the query result, keeps one label per input name. Two
            // inputs that share a target, such as "ops" and "ops|Pager", both resolve to the same
            // recipient.
            for (String targetName : targetNames) {

                Recipient rec = findRecipientByTargetName(recipients, this.getLowerTargetName(targetName));
                if (rec != null) {
                    String name;
                    // The device part keeps its original casing here, e.g. "ops|Pager" gives a
                    // label built from the display name, " - Pager-" and the formatted DEVICE
                    // category name.
                    String deviceName = this.getDeviceName(targetName, false);
                    if (StringUtility.isEmptyString(deviceName)) {
                        name = getUsefulDisplayName(rec) + "-" + rec.getCategoryName();
                    } else {
                        name = getUsefulDisplayName(rec) + " - " + deviceName + "-" + RecipientCategory.DEVICE.getFormattedName();
                    }
                    recipientNames.add(name);
                } else {
                    // Unresolved names are passed through exactly as the caller gave them.
                    recipientNames.add(targetName);
                }
            }

            return recipientNames;
        }
    }

    // Loads recipients whose ids are in the collection, in no guaranteed order. Ids with no row
    // are simply absent from the result.
    public List<Recipient> getRecipientsByIds(Collection<Long> recipientIds) {
        Query query = getSession().createQuery(QUERY_RECIPIENTS_BY_IDS).setParameterList("ids", recipientIds);
        return HibernateCastUtil.list(query);
    }

    // Linear scan that returns the first recipient whose target name equals the lowercased key
    // without regard to case, or null when none does.
    private Recipient findRecipientByTargetName(List<Recipient> recipients, String targetName) {
        for (Recipient rec : recipients) {
            if(rec.getTargetName().equalsIgnoreCase(targetName)) {
                return rec;
            }
        }
        return null;
    }
    // People are labelled by full name, and every other recipient by its display name.
    private static String getUsefulDisplayName(Recipient recipient) {
        if (recipient instanceof Person) {
            return ((Person) recipient).getFullName();
        } else {
            return recipient.getDisplayName();
        }
    }

    // Reports whether another recipient in the organization already holds this name, or this name
    // with this device. currentRecipientId must be a numeric string, because Long.valueOf throws
    // NumberFormatException on null or non-numeric text.
    public boolean isTargetNameInUse(Organization org, String recipientName, String currentRecipientId) {
        String targetName = getLowerTargetName(recipientName);
        String orgDeviceName = getLowerDeviceName(recipientName);
        Query query;
        if (orgDeviceName == null) {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_IN_USE);
            query.setParameter("org", org);
            query.setParameter("name", targetName);
            query.setParameter("id", Long.valueOf(currentRecipientId));
        } else {
            query = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_AND_DEVICE_NAME_IN_USE);
            query.setParameter("org", org);
            query.setParameter("targetName", targetName);
            query.setParameter("id", Long.valueOf(currentRecipientId));
            query.setParameter("deviceName", orgDeviceName);
        }

        // A count above one means the data already holds duplicates, so it is reported as invalid
        // instead of plain true.
        long recipients = ((Long) query.uniqueResult()).intValue();
        if (recipients < 1) {
            return false;
        }
        if (recipients > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        }
        return true;
    }

    // Resolves a team-style recipient by sub-target name. It returns null on no match and throws
    // when the name is ambiguous.
    public Recipient findGroupTeamRecipient(Organization org, String recipientName) {
        String targetName = getLowerTargetName(recipientName);
        String teamName = getLowerDeviceName(recipientName);
        Query q;
        // Without a pipe the whole lowercased name is used as the sub-target name. With a pipe,
        // the target and the sub part must both match.
        if (teamName == null) {
            q = getSession().createQuery(QUERY_GROUP_TEAM_RECIPIENT)
                    .setParameter("org", org)
                    .setParameter("name", targetName);
        } else {
            q = getSession().createQuery(QUERY_GROUP_TEAM_RECIPIENT_WITH_TARGET_NAME)
                    .setParameter("org", org)
                    .setParameter("targetName", targetName)
                    .setParameter("teamName", teamName);

        }
        Query query = q.setFetchSize(2).setMaxResults(2);
        List<Recipient> recipients = HibernateCastUtil.list(query);
        if (recipients.isEmpty())
            return null;
        if (recipients.size() > 1)
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.MANY_RECIPIENTS));
        return recipients.get(0);
    }

    // Splits at the first pipe. "Ops|Pager|x" gives "ops". A trailing pipe counts as no split, so
    // "Ops|" gives "ops|". A leading pipe gives an empty target, so "|Pager" gives "".
    private String getLowerTargetName(String recipientName) {
        if (recipientName.contains("|") && !recipientName.endsWith("|")) {
            int pos = recipientName.indexOf('|');
            return recipientName.substring(0, pos).toLowerCase();
        } else {
            return recipientName.toLowerCase();
        }
    }

    private String getLowerDeviceName(String recipientName) {
        return getDeviceName(recipientName, true);
    }


    // Returns the text after the first pipe, lowercased or not, or null when there is no pipe or
    // the pipe is last. For example "Ops|Pager|x" gives "Pager|x", or "pager|x" when lowered.
    private String getDeviceName(String recipientName, boolean toLower) {
        if (recipientName.contains("|") && !recipientName.endsWith("|")) {
            int pos = recipientName.indexOf('|');
            if (toLower)
                return recipientName.substring(pos + 1, recipientName.length()).toLowerCase();
            else
                return recipientName.substring(pos + 1, recipientName.length());
        } else {
            return null;
        }
    }

    // Loads by primary key through the inherited get helper with RecipientImpl as the mapped
    // class.
    public Recipient getRecipient(long id) {
        return get(RecipientImpl.class, id);
    }

    // Returns the first recipient with this UUID through the inherited findFirstBy helper.
    public Recipient getRecipient(String uuid) {
        return (Recipient) findFirstBy(QUERY_RECIPIENT_BY_UUID,"uuid", uuid);
    }

    public Recipient mergeRecipient(Recipient unmergedRecipient) {
        return merge(unmergedRecipient);
    }

    public void saveOrUpdateRecipient(Recipient r) {
        saveOrUpdate(r);
    }

    // A lazy proxy only implements the mapped base type, so it is unwrapped to the concrete entity
    // before the cast. Otherwise a person, device or team behind a proxy would fail the cast to
    // GroupableRecipient.
    public GroupableRecipient getGroupableRecipient(long recipientId) {
        Recipient recipient = this.getRecipient(recipientId);
        if (recipient instanceof HibernateProxy) {
            recipient = (Recipient) ((HibernateProxy) recipient).getHibernateLazyInitializer().getImplementation();
        }
        return (GroupableRecipient) recipient;
    }

    // A null id gives null. Any other value must parse as a long, or NumberFormatException is
    // thrown.
    public GroupableRecipient getGroupableRecipient(String recipientId) {
        GroupableRecipient result = null;
        if (recipientId != null) {
            long id = Long.parseLong(recipientId);
            result = this.getGroupableRecipient(id);
        }
        return result;
    }

    // Merges through the inherited helper and casts the managed result, which must be a groupable
    // kind of recipient.
    public GroupableRecipient mergeGroupableRecipient(Recipient unmergedRecipient) {
        return (GroupableRecipient) this.merge(unmergedRecipient);
    }

    // Each of the three DAOs is asked with the same id strings, and every match they return is
    // collected.
    public Collection<GroupableRecipient> getGroupableRecipients(Collection<String> recipientIds) {
        // A TreeSet orders the results by GroupableRecipient's natural ordering and drops any
        // element that compares equal to one already present.
        Collection<GroupableRecipient> result = new TreeSet<GroupableRecipient>();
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
        return this.personDAO;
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
        return logProxy;
    }

    // The castTo methods reload a proxy by id as the concrete class, because a proxy of the base
    // type cannot be cast to a subtype. Non-proxy objects are cast directly.
    public Person castToPerson(Recipient recipient) {
        if(recipient instanceof HibernateProxy) {
            recipient = get(PersonImpl.class, recipient.getId());
        }
        return (Person)recipient;
    }

    public Device castToDevice(Recipient recipient) {
        if(recipient instanceof HibernateProxy) {
            recipient = get(DeviceImpl.class, recipient.getId());
        }
        return (Device)recipient;
    }

    public Group castToGroup(Recipient recipient) {
        if(recipient instanceof HibernateProxy) {
            recipient = get(GroupImpl.class, recipient.getId());
        }
        return (Group)recipient;
    }

    public DynamicTeam castToDynamicTeam(Recipient recipient) {
        if(recipient instanceof HibernateProxy) {
            recipient = get(DynamicTeamImpl.class, recipient.getId());
        }
        return (DynamicTeam)recipient;
    }

    // Counts the rows the UUID backfill still has to process.
    public int countRecipientsWithoutUuids() {
        Query query = getSession().createQuery(QUERY_COUNT_RECIPIENTS_WITHOUT_UIDS);
        return ((Number)query.uniqueResult()).intValue();
    }

    // Backfills UUIDs batch by batch until a batch finds nothing or the running sum reaches total.
    // The last batch can overshoot: with total 250 and batchSize 100, a third full batch gives
    // 300. A batchSize of 0 or less means one unlimited batch.
    public int addUuidToRecipients(int total, int batchSize) {
        int sum = 0;
        int num;
        // Each pass re-queries the rows still missing a UUID, so progress depends on the previous
        // batch's UUIDs being visible to the next query.
        do {
            num = addUuidInBatch(batchSize);
            sum = sum + num;
        } while (num > 0 && sum < total);
        return sum;
    }

    // Deletes every matching recipient one at a time through the inherited delete helper. No match
    // is a no-op.
    public void deleteFromDefaultOrgByLowerTargetName(String targetName) {
        Query query = getSession().createQuery(QUERY_RECIPIENTS_DEFAULT_COMP_WS);
        query.setParameter("targetName", targetName);

        List<Recipient> recipients = HibernateCastUtil.list(query);
        if (!recipients.isEmpty()) {
            for (Recipient recipient : recipients) {
                delete(recipient);
            }
        }
    }

    // Assigns a random UUID to up to batchSize rows still without one and saves them all together.
    // It returns how many were updated, and zero ends the caller's loop.
    private int addUuidInBatch(int batchSize) {
        Query query = getSession().createQuery(QUERY_RECIPIENTS_WITHOUT_UIDS);
        // Without a positive batch size the query has no limit and processes every remaining row
        // at once.
        if (batchSize > 0) {
            query.setMaxResults(batchSize);
        }
        List<Recipient> recipients = HibernateCastUtil.list(query);
        if (!recipients.isEmpty()) {
            for (Recipient recipient : recipients) {
                recipient.setUuid(UUID.randomUUID().toString());
            }
            this.saveOrUpdateAll(recipients);
        }
        return recipients.size();
    }
}
