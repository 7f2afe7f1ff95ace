package com.mitebex.apex.services.node;

import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.Conference;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;

/**
 * A service object for finding Conference objects.
 */
public class ConferenceServiceImpl implements ConferenceService {

    // Constants
    private static final long DAY_IN_MS = 24 * 60 * 60 * 1000;  // Milliseconds in a day
    private SessionFactory sessionFactory;
    private EventDAO eventDAO;
    private OrganizationDAO organizationDAO;

    /**
     * Find the Conference object for a given bridge number.
     *
     * @param bridgeNumber String A bridge number to search for.
     * @return Conference The corresponding Conference object if found or null if not.
     */
    public Conference findByBridgeNumber(String bridgeNumber) {
        Session s = sessionFactory.getCurrentSession();

        // Only bridges still open and started within the last 24 hours (86,400,000 ms) match. An
        // older open bridge with the same number is ignored, so a number can be handed out again
        // once its earlier conference is a day old.
        Date aDayAgo = new Date(System.currentTimeMillis() - DAY_IN_MS);
        Iterator iterator = s.createQuery("from Conference where bridgeNumber = :bridgeNumber " +
                "and endTime is null and startTime > :aDayAgo")
                .setParameter("bridgeNumber", bridgeNumber)
                .setTimestamp("aDayAgo", aDayAgo)
                .iterate();

        Conference conference = null;
        // If several open conferences match, only the first row is returned. The query has no
        // ORDER BY, so which one comes back is not fixed.
        if (iterator.hasNext()) {
            conference = (Conference) iterator.next();
        }

        return conference;
    }

    /**
     * Find the Conference object for an Event
     *
     * @param eventId long event id
     * @return Conference The corresponding Conference object if found or null if not.
     */
    public Conference findByEventId(long eventId) {
        Session s = sessionFactory.getCurrentSession();

        // The conference is reached through the event. Both an unknown event id and an event with
        // no conference give null.
        Iterator iterator = s.createQuery("select e.conference from EventImpl as e where e.id=:evId")
                .setParameter("evId", eventId)
                .iterate();
        Conference conference = null;
        if (iterator.hasNext()) {
            conference = (Conference) iterator.next();
        }
        return conference;
    }

    /**
     * Find the Conference object by ID.
     *
     * @param conferenceId long A conference id to search for.
     * @return Conference The corresponding Conference object if found or null if not.
     */
    public Conference findByConferenceId(long conferenceId) {
        Session s = sessionFactory.getCurrentSession();

        Iterator iterator = s.createQuery("FROM Conference WHERE id = :conferenceId")
                .setParameter("conferenceId", conferenceId)
                .iterate();

        if (iterator.hasNext()) {
            return (Conference) iterator.next();
        }
        return null;
    }

    /**
     * Returns all new bridges initiated by a particular person.
     *
     * @param personId long The person who owns the bridge.
     * @return List<Conference> All running conferences initiated by the person.
     */
    private static final String QUERY_BY_INITIATOR =
            "SELECT DISTINCT conf " +
            "  FROM EnhancedMessageImpl as em," +
                    "       Conference conf," +
                    "       EventImpl e" +
                 " WHERE em.launcher.id = :personId" +
                    "    AND e.id = em.eventId" +
                    "    AND conf.id = e.conference.id" +
                    "    AND conf.endTime IS NULL ORDER BY conf.startTime DESC";


