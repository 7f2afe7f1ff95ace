/*
 * Reads and writes audit records through the Hibernate session from GenericDAOImpl. Save methods
 * persist AuditEvent entities, and HQL queries fetch synchronizer, process, phone call, provider
 * and notification audit entities. Native SQL builds event report rows, notification trees and
 * paging positions. Most native queries are assembled as strings, then pointed at archive tables
 * with a "_arc" suffix or by replacing audit_evs_all with audit_evs_all_arc, and narrowed to the
 * event's company unless forMSPSupport is set. Report, count and paging queries exclude the types
 * from getFilterTypes, which reads a per-organization constant through the injected
 * CompanyConstantService, so that service must be set before they run.
 */
package com.mitebex.apex.dao.hibernate;

import static com.mitebex.apex.database.HibernateCastUtil.list;
import static com.mitebex.apex.database.HibernateCastUtil.listFirst;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.AuditEvent;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.audit.messages.RebResponseActionMessage;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.RecipientNameUtility;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.GroupableRecipientImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerRowStatusCount;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.web.reports.AuditReportRow;
import com.mitebex.apex.web.reports.NotificationReportRow;
import com.mitebex.foundation.log.FormattedLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.validation.ValidationHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.Interval;

/**
 * Relies on GenericDAOImpl for getSession, saveOrUpdateAll and flush. Queries are built per call
 * from local strings and static fragments, and the only instance field is the injected
 * CompanyConstantService, so no query result is kept between calls.
 */
public class AuditDAOImpl extends GenericDAOImpl implements AuditDAO
{
    private static final FormattedLogging logger = FormattedLogging.getLogger(AuditDAOImpl.class);

    /**
     * Used as both fetch size and row limit by the "latest" lookups, so after a descending sort
     * only the newest row comes back.
     */
    private static final int MAX_RESULT = 1;

    /**
     * The named parameter "eventId" shared by several HQL and native queries; it must match the
     * ":eventId" placeholder text exactly or binding fails.
     */
    private static final String EVENT_ID = "eventId";
    private static final String TIMESTAMP = "timestamp";

    /**
     * JDBC fetch size for the raw statements run through doWork, and also the row cap that
     * getEventAuditData passes as its page size.
     */
    private static final int FETCH_SIZE_LARGE_BATCH = 1000;

    /**
     * Newest first; callers cap the result at MAX_RESULT rows, so the first row is the most recent
     * event for the provider.
     */
    private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT =
            "from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event " +
            "where audit_event.userServiceProviderId = :userServiceProviderId " +
            "order by audit_event.timestamp desc ";

    private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT =
            "from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event " +
            "where audit_event.protocolProviderId = :protocolProviderId " +
            "order by audit_event.timestamp desc ";

    /**
     * HQL over the Organization entity, used only by getOrgId to turn an organization name into
     * its id.
     */
    private static final String QUERY_ORG_ID =
            "SELECT o.id " +
            "FROM Organization o " +
            "WHERE o.name = :orgName";

    /**
     * Placeholder tokens that are swapped with String.replace for a comparison operator or an
     * ORDER BY clause before the query is created; if one is left in, the SQL cannot be parsed.
     */
    private static final String TIMEORID_COMPARATOR = "{timeOrIdComparator}";

    private static final String ORDER_BY = "{orderby}";

    /**
     * Matches audit rows by their own notificationId; the type is bound as the enum value, not as
     * a string.
     */
    private static final String QUERY_NOTIFICATION_AUDIT_EVENT =
            "from " + NotificationAuditEvent.class.getName() +
            " audit_event " +
            "where audit_event.apAuditEventType = :auditEventType " +
            " and audit_event.notificationId = :ntfnid ";

    /**
     * Same as the query above but matches parentNotificationId, so it returns audits of the child
     * notifications of the given one.
     */
    private static final String QUERY_CHILD_NOTIFICATION_AUDIT_EVENT =
            "from " + NotificationAuditEvent.class.getName() +
            " audit_event " +
            "where audit_event.apAuditEventType = :auditEventType " +
            " and audit_event.parentNotificationId = :ntfnid ";

    /**
     * The REB_RESPONSE_ACTION type is concatenated into the SQL literal through the enum's
     * toString. Rows are newest first, so the first row is the latest non-null token message for
     * the event.
     */
    private static final String QUERY_LAST_REB_FILLCOUNT_RESPONSE_MESSAGE =
            "select token_msg from audit_evs_all " +
            "where ev_id = :eventId and ap_audit_ev_type = '" + TelviRoAuditEventType.REB_RESPONSE_ACTION + "' " +
            "and token_msg is not null order by creation_date desc";

    /**
     * Yields a row when the event has a DELINK_NOTIFICATION_EXCLUDE_LIST audit whose recipient is
     * neither the user nor any of the user's devices whose deleted_id is -1.
     */
    public static final String QUERY_VERIFY_DELINK_EVENT = " " +
            "SELECT 1 " +
            "FROM audit_evs_all " +
            " WHERE ev_id = :eventId " +
            " AND ap_audit_ev_type='DELINK_NOTIFICATION_EXCLUDE_LIST' " +
            " AND recipient_id != :userId " +
            " AND recipient_id NOT IN (SELECT dvc_id " +
                        "FROM dvc " +
                        "WHERE dvc.person_id = :userId AND dvc.deleted_id = -1)";

    /**
     * Returns up to two exclude-list rows for a root notification, earliest insert_order first,
     * with ap_audit_msg aliased as targetname; getDelinkAllExceptMeRecipientId decides by how many
     * rows come back.
     */
    public static final String QUERY_GET_DELINK_EVENT_RECIP_ID = " " +
            "SELECT recipient_id, " +
            "        ap_audit_msg as targetname " +
            " FROM audit_evs_all " +
            " WHERE root_ntfn_id = :sourceNtfnId " +
            " AND ap_audit_ev_type='DELINK_NOTIFICATION_EXCLUDE_LIST' " +
            " ORDER BY insert_order ASC " +
            " LIMIT 2 ";

    /**
     * Injected through setCompanyConstantService; read by getFilterTypes, so every report, count
     * and paging query depends on it being set.
     */
    private CompanyConstantService companyConstantService;

    /**
     * A null event throws TelviRoCouldNotSaveOrUpdateException instead of reaching the session.
     */
    @Override
    public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
        // Throw exception if null AuditEvent
        if (auditEvent == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null AuditEvent.");
        }

