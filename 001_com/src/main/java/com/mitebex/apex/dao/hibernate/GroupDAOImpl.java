/*
 * Hibernate data access for groups (GroupImpl) and the schedules they own (CoverageTimeframeImpl),
 * using HQL for entity lookups and native SQL for purging and export. Searches build their HQL
 * from fragments and collect named parameters alongside, so query text and bound values must be
 * added under the same conditions. Group removal is a soft delete that first strips the group from
 * subscriptions, scenarios and message panels; a native purge later removes old deleted group rows
 * that nothing references. Export runs in a fixed order: base rows fill the export DTO, then
 * escalation, device and person steps enrich the row maps it exposes. All work goes through the
 * session from GenericDAOImpl, whose named filters some methods switch off and back on.
 */
package com.mitebex.apex.dao.hibernate;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.dao.CoveragePage;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.group.GroupMemberExportDTO;
import com.quabelor.reb.client.group.GroupsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.services.group.GroupSortingUtil;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;
import com.quabelor.reb.services.properties.PropertyDAO;
import com.quabelor.reb.services.scenario.RebScenarioDAO;

import jakarta.validation.constraints.NotNull;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Filter;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.orm.jpa.JpaSystemException;

/**
 * Collaborating DAOs are injected through setters and read through getters; none is created here,
 * so each must be set before the methods that use it run, for example deleteCoverage needs the
 * subscription DAO, both scenario DAOs and the message panel DAO.
 */
public class GroupDAOImpl extends GenericDAOImpl implements GroupDAO {

    /**
     * Replacement written over every masked device or custom field value in person export rows, so
     * a masked cell shows a single asterisk instead of the data.
     */
    public static final String MASK_STRING = "*";

    // HQL Queries
    private static final String QUERY_COVERAGES = "from "
            + GroupImpl.class.getName() + " cov ";
    private static final String QUERY_GROUP_BY_ID = QUERY_COVERAGES + " where cov.id = :id";
    private static final String QUERY_GROUP_BY_UUID = QUERY_COVERAGES + " where cov.uuid = :uuid";
    /**
     * Case-insensitive match: the name parameter is lowered in the query and compared to the
     * stored lowerTargetName, scoped to one organization.
     */
    private static final String QUERY_FIND_BY_TARGET_NAME =
        QUERY_COVERAGES
            + "where cov.organization = :org "
            + "and cov.lowerTargetName = lower(:name)";
    /**
     * Newest first by creation date; the caller caps the result at one row, so this yields the
     * most recent group the user created in the organization.
     */
    private static final String QUERY_FIND_LAST_CREATED_BY_USER_ID =
        QUERY_COVERAGES
            + "where cov.organization = :org "
            + "and cov.webCreated = :userId "
            + "order by createdDate desc";
    /**
     * Joins the organization so the caller can pass a plain organization id instead of an entity;
     * the external key is matched exactly.
     */
    private static final String QUERY_FIND_BY_EXTERNAL_KEY =
        "select cov " +
            "  from " + GroupImpl.class.getName() + " cov " +
            "      ," + Organization.class.getName() + " org" +
            " where cov.organization = org " +
            "   and org.id = :orgId" +
            "   and cov.externalKey = :key";

    private static final String QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY =
        "select schedule " +
            "  from " + CoverageTimeframeImpl.class.getName() + " schedule " +
            "      ," + Organization.class.getName() + " org" +
            " where schedule.owner.organization = org " +
            "   and org.id = :orgId" +
            "   and schedule.externalKey = :externalKey";
    private static final String QUERY_ALL_COVERAGE_IDS_IN_ORG =
        "select cov.id " +
            "  from " + GroupImpl.class.getName() + " cov " +
            "      ," + Organization.class.getName() + " org" +
            " where cov.organization = org " +
            "   and org.id = :orgId";
    private static final String QUERY_ALL_SCHEDULE_IDS_IN_ORG =
        "select schedule.id " +
            "  from " + CoverageTimeframeImpl.class.getName() + " schedule " +
            "      ," + Organization.class.getName() + " org" +
            "  where schedule.owner.organization = org " +
            "   and org.id = :orgId";

    private static final String QUERY_ALL_SCHEDULE_IN_ORG =
            "select schedule " +
            "  from " + CoverageTimeframeImpl.class.getName() + " schedule " +
            "      ," + Organization.class.getName() + " org" +
            "  where schedule.owner.organization = org " +
            "   and org.id = :orgId";

    /**
     * The inner joins keep only schedules whose rules have at least one inclusive rule carrying
     * date ranges; schedules without any date range are left out.
     */
    private static final String QUERY_ALL_ONE_TIME_SCHEDULE_IN_ORG =
        "select schedule.id " +
            "  from " + CoverageTimeframeImpl.class.getName() + " schedule " +
            "       inner join schedule.rules as rules " +
            "       inner join rules.inclusiveRules as dateRule " +
            "       inner join dateRule.dateRanges " +
            " where schedule.owner.organization.id = :orgId ";

    /**
     * Matches groups whose supervisors collection contains the bound person entity.
     */
    private static final String QUERY_BY_SUPERVISOR =
        "from " + GroupImpl.class.getName() + " cov where :supervisor in elements(cov.supervisors)";
    private static final String QUERY_GROUPS_BY_SITE =
        QUERY_COVERAGES + " where cov.site = :site";
    private static final String QUERY_COUNT_ACTIVE_SYSTEM_GROUPS = "select count(cov) " + "from " + GroupImpl.class.getName() + " cov ";

    /**
     * The value -1 in deletedId is what these counts treat as a live group; any other value is
     * excluded.
     */
    private static final String QUERY_COUNT_ACTIVE_GROUPS_BY_ORG =
        "select count(cov) " + "from " + GroupImpl.class.getName() + " cov " + " where " + "cov.organization = :org " +
            "and cov.deletedId = -1";
    /**
     * Returns one row per organization as [organization id, count], read by getActiveGroupCounts.
     */
    private static final String QUERY_COUNT_ACTIVE_GROUPS =
        "select cov.organization.id, " + "count(cov) " + "from " + GroupImpl.class.getName() + " cov " + " where " +
            "cov.deletedId = -1 " + "group by cov.organization" + ".id";
    private static final String QUERY_REPLACEMENT = "from "
            + "com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl"
            + " as v "
	        + "WHERE " + "v.vacationer = :person";

    /**
     * Counts other schedules of the same group with the same name, ignoring case; the schedule
     * being edited is excluded by its own id, so keeping its current name does not count against
     * it.
     */
    private static final String QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS =
        "select count(ct) as cnt from " + CoverageTimeframeImpl.class.getName() + " as ct where "
            + "lower(ct.name) = lower(:name) " + "and ct.owner.id = :coverageId " + "and ct.id != :scheduleId";
    /**
     * Direct membership: follows schedule, worker team, team member and recipient, and returns
     * each owning group once when the bound recipient is among the members.
     */
    private static final String QUERY_GROUPS_I_BELONG_TO =
        "SELECT DISTINCT tf.owner FROM " + CoverageTimeframeImpl.class.getName() + " tf " + "     left join tf"
            + ".workerTeam as team " + "     left join team.members as members " + "     left join members.recipient"
            + " as rc " + "WHERE :person = rc ";
    /**
     * One level of nesting: the subquery finds groups that directly contain the person, and the
     * outer query returns each group whose team contains one of those groups, paired with that
     * inner group as rc1.
     */
    private static final String QUERY_INDIRECT_GROUPS_I_BELONG_TO =
        "SELECT DISTINCT tf1.owner, rc1 FROM " + CoverageTimeframeImpl.class.getName() + " tf1 " + "     left join tf1"
            + ".workerTeam as team1 " + "     left join team1.members as members1 " + "     left join members1"
            + ".recipient as rc1 " + "WHERE rc1 in (" + "SELECT DISTINCT tf.owner FROM "
            + CoverageTimeframeImpl.class.getName() + " tf " + "     left join tf.workerTeam as team "
            + "     left join team.members as members " + "     left join members.recipient as rc "
            + "WHERE :person = rc " + ") ";
    /**
     * Any recipient type in the organization with the given lowered name;
     * checkIfTargetNameExistsForOrg decides per returned type whether it is a conflict.
     */
    private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS =
        " select r " + " from " + "com.mitebex.apex.model.Recipient" + " r where r.lowerTargetName = :targetName " +
            " and r.organization.id = :orgId ";
    private static final String QUERY_SCHEDULE_BY_TEAM = " select schedule " + " from "
            + CoverageTimeframeImpl.class.getName() + " schedule where schedule" + ".workerTeam = :team";
    private static final String QUERY_SCHEDULE_COUNT_BY_TEAM = " select count(schedule.id) " + " from "
            + CoverageTimeframeImpl.class.getName() + " schedule where schedule" + ".workerTeam = :team";
    private static final String QUERY_SCHEDULE_BY_GROUP = " select schedule " + " from "
            + CoverageTimeframeImpl.class.getName() + " schedule where schedule.owner = :group";
    private static final String QUERY_COUNT_OWNED_TEAMS = " select count(tm) " + " from "
            + "com.mitebex.apex.model.TeamImpl" + " tm " + " where tm.owner = :group ";

    /**
     * Counts the group's schedules whose rule container has at least one holiday container among
     * its inclusive rules; a result above zero means a holiday schedule exists.
     */
    private static final String COUNT_HOLIDAY_SCHEDULES_FOR_GROUP =
        " select count(ctf.owner.id) " + " from "
            + "com.mitebex.apex.model.time.DateRuleContainer" + " drc, " + " " + CoverageTimeframeImpl.class.getName() + " ctf " +
            " where ctf.owner.id = :groupId AND " + " ctf.rules = drc" +
            " AND EXISTS ( " + " FROM " + HolidayContainer.class.getName() + " hc " +
            "  WHERE hc in elements(drc.inclusiveRules))";

    /**
     * Bulk HQL update that clears coveringShift on every schedule pointing at the given date
     * range, so the range is no longer referenced by any schedule.
     */
    private static final String DELINK_ONETIME_EXCLUSION =
        " UPDATE " + CoverageTimeframeImpl.class.getName() + " schedule " +
            " SET schedule.coveringShift = NULL " +
            " WHERE schedule.coveringShift" +
            ".id = :drngId";

