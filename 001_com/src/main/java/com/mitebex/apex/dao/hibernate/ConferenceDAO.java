/*
 * Reads and updates conference data through Hibernate: Conference and ConferenceParticipant rows,
 * the phone-call audit events tied to a conference, and the registration record for a sub-account.
 * Every method works through the session from the inherited getSession(), so its queries and bulk
 * updates run in whatever transaction that session holds. Several participant fields form a small
 * state machine: dateJoined, dateLeft, whenUpdated, hasExtensionInProgress, willCallToExtend and
 * dateWarnedForExtension. The update methods near the end of the class write these fields. The
 * active-participant and extension queries read them, so those writes decide whether a caller who
 * hung up still counts as present. Some updates request LockOptions.UPGRADE, and
 * getLockedConference uses it to hold the conference row for the rest of the transaction.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.model.messaging.ConferenceParticipant;
import com.mitebex.apex.model.messaging.ConferenceStatus;
import com.quabelor.reb.client.admin.SubAccountInfoDTO;
import com.quabelor.reb.services.registration.RegistrationTrial;

import jakarta.validation.constraints.NotNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.LockOptions;
import org.hibernate.Query;

/**
 * Holds no state of its own beyond query text, so one instance can serve any caller that has a
 * session available through the inherited getSession().
 */
public class ConferenceDAO extends com.mitebex.apex.dao.hibernate.GenericDAOImpl {

    private static final String ACTIVE_PARTICIPANTS_QUERY = new StringBuilder()
            .append("from ConferenceParticipant p where p.conference.bridgeNumber = :bridgeNumber and ")
            .append("((p.dateJoined is not null and p.dateLeft is null and whenUpdated >= :dateInThePast) or ")
            .append("(p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'Y' and ")
            .append("dateWarnedForExtension >= :threshold) or ")
            .append("(p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'N' and ")
            .append("willCallToExtend = 'Y' and  dateWarnedForExtension >= :threshold))")
            .toString();

    /**
     * Returns null when no participant has the call SID. Hibernate's uniqueResult throws if more
     * than one row matches, so call SIDs are expected to be unique across participants.
     */
    public ConferenceParticipant getParticipantByCallSID(final String callSID) {
        final Query query = getSession()
                .createQuery("from ConferenceParticipant WHERE callSID = :callSID");
        query.setParameter("callSID", callSID);
        return (ConferenceParticipant) query.uniqueResult();
    }

    /**
     * A participant counts as active in three cases. First, they joined, have not left, and were
     * updated at or after dateInThePast. Second, they left, but an extension is in progress and
     * they were warned at or after threshold. Third, they left with no extension in progress, but
     * willCallToExtend is 'Y' and the warning is at or after threshold. Callers who hung up during
     * an extension therefore stay counted until the warning ages past threshold.
     */
    public List<String> getActiveParticipants(final String bridgeNumber, final Date threshold,
                                              final Date dateInThePast) {
        final Query query = getSession()
                .createQuery(
                        "select p.callSID from ConferenceParticipant p where p.conference.bridgeNumber = :bridgeNumber" +
                                " and ((p.dateJoined is not null and p.dateLeft is null and whenUpdated >= :dateInThePast) or (p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'Y' and dateWarnedForExtension" +
                                " >= :threshold) or (p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'N' and willCallToExtend = 'Y' and " +
                                " dateWarnedForExtension >= :threshold))")
                .setParameter("bridgeNumber", bridgeNumber)
                .setParameter("threshold", threshold)
                .setParameter("dateInThePast", dateInThePast);
        // Returns only the call SIDs; getActiveParticipantsCount applies the same three-branch
        // filter but returns the count.
        return HibernateCastUtil.list(query);
    }