    /**
     * DISTINCT collapses the many message and event rows that point at one conference. Rows come
     * newest first, and the loop below keeps that order.
     */
    public List<Conference> findByInitiator(long personId) {
        Session s = sessionFactory.getCurrentSession();

        List<Conference> results = s.createQuery(QUERY_BY_INITIATOR).setParameter("personId", personId).list();

        // Last cut, removing any conferences older than 1 days
        for(Iterator iter = results.iterator(); iter.hasNext();) {
            // The one-day cut is applied here rather than in the query. Each start time is
            // compared to "now minus one day" taken at its own iteration. Calendar.before compares
            // instants, so the GMT zone does not change the outcome. Every returned conference
            // must have a non-null start time, because Calendar.setTime rejects null.
            Conference conf = (Conference) iter.next();
            TimeZone gmt = TimeZone.getTimeZone("GMT");

            Calendar cutOff = Calendar.getInstance();
            cutOff.setTimeZone(gmt);
            cutOff.setTime(new Date());
            cutOff.add(Calendar.DATE, -1);
            Calendar started = Calendar.getInstance();
            started.setTimeZone(gmt);
            started.setTime(conf.getStartTime());
            //if the calendar of the conference is before a day 
            //ago then remove it
            if (started.before(cutOff)) {
                // This relies on list() returning a modifiable list, since rows are removed in
                // place.
                iter.remove();
            }
        }
        return results;
    }

    /**
     * Returns the name of Enhanced Message that initiated the conference with the given id.
     *
     * @param conferenceId id of conference
     * @return the name of the Enhanced messase that initiated the conference
     */
    private static final String QUERY_INIT_SCENARIO =
            "SELECT em.name " +
            "  FROM EnhancedMessageImpl as em," +
                    "       EventImpl as ev," +
                    "       Conference conf" +
                 " WHERE em.eventId = ev.id" +
                    "    AND ev.conference = conf" +
                    "    AND conf.id = :conferenceId ORDER BY em.creationTime ASC";

    /**
     * Messages are ordered by creation time ascending, so the earliest message on any event of the
     * conference is taken as the initiator. Returns null when the conference has no such message.
     */
    public String getInitiatingScenarioName(long conferenceId) {
         Session s = sessionFactory.getCurrentSession();

        Iterator iterator = s.createQuery(QUERY_INIT_SCENARIO)
                .setParameter("conferenceId", conferenceId)
                .iterate();

        if (iterator.hasNext()) {
            return (String) iterator.next();
        }
        return null;
    }

    public List<PhoneCallAuditEvent> getParticipantsByConferenceId(long conferenceId) {
        Session s = sessionFactory.getCurrentSession();
        // Only CALL_IN_INITIATED records are returned, so each call-in appears once, whether or
        // not it has since hung up.
        return (List<PhoneCallAuditEvent>) s.createQuery("FROM PhoneCallAuditEvent " +
                                             "WHERE conferenceId = :conferenceId and apAuditEventType = 'CALL_IN_INITIATED'")
                                           .setParameter("conferenceId", conferenceId).list();
    }

    /**
     * HQL query to find active conference participants by a single event id. A participant is defined as an audit
     * record for a phone call initiated which has not hung up and a corresponding conference_joined record exists.
     *
     * @param eventId long event id
     * @return HQL query string
     */
    private static final String QUERY_PARTICIPANT_BY_EVENT_ID = "SELECT ae " +
            "  FROM NotificationBase AS nb," +
            "       LiveNotificationImpl as ln," +
            "       PhoneCallAuditEvent as ae" +
            " WHERE nb.event.id IN " +
            "       (SELECT evs.id" +
                    "           FROM EventImpl as evs" +
                    "          WHERE evs.conference.id =" +
                    "                (SELECT e.conference.id" +
                    "                   FROM EventImpl as e" +
                    "                  WHERE e.id=:eventId))" +
            "   AND ln.id = nb.id" +
            "   AND ae.ntfnId = ln.id" +
            "   AND ae.apAuditEventType != 'NORMAL_HANG_UP'" +
            "   AND EXISTS(SELECT 1" +
                    "                FROM TelviRoAuditEvent as ape, NotificationAuditEvent as nae" +
                    "               WHERE ape.apAuditEventType = 'CONFERENCE_JOINED'" +
                    "                 AND nae.notificationId = ae.ntfnId" +
                    "                 AND ape.id=nae.id)";