    /**
     * Native delete of group recipient rows marked deleted (DELETED_ID not -1) and last updated on
     * or before :date. Each LEFT JOIN paired with an IS NULL test works as an anti-join: a row
     * stays out of the delete if any listed table still references it. The GRP join only matches
     * live group rows, so a recipient whose group row is still live is not purged.
     */
    private static final String PURGE_DELETED_GROUPS =
        "DELETE FROM recipients WHERE recipient_id IN (" +
                "SELECT r.RECIPIENT_ID FROM RECIPIENTS r " +
                "    LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID) " +
                "    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " +
                "    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " +
                "    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " +
                "    LEFT JOIN GRP_TF ON (r.recipient_id = GRP_TF.GRP_ID) " +
                "    LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID) " +
                "    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " +
                "    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " +
                "    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " +
                "    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) " +
                "    LEFT JOIN TM ON (r.recipient_id = TM.GRP_ID) " +
                "    LEFT JOIN GRP ON (r.recipient_id = GRP.GRP_ID AND GRP.deleted_id = -1) " +
                "WHERE r.DELETED_ID != -1 AND r.RECIPIENT_CAT = 'GROUP' AND r.WHEN_UPDATED <= :date " +
                "    AND AEA1.RECIPIENT_ID IS NULL " +
                "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
                "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
                "    AND GRP.GRP_ID IS NULL AND GRP_TF.GRP_ID IS NULL " +
                "    AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL AND RECIP_RESP_STATS.RECIP_ID IS NULL " +
                "    AND RECIPIENT_NTFN.RECIPIENT_ID IS NULL " +
                "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL  " +
                "    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL  " +
                "    AND TM.GRP_ID IS NULL)";

    /**
     * The count and data export queries share EXPORT_GROUP_BASE_DATA_CORE_SQL, so the count covers
     * the same rows the paged data query walks; only the data query gets an ORDER BY.
     */
    private static final String EXPORT_GROUP_BASE_DATA_COUNT_SELECT_SQL = "SELECT COUNT(*) ";
    private static final String EXPORT_GROUP_BASE_DATA_SELECT_SQL =
            "SELECT grp.grp_id AS \"GroupId\", " +
            "grpRecipients.target_name AS \"GROUP_NAME\", " +
            "grp.descrion AS \"GROUP_DESCRIPTION\", " +
            "grp_tf.grp_tf_id AS \"CoverageId\", " +
            "grp_tf.name AS \"GROUP_SHIFT_NAME\", " +
            "grp_tf.tm_id AS \"TeamId\", "+
            "recipients.recipient_id AS \"recipientId\", " +
            "recipients.recipient_cat AS \"RECIPIENT_TYPE\", " +
            "recipients.target_name AS \"TargetName\", " +
            "recipients.sub_target_name AS \"SubTargetName\", " +
            "tm_mbrships.mbr_seq_num AS \"TeamMemberSeqNum\" ";
    /**
     * One row per team membership of each live shift of the group; the LEFT JOINs keep a shift
     * whose team has no members as a single row with null member columns, while shifts whose team
     * recipient is deleted drop out through the inner join and its deleted_id test.
     */
    private static final String EXPORT_GROUP_BASE_DATA_CORE_SQL = "FROM grp " +
            "INNER JOIN recipients grpRecipients ON grpRecipients.recipient_id = grp.grp_id " +
            "INNER JOIN grp_tf ON grp_tf.grp_id = grp.grp_id " +
            "INNER JOIN recipients teamRecipients ON teamRecipients.recipient_id = grp_tf.tm_id " +
            "LEFT JOIN tm_mbrships ON tm_mbrships.tm_id = grp_tf.tm_id " +
            "LEFT JOIN recipients recipients ON recipients.recipient_id = tm_mbrships.recipient_id " +
            "WHERE grp.grp_id = :groupId " +
                        "AND grp_tf.deleted_id = -1 " +
                        "AND grpRecipients.deleted_id = -1 " +
                        "AND teamRecipients.deleted_id = -1 ";

    /**
     * Sorting by shift name and then member sequence keeps each team's members in ascending
     * sequence, which the forward-only escalation accumulation expects.
     */
    private static final String EXPORT_GROUP_BASE_DATA_ORDERBY_SQL = " ORDER BY \"GROUP_SHIFT_NAME\", \"TeamMemberSeqNum\"";

    private static final String EXPORT_GROUP_BASE_DATA_COUNT_SQL = EXPORT_GROUP_BASE_DATA_COUNT_SELECT_SQL + EXPORT_GROUP_BASE_DATA_CORE_SQL;

    private static final String EXPORT_GROUP_BASE_DATA_SQL =
        EXPORT_GROUP_BASE_DATA_SELECT_SQL + EXPORT_GROUP_BASE_DATA_CORE_SQL + EXPORT_GROUP_BASE_DATA_ORDERBY_SQL;

    /**
     * The display name concatenates first name, last name, a dash and the organization's device
     * name; status values pass through initcap.
     */
    private static final String EXPORT_GROUP_DEVICE_NAME_SQL = "SELECT d.dvc_id AS DEVICE_ID, " +
            "p.first_name || ' ' || p.last_name || ' - ' || odn.name AS DEVICE_NAME ," +
            "d.descrion AS DEVICE_DESCRIPTION, " +
            "d.dvc_type AS DEVICE_TYPE," +
            "odn.name AS ORG_DEVICE_NAME, " +
            "p.person_id AS USER_ID, " +
            "initcap(d.status) AS STATUS, " +
            "initcap(d.test_status) AS TEST_STATUS " +
            "FROM dvc d " +
            "INNER JOIN persons p ON p.person_id = d.person_id " +
            "INNER JOIN recipients r ON r.recipient_id = d.dvc_id " +
            "INNER JOIN org_dvc_names odn ON odn.org_dvc_name_id = r.org_dvc_name_id " +
            "WHERE d.dvc_id IN (:deviceIds)";

    /**
     * Inner join on sites, so a person without a matching site row yields no base data and keeps
     * only what other export steps add.
     */
    private static final String EXPORT_GROUP_PERSON_BASE_DATA_SQL = "SELECT  p.person_id AS \"recipientId\", p.first_name AS \"PERSON_FIRST_NAME\", p.last_name AS \"PERSON_LAST_NAME\", s.name AS \"PERSON_SITE_NAME\" " +
            "FROM persons p " +
            "INNER JOIN sites s ON s.site_id = p.site_id " +
            "WHERE p.person_id IN (:personIds)";

    /**
     * Escalation steps per team ordered by team and sequence; the rows feed
     * getTeamEscalationListsByIds.
     */
    private static final String EXPORT_GROUP_TEAM_ESCALATION_SQL =
        "SELECT  escalation.tm_id AS TEAM_ID, " +
            "escalation.esc_seq_num AS ESCALATION_SEQ_NUM, " +
            "escalation.escalation AS ESCALATION " +
            "FROM tm_escalation escalation " +
            "WHERE escalation.tm_id IN (:groupTeamIds) " +
            "ORDER BY escalation.tm_id, escalation.esc_seq_num";

    /**
     * Persons holding any of the given role ids; joining role keeps only function ids that exist
     * as roles.
     */
    private static final String GET_PERSON_ID_WITH_ROLES_SQL = "SELECT pf.person_id AS PERSON_ID " +
            "FROM role r " +
            "INNER JOIN persons_func pf ON pf.func_id = r.role_id " +
            "WHERE pf.person_id IN (:personIds) " +
            "AND pf.func_id IN (:roleIds)";

    /**
     * Persons among the given ids whose supervisor list includes the requesting user.
     */
    private static final String GET_PERSON_SUPERVISEE_ID_SQL = "SELECT ps.person_id AS PERSON_ID " +
            "FROM person_sups ps " +
            "WHERE ps.person_id IN (:personIds) " +
            "AND ps.sup_id = :supervisorId";

    private static final String QUERY_GET_GROUPS_BY_UUIDS = "from GroupImpl h where " +
        "h.uuid in (:uuids)";
    private LogProxy logProxy = new LogProxy(getClass());
    private PersonDAO personDAO;
    private GroupManagementDAO groupManagementDAO;
    private PropertyDAO propertyDAO;
    private SubscriptionDAO subscriptionDAO;
    private ScenarioDAO scenarioDAO;
    private RebScenarioDAO rebScenarioDAO;
    private MessagePanelRecipientDAO messagePanelRecipientDAO;

    /**
     * Tries saveOrUpdate first; when that fails with a JPA system or duplicate key error, merge
     * copies the state onto the persistent instance instead. The argument is returned in both
     * cases and merge's own return value is not kept.
     */
    @Override
    public Group attachCoverage(Group coverage) {
        try {
            getSession().saveOrUpdate(coverage);
        } catch (JpaSystemException | DuplicateKeyException e) {
            getSession().merge(coverage);
        }
        return coverage;
    }

    /**
     * Flushes pending changes of the whole session to the database and then clears it, so every
     * entity loaded before this call is detached and must be reloaded before lazy collections are
     * touched again.
     */
    @Override
    public void persistCoverage(Group cov) {
        getSession().flush();
        getSession().clear();
    }

    @Override
    public Group getCoverage(long id) {        
        Query q = getSession().createQuery(QUERY_GROUP_BY_ID);  
        q.setParameter("id", id);         
        
        // uniqueResult gives null when no group has this id.
        return (Group)q.uniqueResult();
    }

    @Override
    public Group getCoverageByUuid(String uuid) {
        Query q = getSession().createQuery(QUERY_GROUP_BY_UUID);
        q.setParameter("uuid", uuid);

        return (Group)q.uniqueResult();
    }
    
    @Override
    public Group getCoverageByTargetName(Organization org, String name) {
    	Query query = getSession().createQuery(QUERY_FIND_BY_TARGET_NAME)
                .setParameter("org", org)                
                .setParameter("name", name, StandardBasicTypes.STRING);
    
        return HibernateCastUtil.iterateFirst(query, null);
    }

    @Override
    public Group getLastCoverageByUserId(Organization org, long personId) {
        // setMaxResults(1) together with the descending creation date order in the HQL keeps only
        // the newest group.
        Query query = getSession().createQuery(QUERY_FIND_LAST_CREATED_BY_USER_ID)
                .setParameter("org", org)
                .setParameter("userId", personId)
                .setMaxResults(1);

    return HibernateCastUtil.iterateFirst(query, null);
    }

    @Override
    public Group getCoverageByOrgName(long orgId, String externalKey) {
    	// Matching is on the external key within one organization id; no name column is compared.
    	Query query = getSession().createQuery(QUERY_FIND_BY_EXTERNAL_KEY)
                .setParameter("orgId", orgId)
                .setParameter("key", externalKey);    
        
        return HibernateCastUtil.iterateFirst(query, null);
    }

    @Override
    public CoverageTimeframeImpl getScheduleByOrgName(long orgId, String externalKey) {
    	Query q = getSession().createQuery(QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY);  
        q.setParameter("orgId", orgId);       
        q.setParameter("externalKey", externalKey);
        
        // uniqueResult means two schedules with the same external key in one organization raise an
        // exception rather than one being picked.
        return (CoverageTimeframeImpl)q.uniqueResult();
    }

