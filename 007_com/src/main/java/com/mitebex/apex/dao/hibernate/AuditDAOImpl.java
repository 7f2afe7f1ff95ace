/*
 * Reads and writes synchronizer, process and service-provider audit events through Hibernate
 * sessions inherited from DBMetaDataDAOImpl. Query texts, parameter names and messages are stored
 * as encoded constants, which toKeyChars and decode turn into interned strings while the class
 * initializes, so the static fields must keep their declaration order.
 * getSynchronizationTableCounts loads table-level rows and then folds row and field status counts
 * into them through applyRowResults. That loop ends when NoSuchElementException is thrown, and the
 * exception is reported to the exception logging aspect. The two latest-event lookups switch to a
 * partition-pruning query variant when isPartitionPruneAvailable reports support.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerRowStatusCount;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import java.util.ArrayList;

public class AuditDAOImpl extends DBMetaDataDAOImpl implements AuditDAO {

    /**
     * Caps the rows fetched by the latest-event lookups, which return only the first element of
     * the result.
     */
    private static final int MAX_RESULT = 1;
    private static final String EVENT_ID = decode(toKeyChars(""));

    private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT = decode(toKeyChars(""));

    private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT = decode(toKeyChars(""));

    private static final String ID = decode(toKeyChars(""));

    // Encoded query texts, parameter names, messages and join point data
    private static final String[] STRINGS = {
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars(""))
    };

    // Join point of the exception handler in applyRowResults, reported to the exception logging aspect
    private static final JoinPoint.EnclosingStaticPart ROW_RESULTS_HANDLER;

    static {
        // Builds the join point passed along with NoSuchElementException in applyRowResults; it
        // reads STRINGS[20] and STRINGS[21], so STRINGS must be declared above this block, since
        // static initializers run in textual order.
        Factory factory;
        try {
            factory = new Factory(STRINGS[20], Class.forName(STRINGS[21]));
        } catch (ClassNotFoundException e) {
            // A class named by STRINGS[21] that cannot be found aborts class initialization, so
            // AuditDAOImpl cannot be used rather than running with a null join point.
            throw new ExceptionInInitializerError(e);
        }
        ROW_RESULTS_HANDLER = factory.makeESJP(decode(toKeyChars("")),
                factory.makeMethodSig("", decode(toKeyChars("")), STRINGS[21],
                        decode(toKeyChars("")), decode(toKeyChars("")), "",
                        decode(toKeyChars(""))), 170);
    }

    /**
     * Derived by text replacement from the base query declared above; only this prune variant is
     * given the extra STRINGS[14] parameter, bound to the entity's table name.
     */
    private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT
            .replace(decode(toKeyChars("")), decode(toKeyChars("")));

    private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT
            .replace(decode(toKeyChars("")), decode(toKeyChars("")));

    /**
     * Shared fragments of the three failure queries, filled once in the static block below and
     * afterwards only read through toString.
     */
    private static final StringBuffer FAILURE_SELECT = new StringBuffer(1024);
    private static final StringBuffer FAILURE_SELECT_ROW = new StringBuffer(1024);
    private static final StringBuffer FAILURE_WHERE = new StringBuffer(1024);

    static{
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT.append(decode(toKeyChars("")));
        FAILURE_SELECT_ROW.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
        FAILURE_WHERE.append(decode(toKeyChars("")));
    }

    /**
     * A null event is refused with TelviRoCouldNotSaveOrUpdateException before Hibernate is
     * touched; otherwise the template inserts or updates depending on whether the entity is new.
     */
    public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
        if(auditEvent == null){
            throw new TelviRoCouldNotSaveOrUpdateException(STRINGS[13]);
        }
        getHibernateTemplate().saveOrUpdate(auditEvent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String organizationUUID) {
        // Binds the synchronizer and organization level names and the organization UUID as named
        // parameters of STRINGS[17]; the result is cast unchecked to SynchronizerAuditEvent.
        Query q = this.getSession().createQuery(STRINGS[17]);
        q.setParameter(STRINGS[3], TelviRoSyncLevelType.SYNCHRONIZER.name());
        q.setParameter(STRINGS[19], TelviRoSyncLevelType.ORGANIZATION.name());
        q.setParameter(STRINGS[18], organizationUUID);
        return (List<SynchronizerAuditEvent>) q.list();
    }

    /**
     * Loads table-level audit rows for one session, then merges two count queries into them in
     * place: first completed row events, then field events with partial-failure status. Both
     * merges need the rows already loaded, and the same list is returned.
     */
    public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String sessionId) {
        Query q = this.getSession().createQuery(STRINGS[0]);
        q.setString(STRINGS[1], sessionId);
        q.setString(STRINGS[3], TelviRoSyncLevelType.TABLE.name());
        List<SynchronizerTableAuditRow> rows = q.list();

        // Positional parameters follow the placeholder order in STRINGS[4]: session id, ROW level,
        // COMPLETE event type.
        Query rowQ = this.getSession().createQuery(STRINGS[4]);
        rowQ.setString(0, sessionId);
        rowQ.setString(1, TelviRoSyncLevelType.ROW.name());
        rowQ.setString(2, TelviRoSyncAuditEventType.COMPLETE.name());
        List<SynchronizerRowStatusCount> rowList = rowQ.list();
        applyRowResults(rows, rowList);

        // Field-level partial failures are merged into the same rows after the row counts, so one
        // row can receive values from both passes.
        Query failureQ = this.getSession().createQuery(STRINGS[2]);
        failureQ.setString(0, sessionId);
        failureQ.setString(1, TelviRoSyncLevelType.FIELD.name());
        failureQ.setString(2, TelviRoSyncStatusType.PARTIAL_FAILURE.name());
        List<SynchronizerRowStatusCount> failureList = failureQ.list();
        applyRowResults(rows, failureList);

        return rows;
    }

    /**
     * Copies each status count onto the table row it matches by scanning the rows repeatedly.
     * Within a pass, consecutive counts that match the same row are all applied. Example: rows [A,
     * B], counts [b, a]: the first pass skips A, applies b to B and moves on to a; the second pass
     * applies a to A, and the next call to next() throws, which ends the loop. An empty count list
     * throws at the first next().
     */
    private void applyRowResults(List<SynchronizerTableAuditRow> rows, List<SynchronizerRowStatusCount> rowList) {
        Iterator<SynchronizerTableAuditRow> rowIt = rows.iterator();
        Iterator<SynchronizerRowStatusCount> rowCountIt = rowList.iterator();
        try {
            SynchronizerRowStatusCount count = rowCountIt.next();
            while (true) {
                // Reference to the count at the start of the pass, compared by identity afterwards
                // to tell whether the pass consumed any count.
                SynchronizerRowStatusCount passStart = count;
                while (rowIt.hasNext()) {
                    SynchronizerTableAuditRow row = rowIt.next();
                    while (count.sameAs(row)) {
                        count.setTableValue(row);
                        count = rowCountIt.next();
                    }
                }
                // a count that matches no table row is skipped
                if (count == passStart) {
                    count = rowCountIt.next();
                }
                // Restarting from the first row lets counts that arrive in a different order from
                // the rows still find their match.
                rowIt = rows.iterator();
            }
        }catch (NoSuchElementException e){
            // Running out of counts is the loop's normal exit; the exception goes to the
            // ExceptionLogging before-advice with the handler join point built in the static block
            // and is not rethrown.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ROW_RESULTS_HANDLER);
        }
    }

    /**
     * Collects failures for one organization, application and session from three queries that
     * share FAILURE_SELECT and FAILURE_WHERE. All three filter on SUCCESS status, and each is
     * restricted to one level: table, then row, then field. Results are appended in that order to
     * the list returned by the first query.
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String organizationUUID, String applicationUUID,
                                                                            String sessionID) {
        Query q = this.getSession().createQuery(FAILURE_SELECT.toString() + STRINGS[9] +
                FAILURE_WHERE.toString() +
                STRINGS[12]);
        // The five values bind to the first five positional placeholders of the assembled text in
        // every query, so a placeholder added in an earlier fragment would shift them all.
        q.setString(0, organizationUUID);
        q.setString(1, applicationUUID);
        q.setString(2, sessionID);
        q.setString(3, TelviRoSyncStatusType.SUCCESS.name());
        q.setString(4, TelviRoSyncLevelType.TABLE.name());
        List<SynchronizerFailureAuditRow> results = q.list();

        // Adds FAILURE_SELECT_ROW and STRINGS[6] to the shared select for the row-level failures.
        Query qq = this.getSession().createQuery(FAILURE_SELECT.toString()
                + FAILURE_SELECT_ROW.toString()
                + STRINGS[6]
                + FAILURE_WHERE.toString()
                + STRINGS[10]
                );
        qq.setString(0, organizationUUID);
        qq.setString(1, applicationUUID);
        qq.setString(2, sessionID);
        qq.setString(3, TelviRoSyncStatusType.SUCCESS.name());
        qq.setString(4, TelviRoSyncLevelType.ROW.name());
        results.addAll(qq.list());

        Query qqq = this.getSession().createQuery(FAILURE_SELECT.toString()
                + FAILURE_SELECT_ROW.toString()
                + STRINGS[5]
                + STRINGS[8]
                + STRINGS[11]
                + FAILURE_WHERE.toString()
                + STRINGS[7]
                );
        qqq.setString(0, organizationUUID);
        qqq.setString(1, applicationUUID);
        qqq.setString(2, sessionID);
        qqq.setString(3, TelviRoSyncStatusType.SUCCESS.name());
        qqq.setString(4, TelviRoSyncLevelType.FIELD.name());
        results.addAll(qqq.list());

        return results;
	}

    /**
     * Passing null makes the two-argument overload fall back to the ProcessAuditEvent entity.
     */
    @Override
    public List<ProcessAuditEvent> getProcessAuditEvents(long auditEventID){
        return getProcessAuditEvents(auditEventID, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ProcessAuditEvent> getProcessAuditEvents(long auditEventID, String className){
        Criteria criteria;
        // A null or empty class name selects the base ProcessAuditEvent entity; any other value is
        // passed to Hibernate as an entity name, so it must name a mapped entity.
        if(StringUtility.isEmptyString(className)){
            criteria = getSession().createCriteria(ProcessAuditEvent.class);
        } else {
            criteria = getSession().createCriteria(className);
        }
        // Results are limited to one audit event id and sorted ascending by ID.
        criteria.add(Expression.eq(EVENT_ID, auditEventID));
        criteria.addOrder(Order.asc(ID));
        return (List<ProcessAuditEvent>) criteria.list();
    }

    @SuppressWarnings("unchecked")
	@Override
    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long eventAuditEventEventID) {

        Query q;
        String query = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT;
        // The prune check runs twice, and both calls must agree, because only the prune query text
        // is given the STRINGS[14] table-name parameter.
        if (isPartitionPruneAvailable()) {
            query = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE;
        }
        q = this.getSession().createQuery(query);
        q.setParameter(STRINGS[16], eventAuditEventEventID);
        if (isPartitionPruneAvailable()) {
            q.setParameter(STRINGS[14], getTableName(UserServiceProviderAuditEvent.class));
        }
        // With MAX_RESULT of 1, at most one row is fetched, and ret.get(0) returns it.
        q.setMaxResults(MAX_RESULT);
        List ret = q.list();
        if (ret == null || ret.isEmpty()) {
            return null;
        }
        return (UserServiceProviderAuditEvent) ret.get(0);

    }

    @SuppressWarnings("unchecked")
    @Override
    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long eventAuditEventEventID) {
        Query q;
        String query = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT;
        if (isPartitionPruneAvailable()) {
            query = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE;
        }
        q = this.getSession().createQuery(query);
        q.setParameter(STRINGS[15], eventAuditEventEventID);
        if (isPartitionPruneAvailable()) {
            q.setParameter(STRINGS[14], getTableName(ProtocolServiceProviderAuditEvent.class));
        }
        q.setMaxResults(MAX_RESULT);
        List ret = q.list();
        if (ret == null || ret.isEmpty()) {
            return null;
        }
        return (ProtocolServiceProviderAuditEvent) ret.get(0);

    }

    // First step of decoding a stored string: single characters get an extra mask
    private static char[] toKeyChars(String s) {
        // A one-character array gets its only element masked once more before decode applies the
        // repeating key, so one-character constants carry both masks.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    // Second step of decoding a stored string: repeating five-value XOR key
    private static String decode(char[] chars) {
        // XORs each position with the key chosen by i % 5, so positions 0, 5 and 10 share one key
        // and position 7 uses the third. The array is changed in place, and the result is
        // interned, so equal decoded constants share one String instance.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }


/**
 * Same page holder as the top-level AuditDAOImpl$ProcessAuditEventPageImpl: events plus a page
 * count, with null replaced by an empty list on set.
 */
public static class ProcessAuditEventPageImpl implements AuditDAO.ProcessAuditEventPage {

	final AuditDAOImpl auditDAO;
	List<ProcessAuditEvent> processAuditEvents;
    int numberOfPages;

    public ProcessAuditEventPageImpl(AuditDAOImpl auditDAO) {
		this.auditDAO = auditDAO;
	}

	public List<ProcessAuditEvent> getProcessAuditEvents() {
		return processAuditEvents;
	}

	public void setProcessAuditEvents(List<ProcessAuditEvent> processAuditEvents) {
		// Until the first call to this setter, the list field is still null.
		this.processAuditEvents = (processAuditEvents != null ? processAuditEvents:new ArrayList<ProcessAuditEvent>());
	}

	@Override
	public int getNumberOfPages() {
		return numberOfPages;
	}

	@Override
	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}
}
}