    /**
     * Return all active participants of the conference which is associated with the current event
     *
     * @param eventId long event id
     * @return List of PhoneCallAuditEvent
     */
    public List<PhoneCallAuditEvent> getParticipantsByEventId(long eventId) {
        Session s = sessionFactory.getCurrentSession();
        // The nested subqueries widen the search from the given event to every event sharing its
        // conference. Participants of all those events are returned together.
        return (List<PhoneCallAuditEvent>) s.createQuery(QUERY_PARTICIPANT_BY_EVENT_ID)
                                            .setParameter("eventId", eventId).list();
    }

    /**
     * HQL query to find the end time for a given participant.
     */
    private static final String QUERY_END_TIME = "SELECT ae.timestamp " +
            "  FROM NotificationAuditEvent as ae" +
            " WHERE ae.notificationId = :ntfnId AND ae.apAuditEventType = 'NORMAL_HANG_UP'";

    /**
     * Returns null when no NORMAL_HANG_UP record exists for the notification, meaning the call has
     * not ended. If several exist, the first row is used.
     */
    public Date getParticipantEndTime(long ntfnId) {
        Session s = sessionFactory.getCurrentSession();
        Iterator iterator = s.createQuery(QUERY_END_TIME).setParameter("ntfnId", ntfnId).iterate();

        Date endTime = null;
        if (iterator.hasNext()) {
            endTime = (Date) iterator.next();
        }
        return endTime;
    }

    /**
     * Close the conference bridge with given bridge number and set the ending time to the current time.
     *
     * @param bridgeNumber String A bridge number to search for.
     */
    public void endBridge(String bridgeNumber) {
        // Only a bridge that findByBridgeNumber still sees is closed, that is, one opened in the
        // last day. Otherwise this does nothing.
        Conference conference = findByBridgeNumber(bridgeNumber);
        if (conference != null) {
            conference.setEndTime(new Date());
            save(conference);
        }
    }

    /**
     * Create a conference bridge and associate it with the given event id.
     *
     * @param eventId long An event id to associate with the bridge.
     * @return Conference The new conference bridge.
     */
    public Conference createHostedConferenceBridge(long eventId) {
        Conference conference = new Conference();
        // The number is unique only among open bridges started in the last day, the same window
        // findByBridgeNumber uses.
        conference.setBridgeNumber(generateBridgeNumber());
        conference.setStartTime(new Date(System.currentTimeMillis()));
        // The conference is saved before the event is linked to it, so the event refers to a
        // persistent instance.
        sessionFactory.getCurrentSession().saveOrUpdate(conference);

        Event event = eventDAO.getEvent(eventId);
        event.setConference(conference);
        eventDAO.saveOrUpdateEvent(event);

        return conference;
    }

    /**
     * Method to determine the company associated with a conference
     *
     * @param conferenceId The Id of the conference
     * @return The Id of the company
     */
    public Long getCompanyIdByConferenceId(long conferenceId) {
        return organizationDAO.getCompanyIdByConferenceId(conferenceId);
    }

    /**
     * Generate a proposed bridge number.
     *
     * @return String The proposed bridge number.
     */
    private String generateBridgeNumber() {
        SecureRandom generator = new SecureRandom();
        String bridgeNumber = "";
        while (bridgeNumber.isEmpty()) {
            // nextInt(80000000) gives 0 to 79,999,999. Adding 10,000,000 gives 10,000,000 to
            // 89,999,999, so the number always has eight digits. An empty string means "taken,
            // draw again", and the loop runs until a free number is found.
            bridgeNumber = String.valueOf(generator.nextInt(80000000) + 10000000);
            if (findByBridgeNumber(bridgeNumber) != null) {
                bridgeNumber = "";
            }
        }
        return bridgeNumber;
    }

    /**
     * Save a Conference object.
     *
     * @param conference Conference object to place in the database.
     */
    public void save(Conference conference) {
        // saveOrUpdate inserts a new conference and updates an existing one.
        sessionFactory.getCurrentSession().saveOrUpdate(conference);
    }

    public void setEventDAO(EventDAO eventDAO) {
        this.eventDAO = eventDAO;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }
}