    @Override
    public Collection<Long> getAllCoverageIDsInOrg(long orgId) {
    	Query q = getSession().createQuery(QUERY_ALL_COVERAGE_IDS_IN_ORG)
                .setParameter("orgId", orgId);
        
    	return HibernateCastUtil.list(q);        
    }

    @Override
    public Collection<Long> getAllScheduleIDsInOrg(long orgId) {
    	Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IDS_IN_ORG)
                .setParameter("orgId", orgId);
        
    	return HibernateCastUtil.list(q);
    }

    /**
     * Loads every schedule of the organization with its rules and tests them in memory; a schedule
     * counts as recurring when any included rule is a RepeatingPattern.
     */
    @Override
    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
        q.setParameter("orgId", orgId);

        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object obj : q.list()) {
            CoverageTimeframe ctf = (CoverageTimeframe) obj;
            for (DateRule dr : ctf.getIncludedRules()) {
                if (dr instanceof RepeatingPattern) {
                    ids.add(ctf.getId());
                    // Stopping at the first matching rule adds each schedule id once.
                    break;
                }
            }
        }

        return ids;
    }

    @Override
    public Collection<Long> getAllOneTimeScheduleIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_ONE_TIME_SCHEDULE_IN_ORG)
                .setParameter("orgId", orgId);

        return HibernateCastUtil.list(q);
    }

    /**
     * Same in-memory scan as the recurring variant, here testing for a HolidayContainer among the
     * included rules.
     */
    @Override
    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
        q.setParameter("orgId", orgId);

        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object obj : q.list()) {
            CoverageTimeframe ctf = (CoverageTimeframe) obj;
            for (DateRule dr : ctf.getIncludedRules()) {
                if (dr instanceof HolidayContainer) {
                    ids.add(ctf.getId());
                    break;
                }
            }
        }

        return ids;
    }

    @Override
    public void saveOrUpdate(Group coverage) {
        // A null group is rejected with the save exception before the session is touched.
        if (coverage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_GROUP));
        }
        
        this.getSession().saveOrUpdate(coverage);
    }

    @Override
    public void saveOrUpdateCoverageVacation(CoverageVacationReplacement coverageVacation) {
        if (coverageVacation == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_GROUP_VA));
        }
        
        this.getSession().saveOrUpdate(coverageVacation);
    }

    /**
     * Soft delete: references in subscriptions, scenarios and message panels are removed first
     * through the injected DAOs, then the group is flagged deleted and saved, so its row stays,
     * which is what purgeDeletedGroups later looks for.
     */
    @Override
    public void deleteCoverage(Group coverage) {
        if (coverage == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_GROUP_REMOVE));
        }

        getSubscriptionDAO().removeRecipientFromSubscriptions(coverage);

        getScenarioDAO().removeRecipientFromScenario(coverage);
        getRebScenarioDAO().deleteRecipient(coverage.getId());

        getMessagePanelRecipientDAO().deleteMessagePanelRecipient(coverage.getId());
        
        /*
         * Save the coverage as is rather than deleting
         */
        coverage.setIsDeleted(true);
        this.getSession().saveOrUpdate(coverage);
    }

    /**
     * Builds HQL piece by piece from optional filters; a null or empty string skips that filter.
     * Each clause appended in the first half has a matching binding in the second half under the
     * same test, so adding a filter needs both. Example: description "ops" and active "false"
     * yield "... where organization.id = :orgId and g.<description> like :description and
     * g.<status> = :status", with "%ops%" and CoverageStatus.INACTIVE bound.
     */
    @Override
    public List<Group> filterCoverages(Organization organization,
            String description, String groupName, String member, String allowWildcards, String active) {

        StringBuilder hql = new StringBuilder();
        hql.append("select distinct g from ");
        hql.append("GroupImpl g ");
        hql.append("join g.organization organization");
        
        // The member filter needs the team, membership and recipient joins; select distinct keeps
        // a group reached through several members from appearing more than once.
        if (!StringUtility.isEmptyString(member)) {
            hql.append(" join g.ownedTeams team ");
            hql.append("join team.members members ");
            hql.append("join members.recipient recipient");
        }
        
        hql.append(" where organization.id = :orgId");
        
        if (!StringUtility.isEmptyString(description)) {
            hql.append(" and g.").append(GroupSearchFieldName.DESCRIPTION.getAccessorName());
            hql.append(" like :description");
        }
        
        if (!StringUtility.isEmptyString(groupName)) {
            boolean useLike = false;
            
            // Only the literal "true", in any case, switches the name match to LIKE so the
            // caller's own % or _ characters act as wildcards; any other value needs an exact
            // match.
            if (!StringUtility.isEmptyString(allowWildcards)
                && allowWildcards.equalsIgnoreCase("true")) {
                useLike = true;
            }

            hql.append(" and g.").append(GroupSearchFieldName.NAME.getAccessorName());
            hql.append(useLike ? " like :groupName" : " = :groupName");
        }
        
        if (!StringUtility.isEmptyString(member)) {
            hql.append(" and recipient.lowerTargetName = :member and recipient.organization = :organization");
        }
        
        // Values other than true or false, in any case, add no status clause, so status is then
        // not filtered.
        if (!StringUtility.isEmptyString(active)) {
            if (active.equalsIgnoreCase("true")) {
                hql.append(" and g.").append(GroupSearchFieldName.STATUS.getAccessorName()).append(" = :status");
            } else if (active.equalsIgnoreCase("false")) {
                hql.append(" and g." ).append(GroupSearchFieldName.STATUS.getAccessorName()).append(" = :status");
            }
        }
        
        
        final Query query = getSession().createQuery(hql.toString());
        
        query.setParameter("orgId", organization.getId());
        
        if (!StringUtility.isEmptyString(description)) {
        	// The description is wrapped in % for a contains match; the group name and member are
        	// lowered before binding, and the member is compared to recipient.lowerTargetName.
        	query.setParameter("description", "%" + description + "%");
        }
        
        if (!StringUtility.isEmptyString(groupName)) {
            query.setParameter("groupName", groupName.toLowerCase());
        }
        
        if (!StringUtility.isEmptyString(member)) {
            query.setParameter("member", member.toLowerCase());
            query.setParameter("organization", organization);
        }
        
        if (!StringUtility.isEmptyString(active)) {
            if (active.equalsIgnoreCase("true")) {
                query.setParameter("status", CoverageStatus.ACTIVE);
            } else if (active.equalsIgnoreCase("false")) {
                query.setParameter("status", CoverageStatus.INACTIVE);
            }
        }
        
        return HibernateCastUtil.list(query);
    }

    @Override
    public int countWithMatchingTerm(Person person, String term, Long excludeGroupId) {
        // The term is escaped for database wildcards and split on single spaces; each part becomes
        // its own term parameter that must match the lowered name or the description, and all
        // parts must match. Example: "night shift" binds term0="night" and term1="shift", so a
        // group named Night Crew described as shift backup matches.
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        
        String hql = "select count(*) " + createHqlQuery(termParts, excludeGroupId, person);

        Query q = getSession().createQuery(hql);

        q.setParameter("org", person.getOrganization());
        // Company and super admins see every group in the organization; for others createHqlQuery
        // adds the visibility clause that uses :loggedInUserId, so the parameter is bound only
        // under the same test that added it.
        if(!person.isCompanyAdmin() && !person.isSuperAdmin()){
            q.setParameter("loggedInUserId", person.getId());
        }
        if (excludeGroupId != null) {
            q.setParameter("excludeGroupId", excludeGroupId);
        }

        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        // Sums every returned number rather than reading one row; for the single count(*) row this
        // is just that count.
        int count = 0;
        Iterator<Number> it = HibernateCastUtil.iterate(q);
        while (it.hasNext()) {
            count += it.next().intValue();
        }

        return count;
    }

    @Override
    public List<RecipientDescription> findWithMatchingTerm(Person person, String term, Long excludeGroupId, int limit) {
        Query q = prepareMatchingTermQuery(person, term, excludeGroupId);

        // A limit of zero or below returns every match.
        if (limit > 0) {
            q.setMaxResults(limit);
        }

        List<RecipientDescription> results = HibernateCastUtil.list(q);
        for (RecipientDescription result : results) {
            // Each result's description is rewritten for display before return.
            adjustGroupDescription(result);

        }
        return results;
    }

    /**
     * Example: target name Night with description Backup becomes "Night - Backup"; with an empty
     * or null description it becomes just "Night". The searchable name is set to the target name
     * in both cases.
     */
    @Override
    public void adjustGroupDescription(RecipientDescription result) {
        String targetName = result.getTargetName();
        String groupDescription = result.getDescription();
        if (StringUtils.isEmpty(groupDescription)) {
            result.setDescription(targetName);
        } else {
            result.setDescription(targetName + " - " + groupDescription);
        }
        result.setSearchableName(targetName);
    }

    @Override
    public Iterator<RecipientDescription> iterateWithMatchingTerm(Person person, String term, Long excludeGroupId) {
        // Same ordered query as findWithMatchingTerm, but with no limit and without
        // adjustGroupDescription applied to the rows.
        Query q = prepareMatchingTermQuery(person, term, excludeGroupId);

        return HibernateCastUtil.iterate(q);
    }

    /**
     * Shared by the find and iterate methods: projects into RecipientDescription ordered by target
     * name and binds the same parameters countWithMatchingTerm binds, so the count and the list
     * see the same rows.
     */
    private Query prepareMatchingTermQuery(Person person, String term, Long excludeGroupId) {
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
        String[] termParts = escapedTerm.split(" ");
        
        String hql = "select new com.mitebex.apex.model.view.RecipientDescription(g.id, g.targetName, g.description) " + createHqlQuery(termParts, excludeGroupId, person) + " order by g.targetName";

        Query q = getSession().createQuery(hql);

        q.setParameter("org", person.getOrganization());
        if(!person.isCompanyAdmin() && !person.isSuperAdmin()){
            q.setParameter("loggedInUserId", person.getId());
        }
        if (excludeGroupId != null) {
            q.setParameter("excludeGroupId", excludeGroupId);
        }

        for (int i = 0; i < termParts.length; i++) {
            q.setParameter("term" + i, termParts[i]);
        }

        return q;
    }

    /**
     * Returns the from-and-where part shared by the count and list queries. For users other than
     * company or super admins a group is visible when allRolesObserve is set, or when a subquery
     * over the logged-in user joined to their administrative groups finds one of those groups
     * among the observers or the user among the supervisors.
     */
    private String createHqlQuery(String[] termParts, Long excludeGroupId, Person person) {
        String hql = "from " + Group.class.getName() + " g " + "where g.organization = :org ";
         if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
             hql += "and (g.allRolesObserve = true " +
                     " or " +
                     " exists (select 1 " +
                     "from " + Person.class.getName() + " as loggedInUser " +
                     "inner join loggedInUser.administrativeGroups as groups " +
                     "where loggedInUser.id = :loggedInUserId and " +
                     "(groups in elements(g.observers) " +
                     " or loggedInUser in elements(g.supervisors))) " +
                     ") ";
         }

        if (excludeGroupId != null) {
                hql += "and g.id != :excludeGroupId ";
        }

        // One AND clause per term part, each an OR of name and description contains-matches; the
        // '\\' in Java text is a single backslash in the HQL ESCAPE clause.
        for(int i = 0; i < termParts.length; i++) {
            hql += "and (g.lowerTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '\\' " +
                    "or lower(g.description) like lower(concat(concat('%', :term"+ i +"), '%')) escape '\\' ) ";
        }

        return hql;
    }

    @Override
    public List<Group> getGroups(List<Long> groupIds){

        List<Group> groups = new ArrayList<Group>();
        
        // A null or empty id list returns an empty list and runs no query.
        if(groupIds != null && groupIds.size() > 0){
            
            Query crit = getSession().createQuery("from GroupImpl where id in (:ids)");
            crit.setParameterList("ids", groupIds);
            groups = 
                HibernateCastUtil.list(crit);
        }
        return groups;
    }

    @Override
    public List<Group> getGroupsByUuids(Collection<UUID> groupUuids) {
        // UUIDs are converted to their text form because the query compares uuid with strings; a
        // null query result is replaced by an empty list.
        List<String> uuidStrings = groupUuids.stream().map(UUID::toString).collect(Collectors.toList());
        Query query = getSession().createQuery(QUERY_GET_GROUPS_BY_UUIDS).setParameterList("uuids", uuidStrings);
        List<Group> queryResult = HibernateCastUtil.list(query);
        if (queryResult != null) {
            return queryResult;
        }
        return new ArrayList<>();
    }

    /**
     * Runs the count first and returns an empty buffer when nothing matches, skipping the data
     * query. Otherwise it rebuilds the same from-and-where text with a fresh parameter map,
     * appends the ordering, applies the window and binds. Example: startIndex 40 and bufferSize 20
     * return rows 41 to 60 while totalSize still reports the full count.
     */
    @Override
    public BufferedResults<Group> findGroups(int startIndex,
                                             int bufferSize,
                                             SortableField sortingField,
                                             boolean sortAscending,
                                             Person person,
                                             GroupsFilter filter) {

        // first, run the query to get the total size of results
        int totalSize = findGroupsCount(person, filter);

        if (totalSize == 0)
            return new BufferedResults<Group>();

        Map<String, Object> queryParameterMap = new HashMap<>();
        StringBuilder hql = new StringBuilder("select cov ");
        hql.append(buildFindGroupsHqlQuery(person, filter, queryParameterMap));

        // Then apply the sortingField parameter if applicable
        if (sortingField != null) {
            hql.append(GroupSortingUtil.buildOrderByClause(sortingField, sortAscending));
        }

        Query q = getSession().createQuery(hql.toString());
        // Zero or negative start and size leave the window open: all rows from the first.
        if (startIndex > 0) {
            q.setFirstResult(startIndex);
        }

        if (bufferSize > 0) {
            q.setMaxResults(bufferSize);
        }

        addQueryParameters(q, queryParameterMap);

        List<Group> results = HibernateCastUtil.list(q);

        BufferedResults<Group> bufferedResults = new BufferedResults<Group>();
        bufferedResults.setStartIndex(startIndex);
        bufferedResults.setBufferSize(bufferSize);
        bufferedResults.setTotalSize(totalSize);
        bufferedResults.setResults(results);

        return bufferedResults;
    }

    /**
     * Binds the query parameters; Date values are bound as UTC timestamps.
     */
    private void addQueryParameters(Query q, Map<String, Object> queryParameterMap){

        // Any non-Date value keeps Hibernate's inferred type.
        for(Map.Entry<String, Object> e : queryParameterMap.entrySet()){

            if(e.getValue() instanceof Date){
                q.setParameter(e.getKey(), e.getValue(), TimestampUTCUserType.INSTANCE);
            }
            else {
                q.setParameter(e.getKey(), e.getValue());
            }

        }

    }

    @Override
	public int findGroupsCount(final Person person, final GroupsFilter filter) {

        Map<String, Object> queryParameterMap = new HashMap<>();

        // count(distinct cov.id) so the total equals the number of distinct groups the paged query
        // can return.
        Query q = getSession().createQuery("select count(distinct cov.id) " + buildFindGroupsHqlQuery(person, filter, queryParameterMap));
        addQueryParameters(q, queryParameterMap);

        int count = 0;
        Iterator<Number> it = HibernateCastUtil.iterate(q);
        while (it.hasNext()) {
            count += it.next().intValue();
        }

        return count;
    }

    /**
     * Fills queryParameterMap as a side effect; every placeholder appended here gets its value put
     * in the map, so callers bind the map right after creating the query.
     */
    private String buildFindGroupsHqlQuery(final Person person, final GroupsFilter filter, Map<String, Object> queryParameterMap) {
        StringBuilder hql = new StringBuilder(QUERY_COVERAGES);
        // 1=1 lets every following fragment start with " and " whether or not an earlier filter
        // was added.
        hql.append(" where 1=1 ");

        // first, build up the user attribute query part of the HQL
        hql.append(buildFindGroupsAttributeQuery(filter, queryParameterMap));

        // then, build up the observer permissions query part of the HQL
        hql.append(buildFindGroupsPermissionQuery(person, queryParameterMap));

        // The organization clause is added last and always, so no filter combination can reach
        // groups of another organization.
        hql.append(" and cov.organization = :org ");
        queryParameterMap.put("org", person.getOrganization());

        return hql.toString();
    }

    /**
     * Each non-null filter field adds a clause and its parameter. Name and description are
     * contains-matches on lowered values with backslash as escape; oldestGroupId keeps only groups
     * with a larger id.
     */
    private String buildFindGroupsAttributeQuery(final GroupsFilter filter, Map<String, Object> queryParameterMap) {
        StringBuilder hql = new StringBuilder("");
        if (filter.getSupervisorId() != null) {

            hql.append(" and exists ( from " + GroupImpl.class.getName() + " as grp " +
                    " where grp.id = cov.id " +
                    "and :targetUser in elements(grp.supervisors) ) ");
            // The supervisor id is bound as a long and compared against elements of the
            // supervisors collection.
            queryParameterMap.put("targetUser", filter.getSupervisorId().longValue());
        }

        if (filter.getName() != null) {
            hql.append(" and lower(cov.targetName) LIKE '%' || :sttargname || '%' ESCAPE '\\'");
            queryParameterMap.put("sttargname",escapeLikeExpressionQueryParameter(filter.getName()));
        }

        if (filter.getDescription() != null) {
            hql.append(" and lower(cov.description) LIKE '%' || :stdescr || '%' ESCAPE '\\'");
            queryParameterMap.put("stdescr",escapeLikeExpressionQueryParameter(filter.getDescription()));
        }

        if (filter.getOldestGroupId() != null) {
            hql.append(" and cov" + ".id > :oldestGroupId ");
            queryParameterMap.put("oldestGroupId", filter.getOldestGroupId());
        }

        return hql.toString();
    }

    /**
     * Lowers the text, doubles each backslash, then escapes database wildcards, so a literal
     * backslash from the user is not read as the ESCAPE character. Example: A\b becomes a\\b
     * before wildcard escaping. Null stays null.
     */
    private String escapeLikeExpressionQueryParameter(final String param) {
        if (param == null) {
            return null;
        }
        final String paramLowerCase = param.toLowerCase().replace("\\", "\\\\"); // String#replace() replaces all occurrences
        return HibernateQueryUtil.escapeDBWildcardCharacters(paramLowerCase);
    }

    /**
     * Non-admin, non-support users see a group when allRolesObserve is set, when one of their
     * administrative groups is among its observers, or when they are among its supervisors. The
     * loggedInUserId parameter holds the Person entity, not an id, because it is compared to
     * entities on both sides.
     */
    private String buildFindGroupsPermissionQuery(final Person person, Map<String, Object> queryParameterMap) {
        StringBuilder hql = new StringBuilder("");

    	if (!person.isCompanyAdmin() && !person.isSuperAdmin() && !person.isSupportUser()) {
            hql.append(" and (cov.allRolesObserve = true or ");

            hql.append("exists (select 1 ");
            hql.append("from " + Person.class.getName() + " as loggedInUser ");
            hql.append("inner join loggedInUser.administrativeGroups as groups ");
            hql.append("where groups = any elements(cov.observers) ");
            hql.append("and loggedInUser = :loggedInUserId) or ");
            hql.append(":loggedInUserId in elements(cov.supervisors)) ");
            queryParameterMap.put("loggedInUserId",person);
        }
        return hql.toString();
    }

    @Override
    public Collection<Group> getCoverages(Organization org) {
        // Results go into a TreeSet, so they come back in Group's natural order and any two groups
        // comparing equal collapse to one; a null organization gives an empty set.
        Collection<Group> result = new TreeSet<Group>();
        if (org != null) {
            // Return all coverages for org
            Query crit = getSession().createQuery("from GroupImpl where organization = :org");
            crit.setParameter("org", org);
            List<Group> list = HibernateCastUtil.list(crit);
            result.addAll(list);
        }

        return result;
    }

    /**
     * Return coverages where the supplied person is a supervisor
     * 
     * @param supervisor Person
     * @return Collection all supervised coverages
     */
    @Override
    public Collection<Group> getSupervisedCoverages(Person supervisor) {
        Collection<Group> result = new TreeSet<Group>();

        // hasRole("COMPANY") returns every group of the supervisor's organization; no supervisor
        // check is made in that branch.
        if (supervisor.hasRole("COMPANY")) {
            // Company Adms see all
            Organization org = supervisor.getOrganization();
            return getCoverages(org);

        } else {
            // Otherwise return ones we supervise
            final Query query = getSession().createQuery(QUERY_BY_SUPERVISOR);
            query.setParameter("supervisor", supervisor);
            List<Group> list = HibernateCastUtil.list(query);
            result.addAll(list);
        }

        return result;
    }

    @Override
    public Collection<Group> getGroupsInSite(Site site) {
        // A null site is rejected before querying.
        if (site == null) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_SITE));
        }
        
        final Query query = getSession().createQuery(QUERY_GROUPS_BY_SITE).setParameter("site", site);
        
        return HibernateCastUtil.list(query);
    }

    @Override
    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(Person person) {
        return findByNamedParam(QUERY_REPLACEMENT,
                                "person",
                                person);
    }

    @Override
    public boolean checkIfScheduleNameExists(String name, Long coverageId, Long scheduleId) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_NAME));
        }
        if (coverageId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_COVERAGE_ID));
        }
        if (scheduleId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_SCH_ID));
        }
        
        final Query query = getSession().createQuery(QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS);
        query.setParameter("name", name);
        query.setParameter("coverageId", coverageId);
        query.setParameter("scheduleId", scheduleId);
        
        Long result = (Long)query.uniqueResult();        
        // All three arguments are required; true only when the count is exactly one.
        return (result != null && result.longValue() == 1);            
    }

    @Override
    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long groupId) {
        if (StringUtility.isEmptyString(targetName)) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_TARGET_NAME));
        }

        Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);        
        q.setParameter("targetName", targetName.toLowerCase());
        q.setParameter("orgId", orgId);

        // Persons and dynamic teams with the name always conflict; a group conflicts only when it
        // is not the group being checked, so keeping a group's own name is allowed. Other
        // recipient types are ignored.
        for (Object obj : q.list()) {
            if (obj instanceof Person || obj instanceof DynamicTeam) {
                return true;
            } else if (obj instanceof Group) {
                Group group = (Group)obj;
                if (group.getId() != groupId) {
                    return true;
                }
            }
        }

        return false;

    }

    @Override
    public Collection<CoverageTimeframe> getSchedulesByTeam(Team team) {
        Query q = getSession().createQuery(QUERY_SCHEDULE_BY_TEAM).setParameter("team", team);
    	return HibernateCastUtil.list(q);
    }

    @Override
    public Collection<CoverageTimeframe> getActiveSchedulesByTeam(Team team, TimeZone userTimeZone) {
         // The collection returned by the query is pruned in place through its iterator;
         // GroupManagementDAO decides for each schedule whether it has expired in the user's time
         // zone.
         Collection<CoverageTimeframe> allCoverages = getSchedulesByTeam(team);
         
        // Remove all expired
        Iterator<CoverageTimeframe> iterator = allCoverages.iterator();

        while (iterator.hasNext()) {
            CoverageTimeframe currentTimeframe = iterator.next();
            if (getGroupManagementDAO().isCoverageExpired(currentTimeframe, userTimeZone)) iterator.remove();

        }
        return allCoverages;

    }

    @Override
    public int getCoverageCountByTeam(Team team) {
        Query q = getSession().createQuery(QUERY_SCHEDULE_COUNT_BY_TEAM).setParameter("team", team);
        // The count arrives as a Number and is narrowed to int.
        return ((Number)q.uniqueResult()).intValue();
    }

    @Override
    public Collection<CoverageTimeframe> getSchedulesByGroup(Group group) {
        Query q = getSession().createQuery(QUERY_SCHEDULE_BY_GROUP).setParameter("group", group);
        return HibernateCastUtil.list(q);
    }

    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    public void setPersonDAO(final PersonDAO personDao) {
        personDAO = personDao;
    }

    private GroupManagementDAO getGroupManagementDAO() {
        return groupManagementDAO;
    }

    public void setGroupManagementDAO(final GroupManagementDAO groupManagementDAO) {
        this.groupManagementDAO = groupManagementDAO;
    }
    
    public void setPropertyDAO(final PropertyDAO propertyDAO) {
        this.propertyDAO = propertyDAO;
    }

    @Override
    public int getSystemActiveGroupCount() {
        final Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_GROUPS);
        
        Long result = (Long)query.uniqueResult();
        // A null count result yields 0.
        if (result == null) return 0;
        return result.intValue();
    }

    /**
     * Maps each outer group to the inner group that contains p. When the outer group reaches p
     * through more than one inner group, the map keeps the last row read for it.
     */
    @Override
    public Map<Group, Group> getCoveragesIIndirectlyBelongTo(GroupableRecipient p) {        
        Query query = getSession().createQuery(QUERY_INDIRECT_GROUPS_I_BELONG_TO)
                .setParameter("person", p);
            
        final List<Object[]> result = HibernateCastUtil.list(query);
        HashMap<Group, Group> indirect = new HashMap<Group, Group>();

        for (final Object[] coverage : result) {
            // Row layout follows the query: [0] is the outer owner, [1] the inner group selected
            // as rc1.
            indirect.put((Group) coverage[0], (Group) coverage[1]);
        }

        return indirect;
    }

    
    @Override
    public Collection<Group> getCoveragesIBelongTo(GroupableRecipient p) {
        Query query = getSession().createQuery(QUERY_GROUPS_I_BELONG_TO)
                .setParameter("person", p);
        
        return HibernateCastUtil.list(query);
    }

    @Override
	public CoveragePage getPageOfCoverages(Person targetUser, 
            Organization org,
            SearchCriteria initialCriteria,  
            Collection<String> excludedCoverageIds, 
            boolean activeOnly, 
            boolean showSupervisedOnly,
            int pageNumber, int pageSize, Comparator<Group> comparator, String sortDirectionLabel)
    {
        // Delegates with countOnly false, so the page of groups is loaded as well as the total.
        return getPageOfCoverages(targetUser, org, initialCriteria, excludedCoverageIds, activeOnly, showSupervisedOnly, pageNumber, pageSize, comparator, sortDirectionLabel, false);
    }

	@SuppressWarnings("unchecked")
	Query setParametersToQuery(final Query query, final Map<String, Object> additionalParameters) {
	    // Binds each entry by name; collections go through setParameterList so they expand into an
	    // IN list, such as the targetRoles set used by getPageOfCoverages.
	    for(String param : additionalParameters.keySet()) {
	        Object paramValue = additionalParameters.get(param);
	        if(paramValue instanceof Collection) {
	            query.setParameterList(param, (Collection<String>)paramValue);
	        } else {
	            query.setParameter(param, additionalParameters.get(param));
	        }
	    }
	    return query;
	}

    /**
     * Returns one page of groups visible to targetUser in org, or only the total when countOnly is
     * set. One HibernateQueryUtil produces both the count query and the page query, so every
     * criterion added before the count also restricts the page. The exclusion filter enabled on
     * the session is switched off in the finally block, including on the countOnly early return.
     */
    @Override
	@SuppressWarnings("unchecked")
    public CoveragePage getPageOfCoverages(Person targetUser, 
            						Organization org,
            						SearchCriteria initialCriteria, 
                                    Collection<String> excludedCoverageIds,
            						boolean activeOnly, 
                                    boolean showSupervisedOnly, 
                                    int pageNumber, int pageSize, Comparator<Group> comparator, String sortDirectionLabel, boolean countOnly){

        try {
	        final CoveragePageImpl page = new CoveragePageImpl();
            // Reloads the user through PersonDAO; the administrative groups and supervised groups
            // used below come from this reloaded instance.
            targetUser = getPersonDAO().getPerson(targetUser.getId());
	        final Collection<AdministrativeGroup> targetAdminRoles = new HashSet<AdministrativeGroup>();
	        targetAdminRoles.addAll(targetUser.getAdministrativeGroups());
	        Integer size;
	        // pageNumber is 1-based: page 3 with size 20 starts at row 40. A page number of 0
	        // gives a negative start, which the firstRecord > 0 test later ignores.
	        int firstRecord = (pageNumber - 1) * pageSize;
	        final HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
	        hibernateQueryUtil.setEntityName("coverage");
	        hibernateQueryUtil.setUseAlias(false);
	        hibernateQueryUtil.setEntityClass(GroupImpl.class);
	        hibernateQueryUtil.setHibernateSession(getSession());
	        hibernateQueryUtil.setIncludeSelect(true);
	        final SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
	        orgCriterion.setSearchFieldName("organization");
	        orgCriterion.setOperator(SearchType.EQUALS);
	        orgCriterion.setValue(org);
	        hibernateQueryUtil.and(orgCriterion);
	        if(initialCriteria != null && initialCriteria.hasCriterion()) {
	        	hibernateQueryUtil.and(initialCriteria);
	        }
            // The excluded ids arrive as strings and are parsed to longs for the session filter; a
            // non-numeric id throws NumberFormatException.
            if (excludedCoverageIds != null && !excludedCoverageIds.isEmpty()) {
                getSession().enableFilter("ExcludeRecipientsByIdFilter")
                    .setParameterList("excludedIds", getLongIds(excludedCoverageIds));

            }

            final Map<String, Object> additionalParameters = new LinkedHashMap<String, Object>();
            // Three visibility modes. showSupervisedOnly limits to groups the user supervises. A
            // non-admin who supervises nothing and belongs to another organization sees groups
            // open to all roles or observed by one of their roles. Any other non-admin also sees
            // groups they supervise. Company, super and support users get no extra clause.
            if(showSupervisedOnly){
                hibernateQueryUtil.and(" exists ( from " + Person.class.getName() + " as p1 " +
                        " where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
                additionalParameters.put("targetUser", targetUser);
            } else if(!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser() && targetUser.getCoveragesSupervised().isEmpty() && targetUser.getOrganization().getId() != org.getId()){
                hibernateQueryUtil.and(" coverage.allRolesObserve = true " +
                        "or " +
						" exists ( " +
						" from " + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl" + " ag " +
						" where ag = any elements(coverage.observers) and ag in (:targetRoles))");


                    additionalParameters.put("targetRoles", targetAdminRoles);

	        } else if(!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser()){
                hibernateQueryUtil.and(" coverage.allRolesObserve = true " +
                        "or " +
					" exists ( " +
					" from " + "com.mitebex.apex.access.DefaultAdministrativeGroupImpl" + " ag " +
					" where ag = any elements(coverage.observers) and ag in (:targetRoles)) " +
					"or " +
                        " exists ( from " + Person.class.getName() + " as p1 " +
					" where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
                    additionalParameters.put("targetRoles", targetAdminRoles);
                    additionalParameters.put("targetUser", targetUser);
	        }
	        if(activeOnly){
	            // The status literal is concatenated into the HQL from Status.ACTIVE's text rather
	            // than bound as a parameter.
	            hibernateQueryUtil.and("coverage.status ='" + Status.ACTIVE +"'");
	        }
	        final Query countQuery = hibernateQueryUtil.getCountQuery();
            setParametersToQuery(countQuery, additionalParameters);

	        // The count is read before paging so the start row can be clamped: page 10 of 45 rows
	        // with size 20 asks for row 180, which becomes 45 and yields an empty page instead of
	        // an error.
	        size = ((Long) countQuery.uniqueResult()).intValue();

	        if(countOnly){
                page.setTotal(size);
                return page;
            }
            if (firstRecord > size) {
                firstRecord = size;
            }
	        final List<String> columnsToOrder = new ArrayList<String>();

	        // The sort column is picked by comparator class: one of the same class as GroupImpl's
	        // description, active or complete comparator maps to that field; anything else,
	        // including null, sorts by targetName.
	        if(comparator != null && comparator.getClass().equals(GroupImpl.getDescriptionComparator().getClass())){
	            columnsToOrder.add("description");
	        } else if(comparator != null && comparator.getClass().equals(GroupImpl.getActiveComparator().getClass())){
	            columnsToOrder.add("status");
	        } else if(comparator != null && comparator.getClass().equals(GroupImpl.getCompleteComparator().getClass())){
	            columnsToOrder.add("complete");
	        } else {
	            columnsToOrder.add("targetName");
	        }

            boolean order = true;
            // Only the exact label REVERSE sorts descending; any other value sorts ascending.
            if(!StringUtility.isEmptyString(sortDirectionLabel) && sortDirectionLabel.equals("REVERSE")){
                order = false;
            }
            hibernateQueryUtil.orderBy(columnsToOrder, order, true);
            final Query pageQuery = hibernateQueryUtil.getQuery();
            setParametersToQuery(pageQuery, additionalParameters);
            if (pageSize > 0) {
                pageQuery.setMaxResults(pageSize);
            }
            if (firstRecord > 0) {
                pageQuery.setFirstResult(firstRecord);
            }

            List<Object[]> objects = 
                HibernateCastUtil.list(pageQuery);
	        final List<Group> coverages = new ArrayList<Group>(objects.size());
	        // Each page row is an Object[] whose first element is the group.
	        for(Object[] objArray : objects) {
	            coverages.add((Group)objArray[0]);
	        }
	        page.setCoverages(coverages);
	        // Ceiling division. Example: 45 rows with page size 20 gives 2 full pages plus 1, so
	        // 3.
	        // A page size of zero or below means no row limit, so all rows fit on one page.
	        int numberOfPages = size > 0 ? 1 : 0;
	        if (pageSize > 0) {
	            numberOfPages = size / pageSize;
	            if(size % pageSize > 0) numberOfPages++;
	        }
	        page.setNumberOfPages(numberOfPages);
	        page.setTotal(size);
	        return page;
        }finally{
            // Runs even when the count or page query throws, undoing the enableFilter above.
            getSession().disableFilter("ExcludeRecipientsByIdFilter");
        }
    }

    /**
     * Parses each id with Long.valueOf into a HashSet, so duplicates collapse and a non-numeric id
     * throws NumberFormatException.
     */
    private Collection<Long> getLongIds(Collection<String> stringIds) {
        Collection<Long> ids = new HashSet<>();
        for (String id : stringIds) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }
    
    public void setSubscriptionDAO(final SubscriptionDAO subscriptionDAO) {
        this.subscriptionDAO = subscriptionDAO;
    }
    
    public ScenarioDAO getScenarioDAO() {
        return scenarioDAO;
    }
    
    public void setScenarioDAO(final ScenarioDAO scenarioDAO) {
        this.scenarioDAO = scenarioDAO;
    }
    
    public RebScenarioDAO getRebScenarioDAO() {
        return rebScenarioDAO;
    }

    public void setRebScenarioDAO(RebScenarioDAO rebScenarioDAO) {
        this.rebScenarioDAO = rebScenarioDAO;
    }

    /**
     * Get the log proxy object.
     * @return the log proxy object.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }


    @Override
    public boolean isOwnedTeamsEmpty(Group group) {

        // True when no team names this group as its owner.
        return (Long)getSession().createQuery(QUERY_COUNT_OWNED_TEAMS).setParameter("group",group).uniqueResult() <=0;
    }

    @Override
    public boolean checkIfHolidaySchedulesExists(long groupId) {              
        // True when at least one of the group's schedules holds a holiday container.
        return (Long)getSession().createQuery(COUNT_HOLIDAY_SCHEDULES_FOR_GROUP)
                .setParameter("groupId", groupId).uniqueResult() > 0;
      
    }

    @Override
    public int getActiveGroupCountByOrg(final Organization org) {
        final Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS_BY_ORG);
        query.setParameter("org", org);
        
        Long result = (Long)query.uniqueResult();
        // A null count result yields 0.
        if (result == null) return 0;
        return result.intValue();
    }

    @Override
    public Map<Long, Long> getActiveGroupCounts() {
        Map<Long, Long> counts = new HashMap<Long, Long>();
        // Organizations without live groups get no entry in the map rather than a zero.
        final Query q = getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS);
        List<Object[]> list = HibernateCastUtil.list(q);
        for (Object[] l : list) {
            counts.put((Long)l[0], (Long)l[1]);
        }
        
        return counts;
    }

    @Override
    public void delinkOneTimeExclusion(final DateRange dateRange) {
        // When enabled, the ExcludeDeletedCoverageTimeframes filter would restrict the bulk
        // update; it is disabled just for the update and enabled again only if it was on before.
        Filter filter = (Filter)getSession().getEnabledFilter("ExcludeDeletedCoverageTimeframes");
        if(filter != null) {
            getSession().disableFilter("ExcludeDeletedCoverageTimeframes");            
        }
        final Query query = getSession().createQuery(DELINK_ONETIME_EXCLUSION);
        query.setParameter("drngId", dateRange.getId());
        query.executeUpdate();
        if(filter != null) {
            getSession().enableFilter("ExcludeDeletedCoverageTimeframes");
        }
    }

    @Override
    public long purgeDeletedGroups(long retentionPeriod) {
        NativeQuery query = getSession().createNativeQuery(PURGE_DELETED_GROUPS);

        // The cutoff is the current GMT time minus retentionPeriod in milliseconds; for example a
        // retention of 604800000 (seven days) removes groups last updated at least seven days ago.
        final Date date = new Date((DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod));
        query.setParameter("date", date);

        // Returns the number of recipient rows deleted.
        return query.executeUpdate();
    }

    public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
        return messagePanelRecipientDAO;
    }

    public void setMessagePanelRecipientDAO(MessagePanelRecipientDAO messagePanelRecipientDAO) {
        this.messagePanelRecipientDAO = messagePanelRecipientDAO;
    }

    @Override
    public int getGroupMemberForExportCount(long groupId) {
        int count = 0;
        NativeQuery q = getSession().createNativeQuery(EXPORT_GROUP_BASE_DATA_COUNT_SQL);
        q.setParameter("groupId", groupId);
        // Need to cast depending on data type returned
        final Object result = q.uniqueResult();
        // The database may return the count as any Number subtype, so it is narrowed through
        // Number; a non-numeric result leaves the count at 0.
        if (result instanceof Number) {
            count = ((Number) result).intValue();
        }

        return count;
    }

    @Override
    public void loadGroupMembersForExport(long groupId, int startIdx, int pageSize, GroupMemberExportDTO exportDto, Person requestingUser, List<Long> rolesRequestingUserCanViewEdit, boolean isPhonExtensionEnabled) {
        // Order matters: the base rows are added to exportDto first, and the escalation, device
        // and person steps then read the team, device and person maps exportDto exposes and add
        // keys to the row maps held there.
        loadGroupBaseDataForExport(groupId, startIdx, pageSize, exportDto);
        loadTeamEscalationForGroupExport(exportDto);
        loadDeviceNameForGroupExport(exportDto);
        loadPersonDetailsForGroupExport(exportDto, requestingUser, rolesRequestingUserCanViewEdit, isPhonExtensionEnabled);
    }

    @Override
    public void updateExistingCoverageNames(long groupId, String existingName) {
        // Renames every live shift of the group that currently has existingName by appending an
        // underscore and its own id, with substr bounding the length; a shift named Day with id 42
        // becomes Day_42.
        Query q = getSession().createNativeQuery("UPDATE grp_tf SET name = substr(name || '_' || CAST(grp_tf_id AS varchar), 0, 100) WHERE grp_id = :grp_id AND name = :existing_name AND deleted_id = -1");
        q.setParameter("grp_id",groupId);
        q.setParameter("existing_name", existingName);
        q.executeUpdate();
    }

    private void loadGroupBaseDataForExport(long groupId, int startIdx, int pageSize, GroupMemberExportDTO exportDto) {
        NativeQuery q = getSession().createNativeQuery(EXPORT_GROUP_BASE_DATA_SQL);

        q.setParameter("groupId", groupId);

        // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the column aliases, and addScalar
        // fixes each column's Java type so ids arrive as Long whatever numeric type the database
        // returns.
        q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
        q.addScalar("GroupId", StandardBasicTypes.LONG);
        q.addScalar("GROUP_NAME", StandardBasicTypes.STRING);
        q.addScalar("GROUP_DESCRIPTION", StandardBasicTypes.STRING);
        q.addScalar("CoverageId", StandardBasicTypes.LONG);
        q.addScalar("GROUP_SHIFT_NAME", StandardBasicTypes.STRING);
        q.addScalar("TeamId", StandardBasicTypes.LONG);
        q.addScalar("recipientId", StandardBasicTypes.LONG);
        q.addScalar("RECIPIENT_TYPE", StandardBasicTypes.STRING);
        q.addScalar("TargetName", StandardBasicTypes.STRING);
        q.addScalar("SubTargetName", StandardBasicTypes.STRING);
        q.addScalar("TeamMemberSeqNum", StandardBasicTypes.LONG);

        // Zero or negative values mean no offset or no limit, matching the paging of the count
        // query's callers.
        if (startIdx > 0) {
            q.setFirstResult(startIdx);
        }
        if (pageSize > 0) {
            q.setMaxResults(pageSize);
        }

        List<Map<String, Object>> results = HibernateCastUtil.list(q);
        exportDto.addGroupData(results);
    }

    private void loadTeamEscalationForGroupExport(GroupMemberExportDTO exportDto) {

        // Layout read here: coverage id to team id to that team's member rows. One escalation
        // query runs per coverage, covering all of its teams.
        Map<Long, Map<Long, List<Map<String, Object>>>> teamsInGroup = exportDto.getTeamsInGroup();
        Set<Long> groupCoverageIds = teamsInGroup.keySet();
        // For each coverageId, just get the escalations for its teams
        for (Long coverageId : groupCoverageIds) {

            Set<Long> groupTeamIds = teamsInGroup.get(coverageId).keySet();
            if (groupTeamIds.isEmpty()) {
                continue; // The coverage has no team members, skip it
            }

            NativeQuery q = getSession().createNativeQuery(EXPORT_GROUP_TEAM_ESCALATION_SQL);

            q.setParameterList("groupTeamIds", groupTeamIds);

            q.addScalar("TEAM_ID", StandardBasicTypes.LONG);
            q.addScalar("ESCALATION_SEQ_NUM", StandardBasicTypes.LONG);
            q.addScalar("ESCALATION", StandardBasicTypes.LONG);

            List<Object[]> results = HibernateCastUtil.list(q);
            Map<Long, TeamEscalationList> teamIdEscalationMap = getTeamEscalationListsByIds(results);

            // Sum up the team's member's escalations
            for (Long teamId : groupTeamIds) {
                // Cumulative counter and next escalation sequence number for the team
                long cumulativeEscalation = 0;
                // Starting bounds of MIN and MAX let the first member with a sequence number
                // always consult the escalation list.
                long nextEscalationSeqNum = Long.MIN_VALUE;
                long lastEscalationSeqNum = Long.MAX_VALUE;
                TeamEscalationList teamEscalationList = teamIdEscalationMap.get(teamId);
                List<Map<String, Object>> teamMembers = teamsInGroup.get(coverageId).get(teamId);
                if (teamMembers != null) {
                    for (Map<String, Object> member: teamMembers) {
                        Long memberSeqNum = (Long) member.get("TeamMemberSeqNum");
                        if (memberSeqNum != null) {
                            // A forward-only cursor walks the members. Example: escalations seq 2
                            // = 10 and seq 5 = 15, members 1, 2, 3, 5, 6. Member 1 gets 0 and next
                            // becomes 2; member 2 adds 10; member 3 is below next 5 so keeps 10;
                            // member 5 adds 15 for 25; member 6 is above last 5 so keeps 25.
                            // Members without a sequence number get no value.
                            if (teamEscalationList != null &&
                                    memberSeqNum >= nextEscalationSeqNum &&
                                    memberSeqNum <= lastEscalationSeqNum) {
                                // Get the current cumulative escalation and next escalation sequence number
                                cumulativeEscalation = teamEscalationList.getCumulativeEscalation(memberSeqNum);
                                nextEscalationSeqNum = teamEscalationList.getNextEscalationSeqNum();
                                lastEscalationSeqNum = teamEscalationList.getLastEscalationSeqNum();
                            }
                            // set the cumulative escalation value at the team member
                            member.put("GROUP_TEAM_MEMBER_ESCALATION_TIME", cumulativeEscalation);
                        }
                    } // team member loop
                }
            }//Each team in the group
        }//Each coverage in the group
    }

    /**
     * Groups the escalation rows by team id, each team getting its own TeamEscalationList with
     * fresh cursor state.
     */
    private Map<Long, TeamEscalationList> getTeamEscalationListsByIds(List<Object[]> results) {

        Map<Long, TeamEscalationList> teamIdEscalationMap = new HashMap<Long, TeamEscalationList>();

        for (Object[] teamEscalation : results) {
            Long teamId = (Long) teamEscalation[0];
            if (!teamIdEscalationMap.containsKey(teamId)) {
                teamIdEscalationMap.put(teamId, new TeamEscalationList());
            }
            long seqNum = (Long) teamEscalation[1];
            long escalation = (Long) teamEscalation[2];
            teamIdEscalationMap.get(teamId).addEscalation(seqNum, escalation);
        }

        return teamIdEscalationMap;
    }
    
   private void loadDeviceNameForGroupExport(GroupMemberExportDTO exportDto) {

        // Device rows keyed by device id; one query fetches details for all of them, and each
        // detail is written into every row map that uses that device.
        Map<Long, List<Map<String, Object>>> deviceDataMap = exportDto.getDevicesInGroup();
        if (!deviceDataMap.isEmpty()) {
            List<Long> deviceIds = new ArrayList<Long>(deviceDataMap.keySet());
            NativeQuery q = getSession().createNativeQuery(EXPORT_GROUP_DEVICE_NAME_SQL);
            q.setParameterList("deviceIds", deviceIds);

            q.addScalar("DEVICE_ID", StandardBasicTypes.LONG);
            q.addScalar("DEVICE_NAME", StandardBasicTypes.STRING);
            q.addScalar("DEVICE_DESCRIPTION", StandardBasicTypes.STRING);
            q.addScalar("DEVICE_TYPE", StandardBasicTypes.STRING);
            q.addScalar("ORG_DEVICE_NAME", StandardBasicTypes.STRING);
            q.addScalar("USER_ID", StandardBasicTypes.LONG);
            q.addScalar("STATUS", StandardBasicTypes.STRING);
            q.addScalar("TEST_STATUS", StandardBasicTypes.STRING);

            List<Object[]> results = HibernateCastUtil.list(q);

            for (Object[] result: results) {
                Long deviceId = (Long) result[0];
                String deviceName = (String) result[1];
                String deviceDescript = (String) result[2];
                String deviceType = (String) result[3];
                String orgDeviceName = (String) result[4];
                Long userId = (Long) result[5];
                String status = (String) result[6];
                String testStatus = (String) result[7];
                List<Map<String, Object>> deviceDataList = deviceDataMap.get(deviceId);
                for (Map<String, Object> deviceData: deviceDataList) {
                    // RECIPIENT_NAME comes from the SQL concatenation of the owner's name and the
                    // organization's device name.
                    deviceData.put("RECIPIENT_NAME", deviceName);

                    // For fax, voice, text phone and voice IVR devices the description is replaced
                    // by the PersonDAO device value for the owner when one exists; that lookup
                    // runs once per row map of the device.
                    if(Arrays.asList(DeviceType.FAX.getName(), DeviceType.VOICE.getName(), DeviceType.TEXT_PHONE.getName(), DeviceType.VOICE_IVR.getName()).contains(deviceType)){
                        String deviceDescription = getPhoneNumberWithCountryCode(orgDeviceName, userId);
                        deviceDescript = deviceDescription != null ? deviceDescription : deviceDescript;
                    }
                    deviceData.put(orgDeviceName, deviceDescript);
                    // Status and test status go under keys formatted from the DTO's format strings
                    // with the org device name as argument {0}, while the description goes under
                    // the org device name itself.
                    deviceData.put(MessageFormat.format(exportDto.getDeviceStatusStringFormat(), orgDeviceName), status);
                    deviceData.put(MessageFormat.format(exportDto.getValidDeviceStringFormat(), orgDeviceName), testStatus);
                }
            }
        }
    }

   /**
    * Loads export device data for just this user and returns the value stored under orgDeviceName;
    * null when the DAO returns nothing.
    */
   private String getPhoneNumberWithCountryCode(String orgDeviceName, Long userId){

        List<Long> tempUserList = new ArrayList<Long>();
        tempUserList.add(userId);
        Map<String, Map<String, String>> list = personDAO.loadExportUserDeviceData(tempUserList);
        if(list != null && !list.isEmpty()) {
                Map<String, String> details = list.get(Long.toString(userId));
                 String deviceDescript = details.get(orgDeviceName);
                return deviceDescript;
        }
        return null;

    }

   /**
    * Merges base data, supervisors, devices and custom fields into each person row. Device and
    * custom field values are masked when the person is outside the set the requesting user may see
    * by role or supervision, and device values are also masked when the user lacks the device view
    * permission for that person. Masking happens before the values are copied into the rows.
    */
   @VisibleForTesting
   void loadPersonDetailsForGroupExport(GroupMemberExportDTO exportDto, Person requestingUser, List<Long> rolesRequestingUserCanViewEdit, boolean isPhoneExtensionEnabled) {
        Map<Long, List<Map<String, Object>>> personDataMap = exportDto.getPersonsInGroup();
        if (!personDataMap.isEmpty()) {
            List<Long> personIds = new ArrayList<Long>(personDataMap.keySet());

            Map<String, Map<String, String>> personBaseDataMap = loadPersonBaseDataForGroupExport(personIds);
            Map<String, String> personSupervisorMap = getPersonDAO().loadExportUserSupervisorData(personIds);
            // This fresh map receives the DAO's device data, so the masking puts below replace
            // entries here rather than in the map PersonDAO returned.
            Map<String, Map<String, String>> personDeviceMap = new HashMap<>();

            // personIds is non-empty here, so this returns a list rather than null.
            List<Long> personIdsWithRolesRequestingUserCanViewEdit = getPersonThatRequestingUserCanSee(requestingUser, rolesRequestingUserCanViewEdit, personIds);
            Map<String, Map<String, String>> personCustomFieldMap = getPersonDAO().loadExportUserCustomFieldsData(personIds);
            personDeviceMap.putAll(getPersonDAO().loadExportUserDeviceData(personIds));

            for(Long personId : personIds) {
                String personIdString = personId.toString();
                if(!personIdsWithRolesRequestingUserCanViewEdit.contains(personId)) {
                    personDeviceMap.put(personIdString, maskDeviceData(personDeviceMap.get(personIdString)));
                    personCustomFieldMap.put(personIdString, maskCustomFieldData(personCustomFieldMap.get(personIdString)));
                }
                // A second, independent check: even a visible person's device values are masked
                // when userCanViewDevices fails.
                if(!userCanViewDevices(requestingUser, personId)){
                    personDeviceMap.put(personIdString, maskDeviceData(personDeviceMap.get(personIdString)));
                }
                List<Map<String, Object>> personDataList = personDataMap.get(personId);
                for (Map<String, Object> personData: personDataList) {
                    String personIdStr = String.valueOf(personId);

                    Map<String, String> personBaseData = personBaseDataMap.get(personIdStr);
                    if (personBaseData != null) {
                        personData.putAll(personBaseData);
                    }

                    String supervisor = personSupervisorMap.get(personIdStr);
                    if (!StringUtility.isEmptyString(supervisor)) {
                        personData.put("PERSON_SUPERVISORS", supervisor);
                    }

                    Map<String, String> deviceNameValueMap = personDeviceMap.get(personIdStr);
                    if (deviceNameValueMap != null) {
                        Set<Map.Entry<String, String>> entrySet = deviceNameValueMap.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            String deviceName = entry.getKey();
                            String deviceValue = entry.getValue();
                            // Example: with extensions off, "555 0100 ext: 42" becomes "555 0100".
                            if (!isPhoneExtensionEnabled && deviceValue != null) {
                                // This regex pattern is intended to remove the phone number extension.
                                deviceValue = deviceValue.replaceAll("(?:\\sext:\\s*(\\d{0,10}))?","");
                            }
                            personData.put(deviceName, deviceValue);
                        }
                    }

                    if (personCustomFieldMap != null) {
                        Map<String, String> customFieldNameValueMap = personCustomFieldMap.get(personIdStr);
                        if (customFieldNameValueMap != null) {
                            personData.putAll(customFieldNameValueMap);
                        }
                    }
                }
            }
        }
   }

   /**
    * Checks the permissions to determine if the person can view devices for the specified person.
    * @param requestingUser the person requesting to view the device
    * @param personId the person ID to check the permissions for
    * @return boolean indicating if the person can view the devices
    */
   private boolean userCanViewDevices(Person requestingUser, Long personId) {
      Preconditions.checkNotNull(requestingUser, "Missing 'requestingUser'.");

      // A user looking at their own devices needs view.screen.MyDevices; looking at anyone else's
      // needs view.screen.UserDevices.
      return (requestingUser.getId() == personId && userHasPermission(requestingUser, "view.screen.MyDevices"))
            || (requestingUser.getId() != personId && userHasPermission(requestingUser, "view.screen.UserDevices"));
   }

   /**
    * Returns if the person has a specific permission.
    * @param person the person to determine if has a specific permission
    * @param permissionName the permission they should be checked for
    * @return boolean indicating if the person has a specific permission
    */
   private boolean userHasPermission(Person person, String permissionName) {
      Preconditions.checkNotNull(person, "Missing 'person'.");
      Preconditions.checkNotNull(permissionName, "Missing 'permissionName'.");

      // Exact, case-sensitive name match against the person's permissions.
      return person.getPermissions().stream().anyMatch((Permission permission) -> permissionName.equals(permission.getName()));
   }

   /**
    * Masks the device data if the map is not null.
    * @param deviceMap map containing device data
    * @return a map of masked device data or null
    */
   @VisibleForTesting
   Map<String, String> maskDeviceData(Map<String, String> deviceMap){
        if(deviceMap == null) {
            return null;
        }

        // Works on a copy so the caller's map is unchanged. Keys ending in Status or Valid keep
        // their values; every other value becomes MASK_STRING, so {Work Phone=555 0100, Work Phone
        // Status=Active} becomes {Work Phone=*, Work Phone Status=Active}.
        Map<String, String> resultMap = new HashMap<>(deviceMap);
        for(Map.Entry<String, String> kvp : resultMap.entrySet()) {
            String key = kvp.getKey();
            if(!key.endsWith("Status") && !key.endsWith("Valid")) {
                kvp.setValue(MASK_STRING);
            }
        }
        return resultMap;
   }

    /**
     * Masks the custom field data if the map is not null.
     * @param customFieldMap map containing custom field data
     * @return a masked custom fields data or null
     */
   @VisibleForTesting
   Map<String, String> maskCustomFieldData(Map<String, String> customFieldMap) {
       if(customFieldMap == null) {
            return null;
        }

        // Copy with every value replaced by MASK_STRING; the keys stay, so the export columns are
        // still filled.
        Map<String, String> resultMap = new HashMap<>(customFieldMap);
        for(Map.Entry<String, String> kvp : resultMap.entrySet()) {
           kvp.setValue(MASK_STRING);
        }
        return resultMap;
   }

    /**
     * Returns person id as text mapped to first name, last name and site name; a null or empty
     * list returns an empty map without a query. String keys line up with the personIdStr lookups
     * in loadPersonDetailsForGroupExport.
     */
    private Map<String, Map<String, String>>  loadPersonBaseDataForGroupExport(List<Long> personIds) {
        Map<String, Map<String, String>> personBaseDataMap = new HashMap<>();
        if (personIds != null && !personIds.isEmpty()) {

            NativeQuery q = getSession().createNativeQuery(EXPORT_GROUP_PERSON_BASE_DATA_SQL);
            q.setParameterList("personIds", personIds);
            q.addScalar("recipientId", StandardBasicTypes.LONG);
            q.addScalar("PERSON_FIRST_NAME", StandardBasicTypes.STRING);
            q.addScalar("PERSON_LAST_NAME", StandardBasicTypes.STRING);
            q.addScalar("PERSON_SITE_NAME", StandardBasicTypes.STRING);

            List<Object[]> results = HibernateCastUtil.list(q);

            for (Object[] data: results) {
                Long personId = (Long) data[0];
                String personFirstName = (String) data[1];
                String personLastName = (String) data[2];
                String personSite = (String) data[3];

                Map<String, String> map = new HashMap<String, String>();
                map.put("PERSON_FIRST_NAME", personFirstName);
                map.put("PERSON_LAST_NAME", personLastName);
                map.put("PERSON_SITE_NAME", personSite);

                personBaseDataMap.put(String.valueOf(personId), map);
            }
        }
        return personBaseDataMap;

    }

    /**
     * Get the list of person IDs from the given list of person IDs for which the requesting user
     * is either their supervisor, or the user is one of the roles who are allowed to view the person.
     * Company admins and super admins can see all given person IDs.
     *
     * @param requestingUser the requesting user
     * @param rolesRequestingUserCanViewEdit the list of role IDs that the requesting user is given the permission to view or edit
     * @param personIds the list of person IDs to check
     * @return the list of person IDs that the requesting user can see
     */
    List<Long> getPersonThatRequestingUserCanSee(Person requestingUser, List<Long> rolesRequestingUserCanViewEdit, List<Long> personIds) {
        // Returns null for a null or empty list, the same list object for company and super
        // admins, and otherwise a new list built from the database rows.
        List<Long> visiblePersonIds = null;
        if (personIds != null && !personIds.isEmpty()) {
            if (requestingUser.isCompanyAdmin() || requestingUser.isSuperAdmin()) {
                visiblePersonIds = personIds;
            } else {
                visiblePersonIds = new ArrayList<>();
                long requestingUserId = requestingUser.getId();

                // An empty role list cannot be bound to an IN clause, so the roles part
                // of the SQL is only added when there are roles.
                boolean areRolesEmpty = rolesRequestingUserCanViewEdit == null || rolesRequestingUserCanViewEdit.isEmpty();
                // With roles the text reads SELECT DISTINCT PERSON_ID FROM (supervisee query UNION
                // roles query) rs; without roles only the supervisee query sits inside the derived
                // table.
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT DISTINCT PERSON_ID FROM (");
                sql.append(GET_PERSON_SUPERVISEE_ID_SQL);
                if (!areRolesEmpty) {
                    sql.append(" UNION ");
                    sql.append(GET_PERSON_ID_WITH_ROLES_SQL);
                }
                sql.append(") rs");

                NativeQuery q = getSession().createNativeQuery(sql.toString());
                if (!areRolesEmpty) {
                    q.setParameterList("roleIds", rolesRequestingUserCanViewEdit);
                }
                q.setParameterList("personIds", personIds);
                q.setParameter("supervisorId", requestingUserId);

                q.addScalar("PERSON_ID", StandardBasicTypes.LONG);

                List<Long> results = HibernateCastUtil.list(q);
                for (Long result : results) {
                    visiblePersonIds.add(result);
                }

                // The requesting user sees themself whenever their id is in the list.
                if (personIds.contains(requestingUserId)) {
                    visiblePersonIds.add(requestingUserId);
                }
            }
        }
        return visiblePersonIds;
    }

    /**
     * Holds one page result; the getter returns a copy and the setter replaces the contents, so
     * callers cannot change the page's list through either.
     */
    static class CoveragePageImpl implements CoveragePage{
        private final List<Group> coverages = new ArrayList<Group>();
        private int numberOfPages;
        private int total;
        
        @Override
        public List<Group> getCoverages() {
            return new ArrayList<Group>(coverages);
        }
        
        public void setCoverages(@NotNull List<Group> coverages) {
            this.coverages.clear();
            this.coverages.addAll(coverages);            
        }
        
        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }
        
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        @Override
        public int getTotal() {
            return total;
        }

        public void setTotal(final int total) {
            this.total = total;
        }                
    }


    /**
     * Running total over one team's escalation steps. listIdx and cumulativeEscalation persist
     * between calls, so getCumulativeEscalation expects non-decreasing sequence numbers.
     */
    class TeamEscalationList {
        private List<TeamEscalation> teamEscalationList = new ArrayList<TeamEscalation>();
        private long cumulativeEscalation = 0;
        private int listIdx = 0;

        public TeamEscalationList() {}

        /**
         * Sorting after each insert keeps the steps in sequence order even if rows arrive
         * unordered.
         */
        public void addEscalation(Long seqNum, Long escalation) {
            teamEscalationList.add(new TeamEscalation(seqNum, escalation));
            // Ensure the list is sorted
            Collections.sort(teamEscalationList);
        }

        /**
         * Adds every not yet consumed step with sequence number up to seqNum and returns the total
         * so far. Example: steps 2=10 and 5=15; a call with 3 returns 10, a later call with 7
         * returns 25.
         */
        public long getCumulativeEscalation(long seqNum) {

            int size = teamEscalationList.size();
            while (listIdx < size) {
                TeamEscalation teamEscalation = teamEscalationList.get(listIdx);
                long escalationSeqNum = teamEscalation.getSequenceNumber();
                if (escalationSeqNum > seqNum) {
                    break;
                }
                cumulativeEscalation += teamEscalation.getEscalation();
                listIdx++;
            }

            return cumulativeEscalation;
        }

        /**
         * Sequence number of the next unconsumed step, or of the last step once all are consumed;
         * -1 for an empty list.
         */
        public long getNextEscalationSeqNum() {
            long seqNum = -1;
            if (!teamEscalationList.isEmpty()) {
                int nextIdx = listIdx;
                if (listIdx >= teamEscalationList.size()) {
                    // return the last seq number if list index is outside range
                    nextIdx = teamEscalationList.size() - 1;
                }
                seqNum = teamEscalationList.get(nextIdx).getSequenceNumber();
            }
            return seqNum;
        }

        /**
         * Highest sequence number, or -1 when empty.
         */
        public long getLastEscalationSeqNum() {
            long seqNum = -1;
            if (!teamEscalationList.isEmpty()) {
                seqNum = teamEscalationList.get(teamEscalationList.size() - 1).getSequenceNumber();
            }
            return seqNum;
        }
    }

    /**
     * One escalation step: a sequence number and the amount added to the running total from that
     * member on.
     */
    private class TeamEscalation implements Comparable<TeamEscalation> {

        private long seqNum = 0;
        private long escalation = 0;

        public TeamEscalation(Long seqNum, Long escalation) {
            this.seqNum = seqNum;
            this.escalation = escalation;
        }

        public Long getSequenceNumber() {
            return seqNum;
        }

        public Long getEscalation() {
            return escalation;
        }

        /**
         * Orders by sequence number only; the escalation value plays no part, so two steps with
         * equal numbers compare as equal.
         */
        @Override
        public int compareTo(TeamEscalation teamEscalation) {
            int result = 0;
            if (seqNum < teamEscalation.getSequenceNumber()) {
                result = -1;
            } else if (seqNum > teamEscalation.getSequenceNumber()) {
                result = 1;
            }
            return result;
        }
    }
}