    /**
     * Counts with the same filter as getActiveParticipants. The COUNT result comes back as a
     * Number and is narrowed to int.
     */
    public int getActiveParticipantsCount(final String bridgeNumber, final Date threshold, final Date dateInThePast) {
        final Query query = getSession().createQuery(
                "select count(*) from ConferenceParticipant p where p.conference.bridgeNumber = :bridgeNumber " +
                        "and ((p.dateJoined is not null and p.dateLeft is null and whenUpdated >= :dateInThePast) or (p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'Y' " +
                        "and dateWarnedForExtension >= :threshold) or (p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'N' and willCallToExtend = 'Y' and " +
                        " dateWarnedForExtension >= :threshold))")
                .setParameter("bridgeNumber", bridgeNumber)
                .setParameter("threshold", threshold)
                .setParameter("dateInThePast", dateInThePast);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * Looks for another participant on the same bridge, excluding participantId itself, whose
     * whole joined-to-left window lies inside [dateJoined, dateLeft]. For example, with a window
     * of 10:00 to 10:30, a row from 10:05 to 10:20 matches and a row from 09:55 to 10:20 does not.
     * Rows with a null dateLeft never satisfy the <= comparison.
     */
    public boolean hasOverlappingParticipant(final String bridgeNumber, final long participantId, final Date dateJoined, final Date dateLeft) {
        final Integer result = (Integer) getSession().createQuery("select 1 from ConferenceParticipant p where p.conference.bridgeNumber = :bridgeNumber" +
                " and p.id <> :id and p.dateJoined >= :dateJoined and p.dateLeft <= :dateLeft")
                .setParameter("dateJoined", dateJoined)
                .setParameter("dateLeft", dateLeft)
                .setParameter("id", participantId)
                .setParameter("bridgeNumber", bridgeNumber)
                .uniqueResult();
        return result != null;
    }

    /**
     * Marks the participant as gone and also clears hasExtensionInProgress. This drops the
     * participant from the in-progress branch of the active queries; they still count if
     * willCallToExtend is 'Y' and the warning is recent.
     */
    public void updateConferenceParticipantDateLeft(final String callSID, final Date dateLeftTime) {
        getSession()
                .createQuery(
                        "update ConferenceParticipant set dateLeft = :dateLeft, hasExtensionInProgress = 'N'  WHERE callSID = :callSID")
                .setParameter("callSID", callSID).setParameter("dateLeft", dateLeftTime)
                .setLockOptions(LockOptions.UPGRADE).executeUpdate();
    }

    /**
     * Closes out stale participants of one conference. These are rows that joined, never left and
     * have not been updated since dateInThePast, which is exactly the rows the first
     * active-participant branch rejects. Setting dateLeft makes the stored state match what the
     * active queries already assume.
     */
    public void updateConferenceParticipantDateLeftByConfId(final long conferenceId, final Date dateInThePast, final Date dateLeft) {
        getSession()
                .createQuery(
                        "update ConferenceParticipant p set p.dateLeft = :dateLeft WHERE " +
                                "p.conference.id = :id and p.dateJoined is not null and p.dateLeft is null and p.whenUpdated < :dateInThePast")
                .setParameter("id", conferenceId)
                .setParameter("dateInThePast", dateInThePast)
                .setParameter("dateLeft", dateLeft)
                .executeUpdate();
    }

    /**
     * Despite the method name, the result is audit events, not participant rows: one
     * PhoneCallAuditEvent of type CALL_IN_INITIATED per call-in recorded against the conference
     * id.
     */
    public List<PhoneCallAuditEvent> getParticipantsByConferenceId(final long conferenceId) {
        final Query query = getSession()
                .createQuery(
                        "FROM PhoneCallAuditEvent WHERE conferenceId = :conferenceId and apAuditEventType = 'CALL_IN_INITIATED'")
                .setParameter("conferenceId", conferenceId);
        return HibernateCastUtil.list(query);
    }

    /**
     * The status value's string form is spliced into the HQL as a quoted literal, so any status
     * other than INACTIVE matches. Only conferences that started after queryTimeOffset qualify.
     */
    public Conference findWaitingOrActiveByNumber(final String bridgeNumber, final Date queryTimeOffset) {
        final String hql = new StringBuilder()
        .append("from Conference where bridgeNumber = :bridgeNumber and status != '")
        .append(ConferenceStatus.INACTIVE)
        .append("' and startTime > :queryTimeOffset").toString();

        final Query query = getSession()
                .createQuery(hql)
                .setParameter("bridgeNumber", bridgeNumber)
                .setParameter("queryTimeOffset", queryTimeOffset);
        // Takes the first matching conference via HibernateCastUtil.iterateFirst with null as its
        // second argument; no ordering is applied, so if several conferences match, which one is
        // returned is up to the database.
        return HibernateCastUtil.iterateFirst(query, null);
    }

    /**
     * The millisecondsAgo argument does not appear in the query; only dateInThePast is bound.
     */
    public List<Conference> findWaitingExpiredOrActiveInvalidConferences(final long millisecondsAgo, final Date dateInThePast) {
        // WAITING since before dateInThePast, or ACTIVE with conferenceSid and bridgeNumber out of sync and not updated since dateInThePast
        final Query query = getSession()
                .createQuery(
                        "from Conference where (status = '" + ConferenceStatus.WAITING + "' and startTime < :dateInThePast)" +
                                " OR (((bridgeNumber is not NULL and conferenceSid is NULL) OR (bridgeNumber is NULL and" +
                                " conferenceSid is not NULL) OR bridgeNumber  <> conferenceSid) AND status = '" + ConferenceStatus.ACTIVE + "'" +
                                " and whenUpdated < :dateInThePast)")
                .setParameter("dateInThePast", dateInThePast);
        return HibernateCastUtil.list(query);
    }

    /**
     * Returns every non-INACTIVE conference that started after queryTimeOffset, unordered and with
     * no bridge-number filter.
     */
    public List<Conference> findActiveOrWaitingConferences(final Date queryTimeOffset) {
        final Query query = getSession()
                .createQuery("from Conference where status != '" + ConferenceStatus.INACTIVE
                        + "' and startTime > :queryTimeOffset")
                .setParameter("queryTimeOffset", queryTimeOffset);
        return HibernateCastUtil.list(query);
    }

    /**
     * Finds conferences already marked INACTIVE that still have at least one participant without a
     * dateLeft. DISTINCT collapses a conference with several such participants into one row.
     * Participants that never joined also match, because dateJoined is not checked.
     */
    public List<Conference> findInactiveIncompleteConferences(final Date queryTimeOffset) {
        final Query query = getSession()
                .createQuery(
                        "select distinct(p.conference) from ConferenceParticipant p where p.conference.status = '"
                                + ConferenceStatus.INACTIVE
                                + "' and p.dateLeft is null  and p.conference.startTime > :queryTimeOffset")
                .setParameter("queryTimeOffset", queryTimeOffset);
        return HibernateCastUtil.list(query);
    }

    /**
     * Counts participant rows with no dateLeft, including rows that never joined. The count is
     * narrowed to int and then widened back to the long return type.
     */
    public long getNumberOfParticipantsInConference(final long conferenceId) {
        final Query query = getSession()
                .createQuery(
                        "SELECT COUNT(*) FROM ConferenceParticipant p WHERE p.conference = :conferenceId  AND p.dateLeft is null ")
                .setParameter("conferenceId", conferenceId);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * To obtain the list of participants within a conference based on the conference Id
     */
    public List<PhoneCallAuditEvent> getAuditParticipantsByConfId(final long confId) {
        // Resolves the conference's events, then their notifications, then the live notifications,
        // then the audit events keyed by notification id. It drops NORMAL_HANG_UP events and keeps
        // only notifications that also have a CONFERENCE_JOINED audit event, so calls that never
        // reached the conference are left out. The newest events come first.
        final Query query = getSession()
                .createQuery(
                        "SELECT ae "
                        + "  FROM NotificationBase AS nb, "
                        + "       LiveNotificationImpl as ln, "
                        + "       PhoneCallAuditEvent as ae "
                        + " WHERE nb.event.id IN "
                        + "       (SELECT evs.id "
                        + "          FROM EventImpl as evs "
                        + "         WHERE evs.conference.id = :conferenceId) "
                        + "   AND ln.id = nb.id "
                        + "   AND ae.ntfnId = ln.id "
                        + "   AND ae.apAuditEventType != 'NORMAL_HANG_UP' "
                        + "   AND EXISTS(SELECT 1 "
                        + "                FROM TelviRoAuditEvent as ape, NotificationAuditEvent as nae "
                        + "               WHERE ape.apAuditEventType = 'CONFERENCE_JOINED' "
                        + "                 AND nae.notificationId = ae.ntfnId "
                        + "                 AND ape.id=nae.id) ORDER BY ae.timestamp DESC")
                .setParameter("conferenceId", confId);
        return HibernateCastUtil.list(query);
    }

    /**
     * Maps an event id to the conference it belongs to through the event's conference association.
     */
    public Conference findByEventId(final long eventId) {
        final Query query = getSession()
                .createQuery(
                        "select e.conference from EventImpl as e where e.id=:evId")
                .setParameter("evId", eventId);
        return HibernateCastUtil.iterateFirst(query, null);
    }

    /**
     * Looks up by primary key through HQL rather than session.get, so the lookup runs as a query.
     */
    public Conference findByConferenceId(final long conferenceId) {
        final Query query = getSession()
                .createQuery("FROM Conference WHERE id = :conferenceId")
                .setParameter("conferenceId", conferenceId);
        return HibernateCastUtil.iterateFirst(query, null);
    }

    /**
     * Looks up by the conference's UUID column.
     */
    public Conference findByConferenceUUID(final UUID conferenceUuid) {
        final Query query = getSession()
                .createQuery("FROM Conference WHERE uuid = :conferenceUuid")
                .setParameter("conferenceUuid", conferenceUuid);
        return HibernateCastUtil.iterateFirst(query, null);
    }

    /**
     * Uses LockOptions.UPGRADE so the row is read with a pessimistic write lock held until the
     * transaction ends. Concurrent callers using this method on the same bridge number wait for
     * each other. uniqueResult returns null when none exists and throws when more than one
     * conference shares the bridge number.
     */
    public Conference getLockedConference(final String bridgeNumber) {
        return (Conference) getSession().createQuery("FROM Conference WHERE bridgeNumber = :bridgeNumber")
                .setParameter("bridgeNumber", bridgeNumber)
                .setLockOptions(LockOptions.UPGRADE)
                .uniqueResult();
    }

    /**
     * Writes the character flag 'N' directly with a bulk update, bypassing any
     * ConferenceParticipant instance already loaded in the session. Such an instance keeps its old
     * muted value until it is refreshed.
     */
    public void persistUnmuteCall(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant p set p.muted = 'N'  where  p.callSID = :callSid ")
                .setParameter("callSid", callSid).executeUpdate();
    }

    /**
     * Counterpart of persistUnmuteCall; it stores 'Y' through the same bulk-update path.
     */
    public void persistMuteCall(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant p set p.muted = 'Y'  where  p.callSID = :callSid ")
                .setParameter("callSid", callSid).executeUpdate();
    }

    /**
     * Hibernate's saveOrUpdate inserts the conference if it is transient and schedules an update
     * if it already has an identifier.
     */
    public void save(final Conference conference) {
        getSession().saveOrUpdate(conference);
    }

    /**
     * Hibernate's update reattaches a detached conference. It fails if the session already holds a
     * different instance with the same id.
     */
    public void update(final Conference conference) {
        getSession().update(conference);
    }

    /**
     * Sets speaking with a boolean literal, unlike the mute methods, which use 'Y' and 'N'. Like
     * them, it is a bulk update keyed on the call SID.
     */
    public void persistIsSpeaking(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant p set p.speaking = true  where  p.callSID = :callSid ")
                .setParameter("callSid", callSid).executeUpdate();
    }

    /**
     * Clears the speaking flag for every participant row with this call SID.
     */
    public void persistIsNotSpeaking(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant p set p.speaking = false  where  p.callSID = :callSid ")
                .setParameter("callSid", callSid).executeUpdate();
    }

    /**
     * To obtain the list of non ended conferences launched by the given person within the last day
     */
    public List<Conference> findByInitiator(final long personId) {
        // Walks launcher to enhanced message, then event, then conference. It keeps conferences
        // without an endTime, newest start first; DISTINCT removes duplicates when several
        // messages point at the same conference.
        final Query query = getSession().createQuery(
                "SELECT DISTINCT conf "
                + "  FROM EnhancedMessageImpl as em, "
                + "       Conference conf, "
                + "       EventImpl e "
                + " WHERE em.launcher.id = :personId "
                + "   AND e.id = em.eventId "
                + "   AND conf.id = e.conference.id "
                + "   AND conf.endTime IS NULL ORDER BY conf.startTime DESC")
                .setParameter("personId", personId);
        final List<Conference> results = HibernateCastUtil.list(query);
        final Iterator<Conference> iter = results.iterator();
        // The one-day filter runs in memory after the query, so the database returns all unended
        // conferences for the person. The loop removes entries through the iterator, which keeps
        // the list usable while it is being traversed.
        while (iter.hasNext()) {
            final Conference conf = iter.next();
            // Exclude conferences that were started over a day ago.
            final TimeZone gmt = TimeZone.getTimeZone("GMT");
            // The cutoff is rebuilt on each pass, as now minus one calendar day in GMT. For
            // example, with now at 10:00 on day D, the cutoff is 10:00 on day D-1. A conference
            // started at 09:59 on D-1 is removed, and one started at 10:01 on D-1 is kept.
            final Calendar cutOff = Calendar.getInstance();
            cutOff.setTimeZone(gmt);
            cutOff.setTime(new Date());
            cutOff.add(Calendar.DATE, -1);
            final Calendar started = Calendar.getInstance();
            started.setTimeZone(gmt);
            started.setTime(conf.getStartTime());
            if (started.before(cutOff)) {
                iter.remove();
            }
        }
        return results;
    }

    public String getInitiatingScenarioName(final long conferenceId) {

        // Orders the enhanced messages linked to the conference by creation time ascending, so
        // taking the first row yields the name of the earliest message.
        final Query query = getSession().createQuery("SELECT em.name "
          + "  FROM EnhancedMessageImpl as em, "
          + "       EventImpl as ev, "
          + "       Conference conf "
          + " WHERE em.eventId = ev.id "
          + "   AND ev.conference = conf "
          + "   AND conf.id = :conferenceId ORDER BY em.creationTime ASC")
        .setParameter("conferenceId", conferenceId);
        return HibernateCastUtil.iterateFirst(query, null);
    }

    private static final String QUERY_BY_INITIATOR = "SELECT DISTINCT conf "
        + "  FROM EnhancedMessageImpl as em, "
        + "       Conference conf, "
        + "       EventImpl e "
        + " WHERE em.launcher.id = :personId "
        + "   AND e.id = em.eventId "
        + "   AND conf.id = e.conference.id "
        + "   AND conf.endTime IS NULL ORDER BY conf.startTime DESC";
    private static final String QUERY_INIT_SCENARIO = "SELECT em.name "
        + "  FROM EnhancedMessageImpl as em, "
        + "       EventImpl as ev, "
        + "       Conference conf "
        + " WHERE em.eventId = ev.id "
        + "   AND ev.conference = conf "
        + "   AND conf.id = :conferenceId ORDER BY em.creationTime ASC";
    private static final String QUERY_AUDIT_PARTICIPANT_BY_CONF_ID = "SELECT ae "
        + "  FROM NotificationBase AS nb, "
        + "       LiveNotificationImpl as ln, "
        + "       PhoneCallAuditEvent as ae "
        + " WHERE nb.event.id IN "
        + "       (SELECT evs.id "
        + "          FROM EventImpl as evs "
        + "         WHERE evs.conference.id = :conferenceId) "
        + "   AND ln.id = nb.id "
        + "   AND ae.ntfnId = ln.id "
        + "   AND ae.apAuditEventType != 'NORMAL_HANG_UP' "
        + "   AND EXISTS(SELECT 1 "
        + "                FROM TelviRoAuditEvent as ape, NotificationAuditEvent as nae "
        + "               WHERE ape.apAuditEventType = 'CONFERENCE_JOINED' "
        + "                 AND nae.notificationId = ae.ntfnId "
        + "                 AND ape.id=nae.id) ORDER BY ae.timestamp DESC";

    /**
     * To obtain the list of participants within a conference based on a given event id
     */
    public List<PhoneCallAuditEvent> getParticipantsByEventId(final long eventId) {
        // Same join and filters as getAuditParticipantsByConfId, but the conference id comes from
        // a subquery on the given event. Every event of that conference contributes, not only the
        // given one.
        final Query q = getSession()
                .createQuery(
                        "SELECT ae "
                        + "  FROM NotificationBase AS nb, "
                        + "       LiveNotificationImpl as ln, "
                        + "       PhoneCallAuditEvent as ae "
                        + " WHERE nb.event.id IN "
                        + "       (SELECT evs.id "
                        + "          FROM EventImpl as evs "
                        + "         WHERE evs.conference.id = "
                        + "               (SELECT e.conference.id "
                        + "                  FROM EventImpl as e "
                        + "                 WHERE e.id=:eventId)) "
                        + "   AND ln.id = nb.id "
                        + "   AND ae.ntfnId = ln.id "
                        + "   AND ae.apAuditEventType != 'NORMAL_HANG_UP' "
                        + "   AND EXISTS(SELECT 1 "
                        + "                FROM TelviRoAuditEvent as ape, NotificationAuditEvent as nae "
                        + "               WHERE ape.apAuditEventType = 'CONFERENCE_JOINED' "
                        + "                 AND nae.notificationId = ae.ntfnId "
                        + "                 AND ape.id=nae.id) ORDER BY ae.timestamp DESC")
                .setParameter("eventId", eventId);

        return HibernateCastUtil.list(q);
    }

    private static final String QUERY_PARTICIPANT_BY_EVENT_ID = "SELECT ae "
        + "  FROM NotificationBase AS nb, "
        + "       LiveNotificationImpl as ln, "
        + "       PhoneCallAuditEvent as ae "
        + " WHERE nb.event.id IN "
        + "       (SELECT evs.id "
        + "          FROM EventImpl as evs "
        + "         WHERE evs.conference.id = "
        + "               (SELECT e.conference.id "
        + "                  FROM EventImpl as e "
        + "                 WHERE e.id=:eventId)) "
        + "   AND ln.id = nb.id "
        + "   AND ae.ntfnId = ln.id "
        + "   AND ae.apAuditEventType != 'NORMAL_HANG_UP' "
        + "   AND EXISTS(SELECT 1 "
        + "                FROM TelviRoAuditEvent as ape, NotificationAuditEvent as nae "
        + "               WHERE ape.apAuditEventType = 'CONFERENCE_JOINED' "
        + "                 AND nae.notificationId = ae.ntfnId "
        + "                 AND ape.id=nae.id) ORDER BY ae.timestamp DESC";
    /**
     * Native SQL, so it names physical tables and columns rather than entities. Sorting by
     * creation_date descending makes the first row the most recent NORMAL_HANG_UP for that
     * notification and call.
     */
    private static final String QUERY_END_TIME = "SELECT a.creation_date "
        + " FROM audit_evs_all a "
        + " WHERE  a.ntfn_id = :ntfnId "
        + "AND a.ap_audit_ev_type = 'NORMAL_HANG_UP' "
        + "AND a.call_uid = :callerSID ORDER BY a.creation_date DESC";

    /**
     * To obtain the latest creation date on an NORMAL_HANG_UP event for a NTFN_ID and call SID
     */
    public Date getParticipantEndTime(final long ntfnId, final String callerSID) {
        final Query query = getSession()
                .createSQLQuery(QUERY_END_TIME)
                .setParameter("ntfnId", ntfnId)
                .setParameter("callerSID", callerSID);

        // listFirst reads the first row of the native query, with null as its second argument. The
        // column type returned for creation_date depends on the JDBC driver.
        return HibernateCastUtil.listFirst(query, null);
    }

    /**
     * Each participant contributes the seconds between date_joined and date_left, rounded per row.
     * A participant still present is measured up to now(). For example, joining at 10:00:00 and
     * leaving at 10:05:30.4 adds 330 seconds. COALESCE turns an organisation with no participants
     * into 0 instead of NULL.
     */
    private static final String GET_TOTAL_CONFERENCE_PARTICIPATION_DURATION_IN_SECONDS = "SELECT "
            + "    coalesce(sum( "
            + "        round( "
            + "            EXTRACT(EPOCH FROM (coalesce(date_left, now()))) "
            + "            - EXTRACT(EPOCH FROM (date_joined)) "
            + "        ) "
            + "    ), 0) AS duration "
            + "FROM "
            + "    conference_participants conference_participants "
            + "    JOIN conferences conferences ON conference_participants.conference_id = conferences.id "
            + "WHERE "
            + "    conferences.org_id = :orgId "
            //  ignore invalid participants who joined and left immediately before a conference started
            + "    AND date_joined IS NOT null";

    /**
     * The database sum is narrowed with intValue; totals above Integer.MAX_VALUE seconds would not
     * fit in the returned int.
     */
    public int getTotalConferenceUsageInSeconds(long orgId) {
        final Query query = getSession().createSQLQuery(GET_TOTAL_CONFERENCE_PARTICIPATION_DURATION_IN_SECONDS);
        query.setParameter("orgId", orgId);
        final Number result = (Number) query.uniqueResult();
        return result.intValue();
    }


    /**
     * To obtain a number of participations by a given personId
     */
    public int getParticipationCount(final Long personId) {
        // Counts every participant row for the person, whether or not they joined or have left.
        final Query query = getSession().createQuery(
                "select count(*) from ConferenceParticipant p where p.personId = :personId")
                .setParameter("personId", personId);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * Applies the two "left but extending" branches of the active-participant filter, without the
     * still-connected branch. The threshold arrives as epoch milliseconds and is wrapped in a Date
     * before binding. Any non-zero count returns true.
     */
    public boolean hasInProgressExtensions(final String bridgeNumber, final long threshold) {
        final Query query = getSession()
                .createQuery(
                        "select count(*) from ConferenceParticipant p where p.conference.bridgeNumber = :bridgeNumber" +
                                " and ((p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'Y' and dateWarnedForExtension" +
                                " >= :threshold) or (p.dateJoined is not null and p.dateLeft is not null and hasExtensionInProgress = 'N' and willCallToExtend = 'Y' and " +
                                "dateWarnedForExtension >= :threshold))")
                .setParameter("bridgeNumber", bridgeNumber)
                .setParameter("threshold", new Date(threshold));
        final int participantCount = ((Number) query.uniqueResult()).intValue();
        return participantCount != 0;
    }

    /**
     * Bulk-updates every conference with this bridge number, so loaded Conference instances in the
     * session keep their old muted value.
     */
    public void setConferenceMuteState(final String bridgeNumber, final boolean muted) {
        getSession()
                .createQuery("update Conference set muted = :muted WHERE bridgeNumber = :bridgeNumber")
                .setParameter("bridgeNumber", bridgeNumber)
                .setParameter("muted", muted)
                .setLockOptions(LockOptions.UPGRADE)
                .executeUpdate();
    }

    /**
     * Renames one participant by primary key through a bulk update.
     */
    public void updateConfParticipantName(final Long participantId, final String name) {
        getSession()
                .createQuery("update ConferenceParticipant set displayName = :displayName where id = :participantId")
                .setParameter("participantId", participantId)
                .setParameter("displayName", name)
                .setLockOptions(LockOptions.UPGRADE)
                .executeUpdate();
    }

    /**
     * Returns participants currently in the call, meaning joined and not yet left. Ordering by id
     * gives callers a stable order between calls.
     */
    public List<ConferenceParticipant> getParticipants(final Conference conf) {
        final Query query = getSession()
                .createQuery(
                        "select p "
                                + "from ConferenceParticipant p "
                                + "where p.conference.id = :conferenceId "
                                + "and p.dateJoined is not null "
                                + "and p.dateLeft is null "
                                + "order by p.id")
                .setParameter("conferenceId", conf.getId());
        return HibernateCastUtil.list(query);
    }

    /**
     * Paging is optional. A startIndex of 0 or less reads from the first row, and a bufferSize of
     * 0 or less applies no limit. For example, startIndex 20 with bufferSize 10 returns the 21st
     * through 30th participants by join time.
     */
    public List<ConferenceParticipant> getBufferedParticipantsForHistory(final List<Long> participantIds,
                                                                              final int startIndex, final int bufferSize) {
        final Query query = getSession()
                .createQuery("from ConferenceParticipant p where p.id in (:participantIds) order by p.dateJoined")
                .setParameterList("participantIds", participantIds);
        if (startIndex > 0) {
            query.setFirstResult(startIndex);
        }
        if (bufferSize > 0) {
            query.setMaxResults(bufferSize);
        }
        return HibernateCastUtil.list(query);
    }

    /**
     * Includes participants who have already left, unlike getConferenceParticipantIds, so the
     * history covers everyone who ever joined.
     */
    public List<Long> getConferenceParticipantIdsForHistory(final long confId) {
        final String query = "select p.id from ConferenceParticipant p "
                + "where p.conference.id = :conferenceId and p.dateJoined is not null";
        final Query q = getSession()
                .createQuery(query)
                .setParameter("conferenceId", confId);
        return HibernateCastUtil.list(q);
    }

    String query = "select p.id from ConferenceParticipant p "
        + "where p.conference.id = :conferenceId and p.dateJoined is not null and p.memberId is not null";

    /**
     * Returns only participants who joined and are still connected, meaning dateLeft is null.
     */
    public List<Long> getConferenceParticipantIds(final long confId) {
        final String query = "select p.id from ConferenceParticipant p "
                + "where p.conference.id = :conferenceId and p.dateJoined is not null and p.dateLeft is null";
        final Query q = getSession().createQuery(query)
                .setParameter("conferenceId", confId);
        return HibernateCastUtil.list(q);
    }

    /**
     * Narrows the currently connected participants to those whose memberId is set.
     */
    public List<Long> getPlivoParticipantIds(final Conference conference) {
        final String query = "select p.id from ConferenceParticipant p "
                + "where p.conference.id = :conferenceId and p.dateJoined is not null and p.dateLeft is null "
                + "and p.memberId is not null";
        final Query q = getSession().createQuery(query)
                .setParameter("conferenceId", conference.getId());
        return HibernateCastUtil.list(q);
    }

    /**
     * History variant of getPlivoParticipantIds: it keeps participants who have left, as long as
     * they joined and have a memberId.
     */
    public List<Long> getPlivoParticipantIdsForHistory(final Conference conference) {
        final String query = "select p.id from ConferenceParticipant p "
                + "where p.conference.id = :conferenceId and p.dateJoined is not null and p.memberId is not null";
        final Query q = getSession().createQuery(query).setParameter("conferenceId", conference.getId());
        return HibernateCastUtil.list(q);
    }

    private static final String QUERY_REGISTRATION_TRIAL_BY_ACCOUNT_SID = "from RegistrationTrial where subAccountSid = :subAccountSid";

    /**
     * This methods returns a SubAccountInfoDTO entity based on the passed accountSid, or null if none is found
     */
    public SubAccountInfoDTO getSubAccount(String accountSid) {
        // Stays null unless a matching registration trial is found, and that null is what the
        // caller receives.
        SubAccountInfoDTO subAccountInfoDTO = null;
        // setMaxResults(1) limits the read to a single row, and setFetchSize(1) hints the driver
        // to fetch it in one round trip. If several trials share the sub-account SID, which one is
        // used is unspecified because there is no ORDER BY.
        final Query q = getSession()
                .createQuery(QUERY_REGISTRATION_TRIAL_BY_ACCOUNT_SID)
                .setParameter("subAccountSid", accountSid)
                .setFetchSize(1).setMaxResults(1);
        List<RegistrationTrial> it = HibernateCastUtil.list(q);

        if(!it.isEmpty()){
            subAccountInfoDTO = new SubAccountInfoDTO();
            // The SID is copied from the argument rather than read from the entity. The token
            // comes from the trial, and the hostname prefix comes from the trial's organization.
            subAccountInfoDTO.setSid(accountSid);
            subAccountInfoDTO.setToken(it.get(0).getSubAccountToken());
            subAccountInfoDTO.setHostNamePrefix(it.get(0).getOrganization().getHostnamePrefix());
        }
        return subAccountInfoDTO;
    }

    /**
     * Binds a boolean for muted, whereas persistMuteCall and persistUnmuteCall write 'Y' and 'N'.
     * Both paths target the same property.
     */
    public void updateParticipantMuteState(final String callSid, final boolean muted) {
        getSession()
                .createQuery("update ConferenceParticipant set muted = :muted WHERE callSID = :callSID")
                .setParameter("callSID", callSid)
                .setParameter("muted", muted)
                .setLockOptions(LockOptions.UPGRADE)
                .executeUpdate();
    }

    /**
     * To obtain the list of Non ended Conferences for the list of orgIds supplied
     */
    public List<Conference> findActiveOrWaitingConferencesForOrgs(List<Long> orgIds) {
        // A null or empty organisation list returns an empty list without querying. This also
        // avoids binding an empty collection to the IN clause.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyList();
        }
        final Query query = getSession().createQuery(
                "FROM Conference WHERE status != '" + ConferenceStatus.INACTIVE + "'"
                + " AND orgId in (:orgIds)")
                .setParameterList("orgIds", orgIds);
        return HibernateCastUtil.list(query);
    }

    /**
     * Ends an extension and puts the participant back in the call by clearing dateLeft and
     * willCallToExtend. They then count as active only through the still-connected branch, which
     * needs whenUpdated to be recent.
     */
    public void updateExtensionStatusAndDateComplete(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant set hasExtensionInProgress = 'N', dateLeft = NULL, willCallToExtend = NULL "
                        + "WHERE callSID = :callSID")
                .setParameter("callSID", callSid).setLockOptions(LockOptions.UPGRADE).executeUpdate();
    }

    /**
     * Clears only the in-progress flag; after this, the participant remains counted as active only
     * if willCallToExtend is already 'Y'.
     */
    public void updateExtensionStatusComplete(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant set hasExtensionInProgress = 'N' WHERE callSID = :callSID")
                .setParameter("callSID", callSid).setLockOptions(LockOptions.UPGRADE).executeUpdate();
    }

    /**
     * Moves the participant from the in-progress branch to the will-call-back branch of the active
     * queries. It keeps dateWarnedForExtension, so they stay counted until that warning falls
     * before the threshold.
     */
    public void updateExtensionStatusCompleteWillCall(final String callSid) {
        getSession()
                .createQuery("update ConferenceParticipant set hasExtensionInProgress = 'N', willCallToExtend = 'Y' "
                        + "WHERE callSID = :callSID")
                .setParameter("callSID", callSid).setLockOptions(LockOptions.UPGRADE).executeUpdate();
    }

    /**
     * Starts an extension. The flag and warning time together place a departed participant in the
     * in-progress branch of getActiveParticipants and hasInProgressExtensions while dateWarned is
     * at or after the threshold.
     */
    public void updateExtensionStatusInProgress(final String callSid, final Date dateWarned) {
        getSession()
                .createQuery(
                        "update ConferenceParticipant set hasExtensionInProgress = 'Y', dateWarnedForExtension = :dateWarned "
                                + "WHERE callSID = :callSID")
                .setParameter("callSID", callSid)
                .setParameter("dateWarned", dateWarned)
                .setLockOptions(LockOptions.UPGRADE)
                .executeUpdate();
    }

    public boolean updateNumRetriesForConferenceParticipants(final @NotNull String bridgeNumber,
            final @NotNull String callSid, final int maxRetries) {
        // The limit check and the increment happen in one UPDATE, so two concurrent calls cannot
        // both pass the check on the same stale value. The EXISTS clause restricts the update to
        // participants whose conference has the given bridge number.
        final String query = "UPDATE conference_participants p "
                + "SET num_retries = num_retries + 1 "
                + "WHERE call_sid = :callSID "
                + "AND num_retries < :maxRetries "
                + "AND EXISTS ("
                + "SELECT * FROM conferences c "
                + "WHERE c.id = p.conference_id "
                + "AND c.bridge_number = :bridgeNumber"
                + ")";
        final int result = getSession().createSQLQuery(query)
                .setParameter("callSID", callSid)
                .setParameter("maxRetries", maxRetries)
                .setParameter("bridgeNumber", bridgeNumber)
                .executeUpdate();
        // Returns true when at least one row was incremented. For example, with maxRetries 3,
        // counts of 0, 1 and 2 rise to 1, 2 and 3 and return true; at 3 nothing changes and false
        // is returned. An unknown call SID or a bridge-number mismatch also returns false.
        return result > 0;
    }
}