        // saveOrUpdate (Generic approach.)
        getSession().saveOrUpdate(auditEvent);
    }

    /**
     * Runs the same null check and session save as saveOrUpdateAuditEvent. The row reaches the
     * database only when the session flushes, for example through waitForPersist.
     */
    @Override
    public void saveOrUpdateNow(AuditEvent auditEvent) {
        // Does not flush yet...
        saveOrUpdateAuditEvent(auditEvent);
    }

    /**
     * A null collection throws, and an empty one returns without touching the session. Otherwise
     * every element goes through saveOrUpdateAll, which does not repeat the per-element null check
     * done in saveOrUpdateAuditEvent.
     */
    @Override
    public void saveOrUpdateAuditEvents(Collection<AuditEvent> auditEvents) {
        // Throw exception if null collection
        if (auditEvents == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null Collection<AuditEvent>.");
        }

        // If trying to persist an empty collection, just return without error.
        if (auditEvents.isEmpty())
        {
            return;
        }

        // saveOrUpdate (Generic approach.)
        saveOrUpdateAll(auditEvents);
    }

    /**
     * Same contract as saveOrUpdateAuditEvents: null throws, empty is a no-op, and nothing is
     * flushed here.
     */
    @Override
    public void saveOrUpdateAuditEventsImmediately(Collection<AuditEvent> events) {
        // Does not flush yet...
        saveOrUpdateAuditEvents(events);
    }

    /**
     * Throws TelviRoNotFoundException when no organization has this name.
     */
    private long getOrgId(String orgName) {
        Query query = getSession().createQuery(QUERY_ORG_ID);
        query.setParameter("orgName", orgName);
        // uniqueResult throws NonUniqueResultException if more than one organization carries the
        // name; zero matches gives null and leads to TelviRoNotFoundException below.
        Long result = (Long)query.uniqueResult();
        if (result == null) {
            throw new TelviRoNotFoundException();
        } else {
            return result.longValue();
        }
    }

    /**
     * Returns synchronizer-level audit events whose synchronization name also appears in an
     * organization-level audit for the named organization, oldest first with ties broken by name.
     * The subquery narrows the organization audits by their mapped class value
     * 'AUDIT_SYNC_ORG_EVS'.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String organization) {
        Query query;

        query = getSession().createQuery(
        "select sae from com.mitebex.apex.audit.SynchronizerAuditEvent as sae " +
        "where sae.syncLevel = :syncLevel " +
        "  and sae.synchronizationName in (" +
        "    select soae.synchronizationName " +
        "    from SynchronizerOrganizationAuditEvent as soae " +
        "    where soae.class = 'AUDIT_SYNC_ORG_EVS' " +
        "      and soae.syncLevel = :orgSyncLevel " +
        "      and soae.orgId = :organization " +
        " ) " +
        " order by sae.timestamp asc, sae.synchronizationName");
        query.setParameter("syncLevel", TelviRoSyncLevelType.SYNCHRONIZER.name());
        query.setParameter("orgSyncLevel", TelviRoSyncLevelType.ORGANIZATION.name());
        // getOrgId runs before the query, so an unknown organization name throws
        // TelviRoNotFoundException and no synchronizer query is issued.
        query.setParameter("organization", getOrgId(organization));

        return (List<SynchronizerAuditEvent>)HibernateCastUtil.list(query);
    }

    /**
     * Passing start index 0 means getEventLogData skips setFirstResult, so the result is the first
     * batch of the report in ascending order.
     */
    @Override
    public List<AuditReportRow> getEventAuditData(Event event, TimeZone timezone, boolean forMSPSupport, boolean isArchivedEvent) {
        // Returns only the first FETCH_SIZE_LARGE_BATCH rows, in ascending order
        return getEventLogData(event, forMSPSupport, isArchivedEvent, 0, FETCH_SIZE_LARGE_BATCH, true);
    }

    /**
     * Maps each parent notification id of the event to its child ids. A child is filed under its
     * live parent (live_ntfn.dvc_ntfn_id) when there is one, otherwise under
     * recipient_ntfn.parent_ntfn_id, and rows with neither are dropped. Example: row (5, 2, null)
     * gives 2 -> [5]; row (7, 2, 9) gives 9 -> [7].
     */
    @Override
    public Map<Long, List<Long>> getNotificationIdTree(Event event, boolean isArchiveReport) {
        // With the archive flag, all three joined tables switch to their _arc counterparts
        // together, so live and archived tables are never mixed in one query.
        String tableSuffix = isArchiveReport ? "_arc" : "";

        String query =
            "select n.ntfn_id, r.parent_ntfn_id, l.dvc_ntfn_id\n" +
            "from ntfn" + tableSuffix + " n \n" +
            "  left join recipient_ntfn" + tableSuffix + " r on n.ntfn_id = r.ntfn_id \n" +
            "  left join live_ntfn" + tableSuffix + " l on n.ntfn_id = l.ntfn_id \n" +
            "where n.ev_id = ? \n" +
            "order by r.parent_ntfn_id, dvc_ntfn_id ";

        // Declared final so the work lambda can fill it; it is complete once doWork returns.
        final Map<Long, List<Long>> results = new HashMap<Long, List<Long>>();

        // doWork hands over the session's own JDBC connection, so this raw statement runs in the
        // session's current transaction; try-with-resources closes the statement and result set
        // but leaves the connection to Hibernate.
        getSession().doWork(connection -> {
            try (PreparedStatement st = connection.prepareStatement(query)) {
            // The single positional parameter is the event id; it is the only placeholder in the
            // query.
            st.setObject(1, event.getId());
            st.setFetchSize(FETCH_SIZE_LARGE_BATCH);
            try (ResultSet rs = st.executeQuery()) {

            while (rs.next()) {
                Long child = rs.getLong(1);

                // getLong returns 0 for SQL NULL, so wasNull must be checked straight after each
                // read; without it a missing parent would be filed under id 0.
                Long directParent = rs.getLong(2);
                if (rs.wasNull()) directParent = null;

                Long liveParent = rs.getLong(3);
                if (rs.wasNull()) liveParent = null;

                // The live parent takes precedence over the direct parent when both are present.
                if (liveParent != null) {
                    append(child, liveParent, results);
                } else if (directParent != null) {
                    append(child, directParent, results);
                }
            }
            }
            }
        });

        return results;
    }

    /**
     * Appends the company in brackets after the person name. Example: ("C", "A", "B") gives "A B
     * [C]"; with an empty company it is just "A B".
     */
    private String getRecipientOwnerDescription(String companyName, String firstName, String lastName) {
        StringBuilder description = new StringBuilder(getRecipientOwnerDescription(firstName, lastName));
        if (!StringUtility.isEmptyString(companyName))
            description.append(" [").append(companyName).append("]");
        return description.toString();
    }

    /**
     * Each part is added only when non-empty. Example: ("A", "B") gives "A B"; (null, "B") gives "
     * B" with a leading space; both empty gives "".
     */
    private String getRecipientOwnerDescription(String firstName, String lastName) {
        StringBuilder description = new StringBuilder();
        if (!StringUtility.isEmptyString(firstName))
            description.append(firstName);
        if (!StringUtility.isEmptyString(lastName))
            description.append(" ").append(lastName);
        return description.toString();
    }

    /**
     * Prefers table summary audits. When there are none, it builds table rows from table-level
     * audits. It then adds counts from row-level COMPLETE audits and field-level PARTIAL_FAILURE
     * audits through applyRowResults. The summary path returns param1 to param3 as stored and
     * makes no count queries.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizationName) {
        // First check for table summary audits
        Query aggregatedQuery = getSession().createQuery(
                "select new com.mitebex.apex.model.reports.SynchronizerTableAuditRow (" +
                "  sat.synchronizationName," +
                "  sat.direction," +
                "  sat.orgName," +
                "  sat.timestamp," +
                "  sat.tableName," +
                "  sat.param1 " +
                ", sat.param2 " +
                ", sat.param3  " +
                ") " +
                "from com.mitebex.apex.audit.SynchronizerTableSummaryAuditEvent sat " +
                "where sat.synchronizationName = :synchronizationName " +
                "order by sat.tableName");
        aggregatedQuery.setParameter("synchronizationName", synchronizationName);
        List<SynchronizerTableAuditRow> results = list(aggregatedQuery);

        // The fallback and both count merges run only when no summary row exists for the
        // synchronization name.
        if (results.isEmpty()) {
            // This may be captured by the legacy synchronizer
            Query query = getSession().createQuery(
                "select new com.mitebex.apex.model.reports.SynchronizerTableAuditRow (" +
                "  sat.synchronizationName," +
                "  sat.direction," +
                "  o.name," +
                "  sat.processDate," +
                "  sat.tableName," +
                "  sat.status  " +
                ") " +
                "from com.mitebex.apex.audit.SynchronizerTableAuditEvent sat, " +
                "    Organization o " +
                "where sat.synchronizationName = :synchronizationName " +
                " and sat.syncLevel = :syncLevel  " +
                " and sat.status is not null " +
                " and sat.orgId = o.id " +
                "order by sat.orgId, sat.tableName");
            query.setParameter("synchronizationName", synchronizationName);
            // Only table-level rows with a status are kept, and each is joined to Organization for
            // the org name, so rows whose orgId matches no organization drop out.
            query.setParameter("syncLevel", TelviRoSyncLevelType.TABLE.name());
            results = list(query);

            // Counts row-level COMPLETE audits grouped by organization name, table and status. The
            // ordering is what lets applyRowResults merge these counts with the table rows in a
            // single forward pass.
            Query rowStatusQuery = getSession().createQuery(
                            "select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount(" +
                            "           o.name, " +
                            "            rae.tableName, " +
                            "            rae.status, " +
                            "            count(*)) " +
                            "      from com.mitebex.apex.audit.SynchronizerRowAuditEvent rae, " +
                            "           Organization o " +
                            "      where rae.synchronizationName = :synchronizationName " +
                            "        and rae.syncLevel = :syncLevel " +
                            "        and rae.status is not null " +
                            "       and rae.syncAuditEventType = :evType " +
                            "       and o.id = rae.orgId " +
                            "     group by o.name, rae.tableName, rae.status " +
                            "      order by o.name, rae.tableName, rae.status");

            rowStatusQuery.setParameter("synchronizationName", synchronizationName);
            rowStatusQuery.setParameter("syncLevel", TelviRoSyncLevelType.ROW.name());
            rowStatusQuery.setParameter("evType", TelviRoSyncAuditEventType.COMPLETE.name());

            List<SynchronizerRowStatusCount> rowResults = list(rowStatusQuery);
            // Called before the partial-failure merge, so both sets of counts are applied to the
            // same table rows one after the other.
            applyRowResults(results, rowResults);

            // Counts only field-level audits whose status is PARTIAL_FAILURE, grouped and ordered
            // the same way as the row counts.
            Query partialStatusQuery = getSession().createQuery(
                            "select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount(" +
                            "               o.name, " +
                            "             fae.tableName, " +
                            "             fae.status, " +
                            "            count(*)) " +
                            "       from com.mitebex.apex.audit.SynchronizerFieldAuditEvent fae, " +
                            "            Organization o " +
                            "       where fae.synchronizationName = :synchronizationName " +
                            "         and fae.syncLevel = :syncLevel " +
                            "         and fae.status = :status " +
                            "         and o.id = fae.orgId " +
                            "      group by o.name, fae.tableName, fae.status " +
                            "      order by o.name, fae.tableName, fae.status");

            partialStatusQuery.setParameter("synchronizationName", synchronizationName);
            partialStatusQuery.setParameter("syncLevel", TelviRoSyncLevelType.FIELD.name());
            partialStatusQuery.setParameter("status", TelviRoSyncStatusType.PARTIAL_FAILURE.name());

            List<SynchronizerRowStatusCount> partialResults = list(partialStatusQuery);
            applyRowResults(results, partialResults);
        }

        return results;
    }

    /**
     * Walks both lists once. For each table row it consumes the consecutive count rows for which
     * sameAs holds and passes the table row to their setTableValue. The count cursor advances only
     * on a match, so a count row that matches no later table row ends the merge. An empty count
     * list leaves the table rows untouched.
     */
    private void applyRowResults(List<SynchronizerTableAuditRow> tableList, List<SynchronizerRowStatusCount> rowList) {
        Iterator<SynchronizerTableAuditRow> tableItr = tableList.iterator();
        Iterator<SynchronizerRowStatusCount> rowItr = rowList.iterator();
        SynchronizerRowStatusCount currRow = null;

        if (rowItr.hasNext()) {
            currRow = rowItr.next();
            while (tableItr.hasNext()) {
                SynchronizerTableAuditRow currTable = tableItr.next();
                while (currRow != null && currRow.sameAs(currTable)) {
                    currRow.setTableValue(currTable);
                    currRow = rowItr.hasNext() ? rowItr.next() : null;
                }
            }
        }
    }

    /**
     * Built once in the static block and only read through toString afterwards. FAILURE_SELECT
     * opens the SynchronizerFailureAuditRow constructor call. Callers append optional columns, the
     * closing parenthesis and a from clause, then FAILURE_WHERE.
     */
    private static final StringBuffer FAILURE_SELECT = new StringBuffer(1024);
    private static final StringBuffer FAILURE_SELECT_ROW = new StringBuffer(1024);
    private static final StringBuffer FAILURE_WHERE = new StringBuffer(1024);

    static {
        // This is the common part to select table, row and field issues
        FAILURE_SELECT.append("select new com.mitebex.apex.model.reports.SynchronizerFailureAuditRow (");
        FAILURE_SELECT.append("      a.synchronizationName");
        FAILURE_SELECT.append("      , a.syncAuditEventType");
        FAILURE_SELECT.append("      , a.status");
        FAILURE_SELECT.append("      , a.syncLevel");
        FAILURE_SELECT.append("      , o.name");
        FAILURE_SELECT.append("      , a.processDate");
        FAILURE_SELECT.append("      , a.tableName");
        FAILURE_SELECT.append("      , a.auditMessage");

        // This part is different for rows and fields
        FAILURE_SELECT_ROW.append(" , a.rowKey");

        // The where clause is identical for 3 levels, only the syncLevel parameter differs
        FAILURE_WHERE.append(" where a.synchronizationName = :syncName");
        FAILURE_WHERE.append("   and a.orgId = :orgId");
        FAILURE_WHERE.append("   and a.tableName = :tableName");
        FAILURE_WHERE.append("   and a.status is not null");
        // Compared against SUCCESS by the callers, so only statuses other than success count as
        // failures; rows with a null status are excluded by the line above.
        FAILURE_WHERE.append("   and a.status != :status");
        FAILURE_WHERE.append("   and a.syncLevel = :syncLevel");
        FAILURE_WHERE.append("   and o.id = a.orgId");
    }

    /**
     * Returns table, row and field failures for one table, concatenated in that order. Each level
     * is sorted on its own. getOrgId runs once per level and throws TelviRoNotFoundException if
     * the organization name is unknown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(
            String synchronizationName,
            String organization,
            String tableName)
    {
        // The table query closes the constructor after eight arguments, the row query after nine
        // (adding rowKey), and the field query after eleven (adding fieldName and fieldValue).
        // SynchronizerFailureAuditRow must therefore offer constructors of all three arities.
        Query tableQuery = getSession().createQuery(
                FAILURE_SELECT.toString() +
                ")  from com.mitebex.apex.audit.SynchronizerTableAuditEvent a, Organization o " +
                FAILURE_WHERE.toString() +
                " order by a.syncAuditEventType ");
        tableQuery.setParameter("syncName", synchronizationName);
        // getOrgId is called again for each of the three queries, so each level makes its own
        // organization lookup.
        tableQuery.setParameter("orgId", getOrgId(organization));
        tableQuery.setParameter("tableName", tableName);
        tableQuery.setParameter("status", TelviRoSyncStatusType.SUCCESS.name());
        tableQuery.setParameter("syncLevel", TelviRoSyncLevelType.TABLE.name());
        List<SynchronizerFailureAuditRow> list = (List<SynchronizerFailureAuditRow>)list(tableQuery);

        Query rowQuery = getSession().createQuery(
                FAILURE_SELECT.toString()+
                FAILURE_SELECT_ROW.toString() +
                ")  from com.mitebex.apex.audit.SynchronizerRowAuditEvent a, Organization o " +
                FAILURE_WHERE.toString() +
                " order by a.syncAuditEventType, a.rowKey ");
        rowQuery.setParameter("syncName", synchronizationName);
        rowQuery.setParameter("orgId", getOrgId(organization));
        rowQuery.setParameter("tableName", tableName);
        rowQuery.setParameter("status", TelviRoSyncStatusType.SUCCESS.name());
        rowQuery.setParameter("syncLevel", TelviRoSyncLevelType.ROW.name());
        // Row failures are appended after the table failures, keeping the table, row, field order
        // that callers receive.
        list.addAll((List<SynchronizerFailureAuditRow>)list(rowQuery));

        Query fieldQuery = getSession().createQuery(
                FAILURE_SELECT.toString() +
                FAILURE_SELECT_ROW.toString() +
                "       , a.fieldName" +
                "       , a.fieldValue" +
                ")  from com.mitebex.apex.audit.SynchronizerFieldAuditEvent a, Organization o " +
                FAILURE_WHERE.toString() +
                " order by a.syncAuditEventType, a.rowKey, a.fieldName ");
        fieldQuery.setParameter("syncName", synchronizationName);
        fieldQuery.setParameter("orgId", getOrgId(organization));
        fieldQuery.setParameter("tableName", tableName);
        fieldQuery.setParameter("status", TelviRoSyncStatusType.SUCCESS.name());
        fieldQuery.setParameter("syncLevel", TelviRoSyncLevelType.FIELD.name());
        // Field failures come last, sorted by event type, row key and field name.
        list.addAll((List<SynchronizerFailureAuditRow>)list(fieldQuery));

        return list;
    }

    @Override
    public List<ProcessAuditEvent> getProcessAuditEvents(long eventId) {
        // A null entity name makes the overload below query the ProcessAuditEvent entity itself.
        return getProcessAuditEvents(eventId, null);
    }

    @Override
    public List<ProcessAuditEvent> getProcessAuditEvents(long eventId, String entityName) {
        // The entity name is concatenated into the HQL from clause, so it must name a mapped
        // entity with eventId and timestamp properties; null or empty falls back to
        // ProcessAuditEvent.
        String fromEntity = StringUtility.isEmptyString(entityName) ? ProcessAuditEvent.class.getName() : entityName;

        Query query = getSession().createQuery("from " + fromEntity +
                " where eventId = :eventId order by timestamp asc");
        query.setParameter(EVENT_ID, eventId);
        return list(query);
    }

    /**
     * Returns every phone call audit for the notification, oldest first.
     */
    @Override
    public List<PhoneCallAuditEvent> getPhoneAuditEventsForNotification(long notificationId) {
        Query query = getSession().createQuery("from " + PhoneCallAuditEvent.class.getName() +
                " where ntfnId = :notificationId order by timestamp asc");
        query.setParameter("notificationId", notificationId);
        return list(query);
    }

    @Override
    public List<PhoneCallAuditEvent> getHangUpEventsForCallId(String entityName, String callId) {
        // A null or empty call id returns a new empty list without querying.
        if (StringUtils.isEmpty(callId)) {
            return new ArrayList<PhoneCallAuditEvent>();
        }

        // As in getProcessAuditEvents, a given entity name replaces PhoneCallAuditEvent in the
        // from clause and must have uniqueCallId, apAuditEventType and timestamp properties.
        String fromEntity = StringUtils.isEmpty(entityName) ? PhoneCallAuditEvent.class.getName() : entityName;


        Query query = getSession().createQuery("from " + fromEntity +
                " where uniqueCallId = :callId and apAuditEventType = :eventType order by timestamp asc");
        query.setParameter("callId", callId);
        query.setParameter("eventType", TelviRoAuditEventType.NORMAL_HANG_UP);
        return list(query);
    }

    @Override
    public List<PhoneCallAuditEvent> getHangUpEvents(String entityName, Interval interval) {
        // A null interval returns an empty list without querying.
        if (interval == null) {
            return new ArrayList<PhoneCallAuditEvent>();
        }

        String fromEntity = StringUtils.isEmpty(entityName) ? PhoneCallAuditEvent.class.getName() : entityName;

        // SQL BETWEEN includes both ends, so events stamped exactly at the interval start or end
        // are returned. The Joda interval bounds are converted to java.util.Date for binding.
        Query query = getSession().createQuery("from " + fromEntity + " where timestamp between :start and :end " +
    			"and apAuditEventType = :eventType order by timestamp asc");
        query.setParameter("start", interval.getStart().toDate());
        query.setParameter("end", interval.getEnd().toDate());
        query.setParameter("eventType", TelviRoAuditEventType.NORMAL_HANG_UP);
        return list(query);
    }

    @Override
    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId) {
        String strQuery = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT;
        Query query = getSession()
                .createQuery(strQuery)
                .setParameter("userServiceProviderId", userServiceProviderId)
                .setFetchSize(MAX_RESULT)
                .setMaxResults(MAX_RESULT);
        
        // listFirst receives null as its second argument. With the one-row limit and newest-first
        // ordering, the result is the latest event for the provider when one exists.
        return listFirst(query, null);
    }

    /**
     * Returns dvc_id from the newest audit row for the protocol provider. The parameter is named
     * userServiceProviderId but binds the protocol provider id against prov_prot_id.
     */
    @Override
    public Long getDeviceForProtocolProvider(long protcolProviderId)
    {
    	String myQuery = "select dvc_id from audit_evs_all "
    			+ "where prov_prot_id = :userServiceProviderId "
    			+ "order by creation_date desc";
    	Query query = getSession().createNativeQuery(myQuery)
    			.setParameter("userServiceProviderId", protcolProviderId)
    			.setFetchSize(MAX_RESULT)
    			.setMaxResults(MAX_RESULT);
    	// The cast relies on the JDBC driver returning dvc_id as BigInteger; an empty result gives
    	// null instead of an exception.
    	final List<BigInteger> list = list(query);
    	return list.isEmpty() ? null : list.get(0).longValue();
    }

    @Override
    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolProviderId) {
        String strQuery = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT;
        // Same one-row, newest-first pattern as the user service provider lookup, keyed on
        // protocolProviderId.
        Query query = getSession()
                .createQuery(strQuery)
                .setParameter("protocolProviderId", protocolProviderId)
                .setFetchSize(MAX_RESULT)
                .setMaxResults(MAX_RESULT);
        return listFirst(query, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<DatasyncJobDetailsAuditEvent> getSyncJobDetailsAuditEvent(String synchronizationName) {

        // Ordered by id descending, so the most recently inserted job details come first.
        String strSQL = "from DatasyncJobDetailsAuditEvent t where t.synchronizationName = :synchronizationName order by t.id desc";
        Query query = getSession().createQuery(strSQL);
        query.setParameter("synchronizationName", synchronizationName);
        return (List<DatasyncJobDetailsAuditEvent>)list(query);
    }

    /**
     * Maps each notification row of the event to the rows of its child notifications. The SQL
     * drops LIVE notifications and DEVICE notifications that lack a recipient or parent. Unless
     * forMSPSupport is set, it also keeps only rows whose recipient or parent recipient has no org
     * or the event's company, plus every non-DEVICE row.
     */
    @Override
    public Map<NotificationReportRow, List<NotificationReportRow>> getNotificationDataTree(Event event,
            boolean forMSPSupport, TimeZone timeZone, boolean isArchivedEvent) {

        String tableSuffix = isArchivedEvent ? "_arc" : "";
        // The two placeholders here become positions 2 and 3 after the event id at position 1, so
        // this clause must stay right after "n.ev_id = ?" for the index binding below to line up.
        String mspWhereClause = forMSPSupport ? "" :
                "  and (r.org_id is null or r.org_id = ? " +
                "or pr.org_id is null or pr.org_id = ? " +
                "or n.cat != 'DEVICE') \n";

        // For a PERSON row, the reported delivery status is the row's own status only when at
        // least one child notification has a status other than FAILED; otherwise it is FAILED.
        // Example: a person whose two child notifications both FAILED is shown as FAILED, and so
        // is a person with no children. Other categories use their own status. The quoted aliases
        // keep dotted names such as "n.ntfn_id" so the columns can be read by label below.
        String query =
            "select n.ntfn_id \"n.ntfn_id\", n.delivery_status_changed_date \"n.delivery_status_changed_date\", \n" +
            "    n.cat \"n.cat\", r.target_name \"r.target_name\", r.sub_target_name \"r.sub_target_name\", \n" +
            "    p.first_name \"p.first_name\", p.last_name \"p.last_name\", dn.name \"dn.name\", \n" +
            "    case when n.cat = 'PERSON' " +
            "    then ( " +
            "        case when ( " +
            "            select count(distinct rn1.ntfn_id) " +
            "            from recipient_ntfn" + tableSuffix + " rn1 inner join ntfn" + tableSuffix + " n1 on n1.ntfn_id = rn1.ntfn_id " +
            "            where rn1.parent_ntfn_id = n.ntfn_id " +
            "            and n1.delivery_status != '" + DeliveryStatus.FAILED.name() + "' " +
            "        ) > 0 " +
            "        then n.delivery_status " +
            "        else '" + DeliveryStatus.FAILED.name() + "' " +
            "        end " +
            "    ) " +
            "    else n.delivery_status " +
            "    end  \"n.delivery_status\", " +
            "rn.last_resp_value \"rn.last_resp_value\", \n" +
            "    rn.last_resp_received \"rn.last_resp_received\", pr.recipient_id \"pr.recipient_id\", \n" +
            "    r.recipient_id \"r.recipient_id\", sn.sub_id \"sn.sub_id\", \n" +
            "    rn.parent_ntfn_id \"rn.parent_ntfn_id\", d.person_id, \n" +
            "    ro.name \"ro.name\", r.org_id \"r.org_id\", d.person_id \n" +
            ", n.type \"n.type\" \n" +
            "from ntfn" + tableSuffix + " n \n" +
            "  left join recipient_ntfn" + tableSuffix + " rn on n.ntfn_id = rn.ntfn_id \n" +
            "  left join recipients r on rn.recipient_id = r.recipient_id \n" +
            "  left join recipient_ntfn" + tableSuffix + " prn on rn.parent_ntfn_id = prn.ntfn_id \n" +
            "  left join recipients pr on prn.recipient_id = pr.recipient_id \n" +
            "  left join orgs ro on r.org_id = ro.org_id \n" +
            "  left join dvc d on r.recipient_id = d.dvc_id \n" +
            "  left join persons p on r.recipient_id = p.person_id or d.person_id = p.person_id \n" +
            "  left join org_dvc_names dn on r.org_dvc_name_id = dn.org_dvc_name_id \n" +
            "  left join sns" + tableSuffix + " sn on n.ntfn_id = sn.ntfn_id \n" +
            "where n.ev_id = ? and n.cat != 'LIVE' \n" + mspWhereClause + "" +
            "   and (n.cat != 'DEVICE' or (rn.recipient_id is not null and " +
            "rn.parent_ntfn_id is not null)) \n" +
            "order by n.creation_date ";

        // Created once per call for the given time zone and reused for both the transition date
        // and the response date strings of every row.
        final DateFormat formatter = ActivityReportRowImpl.getPersonalizedDateFormatter(timeZone);
        // Create a map of parent notification id to list of report rows
        final Map<Long, List<NotificationReportRow>> rowsByParentNtfnId =
                new TreeMap<Long, List<NotificationReportRow>>();

        getSession().doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                try (PreparedStatement st = connection.prepareStatement(query)) {
                st.setObject(1, event.getId());
                if (!forMSPSupport) {
                    // Both org placeholders get the event's company id; they are bound only when
                    // the org clause is part of the SQL, since otherwise the statement has only
                    // one parameter.
                    st.setObject(2, event.getCompanyId());
                    st.setObject(3, event.getCompanyId());
                }
                st.setFetchSize(FETCH_SIZE_LARGE_BATCH);
                try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Long id = rs.getLong("n.ntfn_id");
                    // Timestamps are read with a GMT calendar, so stored values are taken as GMT
                    // before formatting in the caller's zone.
                    Date lastTransitionDate =
                            rs.getTimestamp("n.delivery_status_changed_date", DateUtil.getGMTCalendar());
                    String recipientType = rs.getString("n.cat");
                    String targetName = rs.getString("r.target_name");
                    String subTargetName = rs.getString("r.sub_target_name");
                    String firstName = rs.getString("p.first_name");
                    String lastName = rs.getString("p.last_name");
                    String deviceName = rs.getString("dn.name");
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // DeliveryStatus constant, which aborts the whole report.
                    DeliveryStatus status = DeliveryStatus.valueOf(rs.getString("n.delivery_status"));
                    String response = rs.getString("rn.last_resp_value");
                    Date responseDate = rs.getTimestamp("rn.last_resp_received", DateUtil.getGMTCalendar());
                    // getLong gives 0 for a recipient with no org, and the company check below
                    // treats 0 as "no company to show".
                    Long orgId = rs.getLong("r.org_id");
                    Long parentId = rs.getLong("pr.recipient_id");
                    if (rs.wasNull()) parentId = null;
                    String companyName = rs.getString("ro.name");
                    String notifType = rs.getString("n.type");

                    long eventCompanyId = event.getCompanyId();

                    // Example: event company 10 and recipient org 12 show the company name; org 10
                    // or no org (0) does not.
                    boolean displayCompanyName = orgId != 0L && eventCompanyId != orgId;
                    boolean initiation = NotificationType.INITIATION.name().equals(notifType);
                    boolean conclusion = NotificationType.CONCLUSION.name().equals(notifType);

                    Long recipientId = rs.getLong("r.recipient_id");

                    boolean isSubscription = rs.getObject("sn.sub_id") != null;

                    String recipient;
                    String recipientOwnerDescription;
                    // SOURCE rows show "*" and have no owner description; DEVICE rows show the
                    // device name with the owner's name, plus the company when it differs; all
                    // other categories get a name built by RecipientNameUtility.
                    if (recipientType.equals("SOURCE")) {
                        recipient = "*";
                        recipientOwnerDescription = null;
                    } else if (recipientType.equals("DEVICE")) {
                        recipient = deviceName;
                        if (displayCompanyName) {
                            recipientOwnerDescription =
                                    getRecipientOwnerDescription(companyName, firstName, lastName);
                        } else {
                            recipientOwnerDescription = getRecipientOwnerDescription(firstName, lastName);
                        }
                    } else {
                        RecipientNameUtility ru = new RecipientNameUtility();
                        if (displayCompanyName) {
                            recipient = ru.getRecipientName(
                                    companyName, recipientType, targetName,
                                    subTargetName, firstName, lastName, deviceName);
                        } else {
                            recipient = ru.getRecipientName(recipientType, targetName, subTargetName,
                                    firstName, lastName, deviceName);
                        }
                        recipientOwnerDescription = null;
                    }

                    // A missing transition date is shown as "unavailable" rather than left blank;
                    // a missing response date stays null.
                    String dateString = (lastTransitionDate == null) ? "unavailable" :
                                                                       formatter.format(lastTransitionDate);
                    NotificationReportRow row = new NotificationReportRow(
                            id, lastTransitionDate, dateString, recipientType, recipientId,
                            recipient, parentId, recipientOwnerDescription, status, response, responseDate,
                            (responseDate == null) ? null : formatter.format(responseDate), isSubscription
                            , initiation, conclusion);

                    // Rows without a parent notification are filed under -1, which no real
                    // notification id uses as a key lookup below.
                    Long parentNtfnId = rs.getLong("rn.parent_ntfn_id");
                    if (rs.wasNull()) { parentNtfnId = -1L; }

                    List<NotificationReportRow> rows = rowsByParentNtfnId.get(parentNtfnId);
                    // A new list is created on the first row for a parent; the put below stores
                    // it, and for an existing list it stores the same list again.
                    if (rows == null) { rows = new ArrayList<>(); }
                    rows.add(row);
                    rowsByParentNtfnId.put(parentNtfnId, rows);
                }
                }
                }
            }});

        // Create a map of report row to list of report rows
        Map<NotificationReportRow, List<NotificationReportRow>> results =
                new HashMap<NotificationReportRow, List<NotificationReportRow>>();
        // Every row, root or child, becomes a key in the result, mapped to the rows filed under
        // its notification id, or to an immutable empty list when it has none.
        for (List<NotificationReportRow> rowList : rowsByParentNtfnId.values()) {
            for (NotificationReportRow row : rowList) {
                List<NotificationReportRow> children = rowsByParentNtfnId.get(row.getNotificationId());
                if (children == null) { children = Collections.emptyList(); }
                results.put(row, children);
            }
        }
        return results;
    }

    /**
     * Adds the child to the parent's list unless it is already there, so duplicate join rows do
     * not repeat a child; contains is a linear scan of that list.
     */
    private <A> void append(A child, A parent, Map<A, List<A>> results) {
        List<A> children = results.containsKey(parent) ? results.get(parent) : new ArrayList<A>();
        if (!children.contains(child)) {
            children.add(child);
        }
        results.put(parent, children);
    }

    /**
     * True when evs_arc holds a row with the event's id. addScalar makes the value a Long
     * regardless of the column's SQL type.
     */
    @Override
    public boolean isEventArchived(Event event) {
        String query =
                "select a.ev_id from evs_arc a where a.ev_id = :evId";
        NativeQuery q = getSession().createNativeQuery(query);
        q.setParameter("evId", event.getId());
        q.addScalar("ev_id", StandardBasicTypes.LONG);
        Long id = (Long) q.uniqueResult();
        return id != null;
    }

    @Override
    public long getEventReportDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
        // Counts the rows that getEventReportData pages through, using the same filters.
        return getEventLogDataSize(event, forMSPSupport, isArchivedEvent);
    }

    @Override
    public List<AuditReportRow> getEventReportData(Event event, TimeZone timezone,
            boolean forMSPSupport, boolean isArchivedEvent, int startIndex, int pageSize, boolean sortingAscending) {
        return getEventLogData(event, forMSPSupport, isArchivedEvent, startIndex, pageSize, sortingAscending);
    }

    /**
     * Uses the where clause of getEventLogData (event id, excluded types and the optional org
     * filter) with nearly the same joins, so page counts computed from it follow the same row set.
     */
    private long getEventLogDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
        String tableSuffix = isArchivedEvent ? "_arc" : "";
        // Without forMSPSupport, both the notification recipient and the audit recipient must have
        // no org or the event's company; either one from another company hides the row.
        String mspWhereClause = forMSPSupport ? "" :
                "  and (nr.org_id is null or nr.org_id = :notificationOrgId) \n" +
                "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";

        String query =
            "select count(*) \n" +
            " from audit_evs_all" + tableSuffix + " a \n" +
            " left join recipients ar on a.recipient_id = ar.recipient_id \n" +
            " left join orgs aro on ar.org_id = aro.org_id \n" +
            " left join dvc ard on ar.recipient_id = ard.dvc_id \n" +
            " left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n" +
            " left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n" +
            " left join recipients nr on a.ntfn_recipient_id = nr.recipient_id \n" +
            " left join orgs nro on nr.org_id = nro.org_id \n" +
            " left join dvc nrd on nr.recipient_id = nrd.dvc_id \n" +
            " left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n" +
            " left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n" +
            " where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) \n" + mspWhereClause;

        NativeQuery q = getSession().createNativeQuery(query);

        long eventCompanyId = event.getCompanyId();

        q.setParameter("eventId", event.getId());
        if(!forMSPSupport) {
            q.setParameter("notificationOrgId", eventCompanyId);
            q.setParameter("recipientOrgId", eventCompanyId);
        }
        // setParameterList expands the array into the "not in" list, one bind value per filtered
        // type.
        q.setParameterList("filteredType", getFilterTypes(event));

        // count(*) comes back as a driver-specific numeric type, hence the cast to Number before
        // taking the long value.
        return ((Number) q.uniqueResult()).longValue();
    }

    /**
     * The inner select orders the event's audit rows and the outer select reorders them by
     * creationDate and insert_order; Hibernate applies paging to the outer query. Example:
     * startIndex 50 and pageSize 25 return rows 51 to 75 in the chosen order. Rows with an unknown
     * audit type are dropped after paging, so a page can hold fewer than pageSize rows.
     */
    private List<AuditReportRow> getEventLogData(Event event, boolean forMSPSupport, boolean isArchivedEvent,
            int startIndex, int pageSize, boolean sortingAscending) {
        String tableSuffix = isArchivedEvent ? "_arc" : "";
        String mspWhereClause = forMSPSupport ? "" :
                "  and (nr.org_id is null or nr.org_id = :notificationOrgId) \n" +
                "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";
        // Ascending and descending use the same three-key order in both layers, so rows with equal
        // creation times keep a stable order through insert_order.
        String innerOrderClause = sortingAscending ? " order by a.ev_id asc, a.creation_date asc, a.insert_order asc \n" :
                " order by a.ev_id desc, a.creation_date desc, a.insert_order desc \n";
        String outerOrderClause = sortingAscending ? " order by y.creationDate asc, y.insert_order asc \n" :
                " order by y.creationDate desc, y.insert_order desc \n";

        String query =
            "select *\n" +
            "from (\n" +
            "  select a.creation_date creationDate, \n" +
            "    a.ap_audit_ev_type auditType, \n" +
            "    a.ap_audit_msg message, \n" +
            "    ar.target_name targetName, \n" +
            "    ar.sub_target_name subTargetName, \n" +
            "    ar.recipient_cat recipientCategory, \n" +
            "    arp.first_name recipientFirstName, \n" +
            "    arp.last_name recipientLastName, \n" +
            "    ardn.name recipientDeviceName, \n" +
            "    ard.person_id recipientPersonId, \n" +
            "    aro.org_id recipientOrgId, \n" +
            "    aro.name recipientOrgName, \n" +
            "    nr.target_name notificationTargetName, \n" +
            "    nr.sub_target_name notificationSubTargetName, \n" +
            "    nr.recipient_cat ntfnRecipientCategory, \n" +
            "    nrp.first_name ntfnRecipientFirstName, \n" +
            "    nrp.last_name ntfnRecipientLastName, \n" +
            "    nrdn.name ntfnRecipientDeviceName, \n" +
            "    nrd.person_id ntfnRecipientPersonId, \n" +
            "    nro.org_id ntfnRecipientOrgId, \n" +
            "    nro.name ntfnRecipientOrgName, \n" +
            "    a.ntfn_cat notificationCategory, \n" +
            "    a.ntfn_recipient_id notificationRecipientId, \n" +
            "    a.recipient_id recipientId, \n" +
            "    a.audit_ev_id auditEventId, \n" +
            "    anrd.dvc_type deviceType, \n" +
            "    a.ntfn_id notificationId, \n" +
            "    a.parent_ntfn_id parentNotificationId, \n" +
            "    a.root_ntfn_id rootNotificationId, \n" +
            "    a.insert_order, \n" +
            "    a.org_id orgId, \n" +
            "    a.param_1 param1, \n" +
            "    a.param_2 param2, \n" +
            "    a.param_3 param3, \n" +
            "    a.token_msg token \n" +
            "  from audit_evs_all" + tableSuffix + " a \n" +
            "    left join recipients ar on a.recipient_id = ar.recipient_id \n" +
            "    left join orgs aro on ar.org_id = aro.org_id \n" +
            "    left join dvc ard on ar.recipient_id = ard.dvc_id \n" +
            "    left join dvc anrd on a.ntfn_recipient_id = anrd.dvc_id \n" +
            "    left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n" +
            "    left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n" +
            "    left join recipients nr on a.ntfn_recipient_id = nr.recipient_id \n" +
            "    left join orgs nro on nr.org_id = nro.org_id \n" +
            "    left join dvc nrd on nr.recipient_id = nrd.dvc_id \n" +
            "    left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n" +
            "    left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n" +
            "  where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) \n" + mspWhereClause +
                    innerOrderClause +
            ") y " + outerOrderClause;

        List<AuditReportRow> results = new ArrayList<AuditReportRow>();

        NativeQuery q = getSession().createNativeQuery(query);
        // Only aliases declared with addScalar are returned, each with its Hibernate type, and
        // aliasToBean sets the InnerAuditReportRow property of the same name. insert_order, used
        // only for ordering, is not declared and so is not mapped. creationDate is read through
        // the UTC timestamp type.
        q.addScalar("creationDate", TimestampUTCUserType.INSTANCE);
        q.addScalar("auditType", StandardBasicTypes.STRING);
        q.addScalar("message", StandardBasicTypes.STRING);
        q.addScalar("targetName", StandardBasicTypes.STRING);
        q.addScalar("subTargetName", StandardBasicTypes.STRING);
        q.addScalar("recipientCategory", StandardBasicTypes.STRING);
        q.addScalar("recipientFirstName", StandardBasicTypes.STRING);
        q.addScalar("recipientLastName", StandardBasicTypes.STRING);
        q.addScalar("recipientDeviceName", StandardBasicTypes.STRING);
        q.addScalar("recipientPersonId", StandardBasicTypes.LONG);
        q.addScalar("recipientOrgId", StandardBasicTypes.LONG);
        q.addScalar("recipientOrgName", StandardBasicTypes.STRING);
        q.addScalar("notificationTargetName", StandardBasicTypes.STRING);
        q.addScalar("notificationSubTargetName", StandardBasicTypes.STRING);
        q.addScalar("ntfnRecipientCategory", StandardBasicTypes.STRING);
        q.addScalar("ntfnRecipientFirstName", StandardBasicTypes.STRING);
        q.addScalar("ntfnRecipientLastName", StandardBasicTypes.STRING);
        q.addScalar("ntfnRecipientDeviceName", StandardBasicTypes.STRING);
        q.addScalar("ntfnRecipientPersonId", StandardBasicTypes.LONG);
        q.addScalar("ntfnRecipientOrgId", StandardBasicTypes.LONG);
        q.addScalar("ntfnRecipientOrgName", StandardBasicTypes.STRING);
        q.addScalar("notificationCategory", StandardBasicTypes.STRING);
        q.addScalar("notificationRecipientId", StandardBasicTypes.LONG);
        q.addScalar("recipientId", StandardBasicTypes.LONG);
        q.addScalar("auditEventId", StandardBasicTypes.LONG);
        q.addScalar("deviceType", StandardBasicTypes.STRING);
        q.addScalar("notificationId", StandardBasicTypes.LONG);
        q.addScalar("parentNotificationId", StandardBasicTypes.LONG);
        q.addScalar("rootNotificationId", StandardBasicTypes.LONG);
        q.addScalar("orgId", StandardBasicTypes.LONG);
        q.addScalar("param1", StandardBasicTypes.STRING);
        q.addScalar("param2", StandardBasicTypes.STRING);
        q.addScalar("param3", StandardBasicTypes.STRING);
        q.addScalar("token", StandardBasicTypes.STRING);

        Long eventCompanyId = event.getCompanyId();

        q.setParameter("eventId", event.getId());
        if(!forMSPSupport) {
            q.setParameter("notificationOrgId", eventCompanyId);
            q.setParameter("recipientOrgId", eventCompanyId);
        }
        q.setParameterList("filteredType", getFilterTypes(event));
        // A start index of 0 or below starts from the first row, and a page size of 0 or below
        // leaves the result unlimited.
        if(startIndex > 0) q.setFirstResult(startIndex);
        if(pageSize > 0) q.setMaxResults(pageSize);
        q.setResultTransformer(Transformers.aliasToBean(InnerAuditReportRow.class));

        final List<InnerAuditReportRow> list = list(q);

        if(list != null && !list.isEmpty()) {
            for (InnerAuditReportRow ir : list) {
                // Skip rows whose event type is not a known TelviRoAuditEventType
                if (isValidAuditEventType(ir.getAuditType())) {

                    // getReportRow receives the event's company id, the same value used for the
                    // org filter above.
                    AuditReportRow r = ir.getReportRow(eventCompanyId);

                    results.add(r);
                }
            }
        }

        return results;
    }

    /**
     * Counts the event's audit rows in which any of the given ids is either the notification
     * recipient or the audit recipient. The recipient joins are added only when the org filter
     * needs them. The archive flag swaps the table name in the finished SQL.
     */
    @Override
    public int getTotalNumberOfAuditEventsForRecipient(Event event, boolean isArchivedEvent,
                                                boolean forMSPSupport, Set<Long> recipientIds) {
        String mspWhereClause = forMSPSupport ? "" :
                " and (nr.org_id is null or nr.org_id = :orgId) and (ar.org_id is null or ar.org_id = :orgId) ";
        String mspTableChoice = forMSPSupport ? "" :
                " left join recipients nr on ae.ntfn_recipient_id = nr.recipient_id " +
                        " left join recipients ar on ae.recipient_id = ar.recipient_id ";

        String sql =      "select count(1) as cnt from audit_evs_all ae " + mspTableChoice +
                "where ae.ap_audit_ev_type not in (:filteredType)   " +
                "and ae.ev_id = :eventId   " +
                "and (ae.ntfn_recipient_id in (:recipientIds) OR ae.recipient_id in (:recipientIds)) " +
                mspWhereClause;

        if (isArchivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
        }

        NativeQuery q = getSession().createNativeQuery(sql);
        q.addScalar("cnt", StandardBasicTypes.INTEGER);
        q.setParameter("eventId", event.getId());
        q.setParameterList("recipientIds", recipientIds);
        q.setParameterList("filteredType", getFilterTypes(event));

        if(!forMSPSupport) q.setParameter("orgId", event.getCompanyId());

        // The scalar is declared INTEGER, so the returned Integer is unboxed by the int cast.
        return (int) q.uniqueResult();
    }

    /**
     * Returns the id of the first row by creation_date and insert_order, or 0 when the event has
     * no audit rows.
     */
    @Override
    public long getEarliestAuditEventId(Event event, boolean isArchivedEvent) {
        String sql =      "select ae.audit_ev_id from audit_evs_all ae where ae.ev_id = :eventId " +
                "order by ae.creation_date asc, ae.insert_order asc";
        if(isArchivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
        }
        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameter("eventId", event.getId());
        q.setMaxResults(1);
        List<Number> result = (List<Number>) list(q);
        if(result.isEmpty()) return 0L;
        else return result.get(0).longValue();
    }

    /**
     * Returns the id of the last row by creation_date and insert_order, the latest-created audit
     * row, or 0 when there are none.
     */
    @Override
    public long getOldestAuditEventId(Event event, boolean isArchivedEvent) {
        String sql =      "select ae.audit_ev_id from audit_evs_all ae where ae.ev_id = :eventId " +
                "order by ae.creation_date desc, ae.insert_order desc";
        if(isArchivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
        }
        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameter("eventId", event.getId());
        q.setMaxResults(1);
        List<Number> result = (List<Number>) list(q);
        if(result.isEmpty()) return 0;
        else return result.get(0).longValue();
    }

    @Override
    public int getNumberOfOlderAuditEventsForRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport,
                                                long recipientId, long pageBoundaryAuditEventId,
                                                boolean includeBoundaryEvent) {
        // Passes older = true, which picks ">" or ">=" and counts rows that come after the
        // boundary in creation_date and insert_order.
        return getNumberOfAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport, recipientId,
                pageBoundaryAuditEventId, true, includeBoundaryEvent);
    }

    @Override
    public int getNumerOfEarlierAuditEventsForRecipient(Event event, boolean isArchivedEvent,
                                                 boolean forMSPSupport, long recipientId,
                                                 long pageBoundaryAuditEventId, boolean includeBoundaryEvent) {
        // Passes older = false, which picks "<" or "<=" and counts rows that come before the
        // boundary.
        return getNumberOfAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport, recipientId,
                pageBoundaryAuditEventId, false, includeBoundaryEvent);
    }

    @Override
    public int getNextPageNumberForRecipient(Event event, boolean isArchivedEvent,
            boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, int pageSize,
            boolean searchForward, boolean sortingAscending) {
        // The zero-based row index plus one is a one-based position; an index of -1 (nothing
        // found) becomes 0 and returns -1.
        int nextIndex = getNextAuditEventRowIndex(event, isArchivedEvent, forMSPSupport,
                Collections.singleton(recipientId), pageBoundaryAuditEventId, searchForward, sortingAscending) + 1;
        if (nextIndex == 0) {
            return -1;
        }
        // Rounds up to a one-based page number. Example: pageSize 25 and position 50 give page 2;
        // position 51 gives 50/25 = 2, remainder 1, so page 3. A pageSize of 0 throws
        // ArithmeticException here.
        int page = nextIndex / pageSize;
        if (nextIndex % pageSize > 0) {
            page++;
        }
        return page;
    }

    /**
     * Works in two steps. First it finds the nearest audit row for the given recipients beyond the
     * boundary in the search direction. Then it counts the event's rows up to and including that
     * row in the report's sort order and subtracts one, giving the row's zero-based position. When
     * no row qualifies, it returns -1 without running the count.
     */
    @Override
    public int getNextAuditEventRowIndex(Event event, boolean archivedEvent,
            boolean forMSPSupport, Set<Long> searchRecipientIds, long boundaryAuditEventId,
            boolean searchForward, boolean sortedAscending) {
        String mspWhereClause = forMSPSupport ? "" :
                " and (nr.org_id is null or nr.org_id = :orgId) and (ar.org_id is null or ar.org_id = :orgId) ";
        String mspTableChoice = forMSPSupport ? "" :
                " left join recipients nr on be.ntfn_recipient_id = nr.recipient_id " +
                        "left join recipients ar on be.recipient_id = ar.recipient_id ";
        // The count query has no recipient joins, so the org filter is applied to each counted row
        // through this correlated exists.
        String mspSubquery = forMSPSupport ? "" :
                " and exists (select 1 from audit_evs_all de " +
                        "left join recipients nr on de.ntfn_recipient_id = nr.recipient_id " +
                        "left join recipients ar on de.recipient_id = ar.recipient_id " +
                        "where de.audit_ev_id = ae.audit_ev_id " + mspWhereClause + ") ";

        // With a boundary id of 0 or below, the filter and its parameter are left out and the
        // search starts at the first row in the search direction.
        final String boundaryFilter = boundaryAuditEventId > 0 ?
            " and exists (" +
            "  select 1 from audit_evs_all ce " +
            "  where (be.creation_date " + TIMEORID_COMPARATOR + " ce.creation_date" +
            "    or (be.creation_date = ce.creation_date and be.insert_order " + TIMEORID_COMPARATOR + " ce.insert_order))" +
            "    and ce.audit_ev_id = :boundaryAuditEventId) " :
            "";

        String findTopQuery =
                " select be.creation_date as CDATE, be.audit_ev_id as AEV_ID, be.insert_order as INS_ORDER " +
                "from audit_evs_all be" + mspTableChoice + " where (be.ntfn_recipient_id in (:recipientIds) OR be.recipient_id in (:recipientIds))"
                + "    and be.ap_audit_ev_type not in (:filteredType) and be.ev_id = :eventId  " +
                 boundaryFilter + mspWhereClause + ORDER_BY;
        // In ascending order this counts rows created earlier, or at the same time with
        // insert_order up to the found row's; descending reverses both comparisons. The found row
        // itself is included.
        String subQuery = "(ae.creation_date " + (sortedAscending ? "<" : ">") +
                " (select be.creation_date from audit_evs_all be where be.audit_ev_id = :auditEventId)" +
                " or (ae.creation_date = (select be.creation_date from audit_evs_all be " +
                          "where be.audit_ev_id = :auditEventId)" +
                " and ae.insert_order " + (sortedAscending ? "<=" : ">=") + " :insertOrder))";

        // Because the found row is counted, the caller subtracts one. Example: ascending, with two
        // rows ahead of the found row, the count is 3 and the index is 2.
        String sql =      "select count(1) as cnt from audit_evs_all ae where " + subQuery +
                " and ae.ap_audit_ev_type not in (:filteredType) " + "and ae.ev_id = :eventId " + mspSubquery;

        // Searching forward in ascending order and backward in descending order both mean moving
        // to later rows, so they share ">" and ascending ordering; the other two cases look for
        // earlier rows.
        if((searchForward && sortedAscending) || (!searchForward && !sortedAscending)) {
            sql = sql.replace(TIMEORID_COMPARATOR, ">");
            findTopQuery = findTopQuery
                    .replace(ORDER_BY, " order by be.ev_id asc, be.creation_date asc, be.insert_order asc")
                    .replace(TIMEORID_COMPARATOR, ">");
        } else {
            sql = sql.replace(TIMEORID_COMPARATOR, "<");
            findTopQuery = findTopQuery
                    .replace(ORDER_BY, " order by be.ev_id desc, be.creation_date desc, be.insert_order desc")
                    .replace(TIMEORID_COMPARATOR, "<");
        }

        // replace hits every occurrence, including the nested subqueries, so all tables of both
        // queries switch to the archive together.
        if(archivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
            findTopQuery = findTopQuery.replace("audit_evs_all", "audit_evs_all_arc");
        }

        NativeQuery q1 = getSession().createNativeQuery(findTopQuery);
        if(boundaryAuditEventId > 0) {
            q1.setParameter("boundaryAuditEventId", boundaryAuditEventId);
        }
        q1.setParameter("eventId", event.getId());
        q1.setParameterList("recipientIds", searchRecipientIds);
        q1.setParameterList("filteredType", getFilterTypes(event));
        if(!forMSPSupport) q1.setParameter("orgId", event.getCompanyId());
        q1.addScalar("CDATE", TimestampUTCUserType.INSTANCE);
        q1.addScalar("AEV_ID", StandardBasicTypes.LONG);
        q1.addScalar("INS_ORDER", StandardBasicTypes.LONG);
        // Only the nearest matching row is needed, so the first query is capped at one row.
        q1.setMaxResults(1);

        long foundId = 0, insertOrder = 0;

        @SuppressWarnings("unchecked")
        List<Object[]> os = list(q1);
        if(os == null || os.isEmpty()) {
            return -1;
        } else {
            for(Object[] o : os) {
                // Column order follows the select list (CDATE, AEV_ID, INS_ORDER), so index 1 is
                // the audit id and index 2 the insert order; the loop runs at most once.
                foundId = (Long)o[1];
                insertOrder = (Long)o[2];
            }
        }

        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameter("eventId", event.getId());
        q.setParameter("auditEventId", foundId);
        q.setParameter("insertOrder", insertOrder);
        q.setParameterList("filteredType", getFilterTypes(event));
        if(!forMSPSupport) q.setParameter("orgId", event.getCompanyId());
        q.addScalar("cnt", StandardBasicTypes.INTEGER);
        return ((Integer)q.uniqueResult()).intValue() - 1;
    }

    /**
     * Looks up the recipient of the audit row whose notification is the parent of the given audit
     * row's notification, skipping LIVE notifications. Without forMSPSupport, that recipient must
     * have no org or the event's company.
     */
    @Override
    public Recipient getParentRecipient(Event event, boolean isArchivedEvent,
                                        boolean forMSPSupport, long auditEventId) {
        String mspWhereClause = forMSPSupport ? "" :
                " and (nr.org_id is null or nr.org_id = :orgId) ";

        String sql = "select nr.RECIPIENT_ID, nr.RECIPIENT_CAT from audit_evs_all ae, audit_evs_all be, " +
                "recipients nr where be.parent_ntfn_id = ae.ntfn_id and be.audit_ev_id = :auditEventId " +
                "and be.ntfn_cat <> '" + NotificationCategory.LIVE + "' " +
                "and nr.recipient_id = ae.ntfn_recipient_id" + mspWhereClause;

        return findRecipient(sql, event, isArchivedEvent, forMSPSupport, auditEventId);
    }

    /**
     * Climbs two parent_ntfn_id links from the given audit row and returns the notification
     * recipient found at the top, with the same optional org filter as the parent lookup.
     */
    @Override
    public Recipient getGrandParentRecipient(Event event, boolean isArchivedEvent,
                                             boolean forMSPSupport, long auditEventId) {
        String mspWhereClause = forMSPSupport ? "" :
                " and (nr.org_id is null or nr.org_id = :orgId) ";

        String sql = "select nr.RECIPIENT_ID, nr.RECIPIENT_CAT " +
                "from audit_evs_all ae, audit_evs_all be, audit_evs_all ce, recipients nr  " +
                "where be.parent_ntfn_id = ae.ntfn_id and ce.parent_ntfn_id = be.ntfn_id " +
                "and ce.audit_ev_id = :auditEventId and nr.recipient_id = ae.ntfn_recipient_id" + mspWhereClause;

        return findRecipient(sql, event, isArchivedEvent, forMSPSupport, auditEventId);
    }

    /**
     * Shared by the parent and grandparent lookups. It swaps in the archive table, binds the audit
     * id and optional org, and maps the first row to a GroupableRecipientImpl. It returns null
     * when nothing matches. RecipientCategory.valueOf throws IllegalArgumentException for an
     * unknown category text.
     */
    private Recipient findRecipient(String sql, Event event, boolean isArchivedEvent, boolean forMSPSupport,
                                    long auditEventId) {

        if(isArchivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
        }
        NativeQuery q = getSession().createNativeQuery(sql);
        q.setParameter("auditEventId", auditEventId);
        if(!forMSPSupport) {
            q.setParameter("orgId", event.getCompanyId());
        }
        q.addScalar("RECIPIENT_ID", StandardBasicTypes.LONG);
        q.addScalar("RECIPIENT_CAT", StandardBasicTypes.STRING);

        q.setMaxResults(1);
        @SuppressWarnings("unchecked")
        List<Object[]> result = (List<Object[]>) list(q);
        if(result == null || result.isEmpty()) {
            return null;
        } else {
            final Object[] data = result.get(0);
            GroupableRecipientImpl g = new GroupableRecipientImpl();
            g.setCategory(RecipientCategory.valueOf((String)data[1]));
            g.setId((Long)data[0]);
            return g;
        }
    }

    /**
     * Counts the event's audit rows for one notification recipient on one side of the boundary
     * row. older chooses after (">") or before ("<"), and includeBoundaryEvent adds "=" so the
     * boundary row itself is counted. Example: older with the boundary included gives ">=".
     */
    private int getNumberOfAuditEventsForRecipient(Event event, boolean isArchivedEvent,
                                            boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId,
                                            boolean older, boolean includeBoundaryEvent) {
        String mspWhereClause = forMSPSupport ? "" :
                " and (nr.org_id is null or nr.org_id = :orgId) and (ar.org_id is null or ar.org_id = :orgId) ";
        String mspTableChoice = forMSPSupport ? "" :
                " left join recipients nr on ae.ntfn_recipient_id = nr.recipient_id " +
                        "left join recipients ar on ae.recipient_id = ar.recipient_id ";
        String pageBoundaryFilter =
            " and exists (" +
            "  select 1 from audit_evs_all ce " +
            "  where (ae.creation_date " + TIMEORID_COMPARATOR + " ce.creation_date " +
            "      or (ae.creation_date = ce.creation_date and ae.insert_order  " +
                        TIMEORID_COMPARATOR + " ce.insert_order))" +
            "      and ce.audit_ev_id = :pageBoundaryAuditEventId) ";

        String sql =      "select count(1) as cnt from audit_evs_all ae " + mspTableChoice +
                "where ae.ap_audit_ev_type not in (:filteredType)   " +
                "and ae.ev_id = :eventId   " +
                "and ae.ntfn_recipient_id = :recipientId " +
                pageBoundaryFilter + mspWhereClause;

        if(isArchivedEvent) {
            sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
        }
        // The same operator is used for both creation_date and insert_order in the boundary
        // filter, so the tie-break on insert_order follows the same direction as the time
        // comparison.
        if(older) {
            if (includeBoundaryEvent) {
                sql = sql.replace(TIMEORID_COMPARATOR, ">=");
            } else {
                sql = sql.replace(TIMEORID_COMPARATOR, ">");
            }
        } else {
            if (includeBoundaryEvent) {
                sql = sql.replace(TIMEORID_COMPARATOR, "<=");
            } else {
                sql = sql.replace(TIMEORID_COMPARATOR, "<");
            }

        }
        NativeQuery q = getSession().createNativeQuery(sql);
        if(pageBoundaryAuditEventId > 0)    q.setParameter("pageBoundaryAuditEventId", pageBoundaryAuditEventId);
        q.addScalar("cnt", StandardBasicTypes.INTEGER);
        q.setParameter("eventId", event.getId());
        q.setParameter("recipientId", recipientId);
        q.setParameterList("filteredType", getFilterTypes(event));
        if(!forMSPSupport) q.setParameter("orgId", event.getCompanyId());

        // The scalar is declared INTEGER, so the cast to Integer holds.
        return ((Integer) q.uniqueResult()).intValue();
    }

    /**
     * Starts from the names of FILTERED_TYPES and adds EVENT_SUPPRESSED when the event
     * organization's EVENT_FLOOD_CONTROL_EVENT_REPORT_UI constant is true. A fresh list is built
     * on every call, so the added type never carries over to another event.
     */
    private String[] getFilterTypes(Event event) {

        List<String> filteredTypesList = FILTERED_TYPES.stream()
                .map(Enum::toString)
                .collect(Collectors.toList());

        if(getCompanyConstantService().getConstantBooleanValue(event.getOrgId(),
                ConstantKey.EVENT_FLOOD_CONTROL_EVENT_REPORT_UI)){
            filteredTypesList.add(TelviRoAuditEventType.EVENT_SUPPRESSED.toString());
        }
        return filteredTypesList.stream().toArray(String[]::new);
    }

    @Override
    public void waitForPersist(long eventId, long timeout, TimeUnit units) throws TimeoutException, InterruptedException {
        // Flushes the session, which sends the writes queued by the saveOrUpdate methods to the
        // database.
        flush();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<NotificationAuditEvent> getNotificationAuditEvent(TelviRoAuditEventType type, long notificationId) {
        // Returns every audit of the given type recorded against the notification, in no stated
        // order.
        Query query = getSession().createQuery(QUERY_NOTIFICATION_AUDIT_EVENT);
        query.setParameter("auditEventType", type);
        query.setParameter("ntfnid", notificationId);
        return (List<NotificationAuditEvent>)list(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<NotificationAuditEvent> getChildNotificationAuditEvent(TelviRoAuditEventType type, long notificationId) {
        // Returns every audit of the given type whose parent notification is the given one.
        Query query = getSession().createQuery(QUERY_CHILD_NOTIFICATION_AUDIT_EVENT);
        query.setParameter("auditEventType", type);
        query.setParameter("ntfnid", notificationId);
        return (List<NotificationAuditEvent>)list(query);
    }

    @Override
    public RebResponseActionMessage getLastRebFillCountResponseMessage(long eventId) {
        RebResponseActionMessage rebResponseActionMessage = null;
        NativeQuery query = getSession().createNativeQuery(QUERY_LAST_REB_FILLCOUNT_RESPONSE_MESSAGE);
        // Declares that this native query reads AUDIT_EVS_ALL, so Hibernate knows which pending
        // changes to flush before it runs and which cached results it touches.
        query.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        query.setParameter(EVENT_ID, eventId);
        query.setMaxResults(1);
        @SuppressWarnings("unchecked")
        List<String> result = (List<String>) list(query);
        if (result != null && !result.isEmpty()) {
            String tokenMessage = result.get(0);
            // An empty token message is treated like no row, and the method returns null instead
            // of parsing it.
            if (!ValidationHelper.isEmpty(tokenMessage)) {
                rebResponseActionMessage = new RebResponseActionMessage(tokenMessage);
            }
        }
        return rebResponseActionMessage;
    }

    @Override
    public boolean hasResponseWithDelinkInjected(long eventId, long userId) {
        // Returns true as soon as one exclude-list audit names a recipient outside the user and
        // the user's devices.
        NativeQuery query = getSession().createNativeQuery(QUERY_VERIFY_DELINK_EVENT);
        query.setParameter(EVENT_ID, eventId);
        query.setParameter("userId", userId);
        query.setMaxResults(1);
        return query.uniqueResult() != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map.Entry<Long, String> getDelinkAllExceptMeRecipientId(long sourceNtfnId) {

        NativeQuery query = getSession().createNativeQuery(QUERY_GET_DELINK_EVENT_RECIP_ID);

        query.setParameter("sourceNtfnId", sourceNtfnId);

        final List<Object[]> result = (List<Object[]>) list(query);

        // Fewer than two exclude-list rows, no rows, or a null recipient id in the first row all
        // give null; only with two rows is a result returned.
        if (result == null || result.isEmpty()) {
            return null;
        } else if (result.size() == 1) {
            return null;
        }

        Object[] row = result.get(0);  // Only looking at the first row

        if (row[0] == null) {
            return null;
        }

        // The cast relies on the JDBC driver returning recipient_id as BigInteger; the first row
        // is the one with the lowest insert_order.
        Long recipId = (((BigInteger) row[0]).longValue());

        String recip = (String) row[1];

        return new AbstractMap.SimpleEntry<>(recipId, recip);
    }
    
    
    @Override
    public Long getInsertOrderForAuditEvent(Long auditEventId) {
    	
    	// Reads only the live audit table, not the archive.
    	String query = "select insert_order from audit_evs_all where audit_ev_id = :eventId";
    	
    	NativeQuery nativeQuery = getSession().createNativeQuery(query);
    	nativeQuery.setParameter("eventId", auditEventId);
    	
    	// The cast relies on the driver returning insert_order as BigDecimal.
    	BigDecimal result = (BigDecimal)nativeQuery.uniqueResult();
    	return result.longValue();
    	
    }
    

	/**
	 * Keeps only the earliest response record per matched person and marks the later ones as
	 * DISCARDED. matched_person finds the people who sent this response on this notification.
	 * matched collects all of their response records in the event. The update then clears delivery
	 * status and order on those records of this notification whose creation_date is not the
	 * earliest for that person in matched. Records that share the earliest timestamp are all kept.
	 */
	@Override
	public void responseDiscarded(long notificationId, long eventId, String response) {
		String sql = 
				"WITH matched_person AS " +
				"(SELECT audit.ev_id, audit.person_id " +
				"                FROM audit_evs_all audit " +
				"                WHERE audit.ev_id = :eventId " +
				"                AND audit.ntfn_id = :ntfnId " +
				"                AND audit.response = :response " +
				"     ), matched as " +
				"(SELECT audit.audit_ev_id, audit.creation_date, audit.person_id " + 
				"                 FROM audit_evs_all audit " +
				"                 JOIN (SELECT * FROM matched_person) mp ON audit.ev_id = mp.ev_id AND audit.person_id = mp.person_id " +   
				"                 WHERE audit.response IS NOT NULL) " +
				"UPDATE audit_evs_all audit " +
				"SET person_delivery_status = null, " +
				"delivery_status_order = null, " +
				"msg='DISCARDED' " +
				"WHERE EXISTS (SELECT 1 FROM matched WHERE audit.audit_ev_id = matched.audit_ev_id " +
				"    AND audit.creation_date != (select min(m2.creation_date) from matched m2 WHERE m2.person_id = matched.person_id)) " +
				"    AND audit.ntfn_id = :ntfnId";
		// Example: a person sent this response at 10:00 and again at 10:05 on this notification.
		// The 10:00 record is the earliest in matched for that person, so only the 10:05 record
		// gets the status and order cleared and msg set to DISCARDED. Duplicate rows in
		// matched_person repeat matched rows, but EXISTS is unaffected.
		int rv = getSession().createNativeQuery(sql)
			.setParameter("eventId", eventId)
			.setParameter("ntfnId", notificationId)
			.setParameter("response", response)
			.executeUpdate();

		// rv is the row count from executeUpdate, so the log shows how many records were marked.
		logger.info("Discarded {0} user response records for eventId={1}, ntnfId={2}, response={3}",
				rv, eventId, notificationId, response);
	}


	/**
	 * Accepts the list and only logs a warning; nothing is published or stored.
	 */
	@Override
    public void publishToApplePush(List<ProcessAuditEvent> audits) { logger.warn("Not supported"); }

    /**
     * Uses valueOf only as a membership test; an unknown name is caught and gives false, while a
     * null name makes valueOf throw NullPointerException, which is not caught here.
     */
    private boolean isValidAuditEventType(String auditType) {
        try {
            TelviRoAuditEventType.valueOf(auditType);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public CompanyConstantService getCompanyConstantService() {
        return companyConstantService;
    }

    /**
     * Used for injection; without it getFilterTypes fails, and with it every report, count and
     * paging method that filters types.
     */
    public void setCompanyConstantService(CompanyConstantService companyConstantService) {
        this.companyConstantService = companyConstantService;
    }
}
