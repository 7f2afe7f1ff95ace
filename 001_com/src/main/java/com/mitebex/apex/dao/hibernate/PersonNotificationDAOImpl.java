/*
 * Reads and writes person notifications with Hibernate HQL. Most queries select one recipient's
 * notifications whose state is active and whose event status is in progress, or whose type is
 * CONCLUSION. The queries are string constants. Some of them have the caller's ResponseOrder
 * appended to the end of the text. One has placeholder tokens that are swapped for filter
 * fragments before the query is parsed. Both public presentable-for-device overloads delegate to
 * one final implementation. That implementation also caps the row count with
 * maxNumVoiceNotificationsPerCall.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.foundation.log.LogProxy;
import com.quabelor.reb.client.system.SystemMessageType;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.query.Query;

public class PersonNotificationDAOImpl extends RecipientSearchDAOImpl
        implements
        PersonNotificationDAO
{
    private LogProxy logProxy = new LogProxy( getClass() );

    /**
     * Both tokens appear literally in QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION, and each
     * must match that text exactly. If a token does not match, String.replace changes nothing and
     * the raw word stays in the HQL. "excludeClause" is not a substring of "excludePreviewClause",
     * so the two replacements do not interfere and their order does not matter.
     */
    private static final String EXCLUDE_CLAUSE = "excludeClause";
    private static final String EXCLUDE_PREVIEW_CLAUSE = "excludePreviewClause";

    /**
     * The left join keeps notifications that have no event. For those rows e.status is null, so
     * the in-progress test fails and only CONCLUSION notifications pass. The text ends with "order
     * by pn.id", and callers append the string form of a ResponseOrder directly after it.
     */
    private static final String QUERY_ACTIVE_PERSON_NOTIFICATION_IDS = "select distinct pn.id "
            + " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
            + "   left join pn.event e "
            + " where "
            + "   pn.recipientId = :recipientId "
            + "   and (e.status in (:activeStatuses) or pn.type = '"+NotificationType.CONCLUSION+"') "
            + "   and pn.state in (:activeStates) "
            + " order by pn.id ";

    /**
     * Adds a system-message filter to the ID query. A DEVICE_VALIDATION message passes only when
     * its deviceOnlyDevice is the requested device. Any message type in the bound list passes for
     * every device, and events with no system message type always pass.
     */
    private static final String QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION_IDS = "select distinct pn.id from PersonNotificationImpl as pn "
            + "   left join pn.event e where "
            + "   pn.recipientId = :recipientId "
            + "   and pn.state in (:activeStates) "
            + "  and (e.status in (:activeStatuses) or pn.type = '"+NotificationType.CONCLUSION+"') "
            + " and ((pn.event.systemMessageType = :systemMessageType and pn.deviceOnlyDevice.id = :deviceId) "
            + "    or (pn.event.systemMessageType in (:systemMessageTypes)) "
            + "    or (pn.event.systemMessageType is null )) order by pn.id ";

    /**
     * This query does not join the event. It therefore ignores event status and relies on the
     * active flag 'Y' plus the active states. Results are ordered newest first.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT = " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
            + " where "
            + "   pn.recipientId = :recipientId "
            + "   and pn.active = 'Y' "
            + "   and pn.state in (:activeStates) "
            + " order by pn.creationDate desc ";

    /**
     * Fetch-joins the event and its metadata so they load with the notification. Only events in
     * the two named domains qualify. Before parsing, the two placeholder tokens are replaced by
     * getPresentableNtfnsForDeviceImpl. Rows sort by event priority, highest first, then newest
     * first, so any row cap keeps the most urgent notifications.
     */
    private static final String QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION =
            "from PersonNotificationImpl as pn "
                    + "   left join fetch pn.event e "
                    + "   left join fetch e.eventMetadata m where pn.recipientId = :recipientId "
                    + "   and pn.active = 'Y' "
                    + "   and pn.state in (:activeStates) "
                    + "  and (e.status in (:activeStatuses) or pn.type = '"+NotificationType.CONCLUSION+"') "
                    + "excludePreviewClause " //exclude dev incidents
                    + "   and (pn.event.domainName = 'applications' or pn.event.domainName = 'voicerecordings') "
                    + " and ((pn.event.systemMessageType = :systemMessageType  and "
                    + "  pn.deviceOnlyDevice.id = :deviceId) "
                    + "    or (pn.event.systemMessageType in (:systemMessageTypes)) "
                    + "    or (pn.event.systemMessageType is null )) "
                    + " excludeClause" + "order by e.priority desc, pn.creationDate desc "
            ;

    /**
     * Same base filter as the device query, but with no device or system-message conditions. The
     * DEV_ incident filter is always applied here and cannot be turned off.
     */
    private static final String QUERY_ACTIVE_PERSON_NOTIFICATION_BY_PRIORITY =
            "from PersonNotificationImpl as pn "
                    + "   left join fetch pn.event e where pn.recipientId = :recipientId "
                    + "   and pn.active = 'Y' "
                    + "   and pn.state in (:activeStates) "
                    + "  and (e.status in (:activeStatuses) or pn.type = '"+NotificationType.CONCLUSION+"') "
                    + "  and (e.incidentId NOT LIKE 'DEV_%') "
                    + "   and (pn.event.domainName = 'applications' or pn.event.domainName = 'voicerecordings') "
                    + "order by e.priority desc, pn.creationDate desc "
            ;

    /**
     * Returns a count rather than the entity, so isDelinked only has to test for a value of at
     * least one.
     */
    private static final String SELECT_DELINKED_PERSON_NOTIFICATION = "select count(n) "
            + "from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as n "
            + "where n.id = :notificationId "
            + "  and n.state = 'DELINKED' ";

    /**
     * Starts with "and" because it is inserted directly after the status condition.
     */
    private static final String EXCLUDE_PREVIEW = "and (e.incidentId NOT LIKE 'DEV_%')"; //exclude incidents whose id starts with 'DEV'

    /**
     * Row cap for the device query. A value of zero or less disables the cap.
     */
    private int maxNumVoiceNotificationsPerCall = 5;

    @Override
    public PersonNotification getNotification( long notificationId ) {
        return get( PersonNotificationImpl.class, notificationId );
    }

    @Override
    public PersonNotification getNotificationByUUID( UUID uuid ) {
        // uniqueResult returns null when no notification has the UUID and throws when more than
        // one matches.
        return (PersonNotification) getSession().createQuery(
                "FROM " + PersonNotificationImpl.class.getName()
                        + " WHERE internalUUID = :uuid" ).setParameter( "uuid", uuid )
                .uniqueResult();
    }

    @Override
    public void saveOrUpdateNotification( PersonNotification n ) {
        saveOrUpdate( n );
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getPresentableNtfnIdsForDevice( long personId, long deviceId,
                                                      ResponseOrder order ) {
        String strQuery = QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION_IDS;

        // The ResponseOrder is concatenated after "order by pn.id", so its string form must be
        // valid HQL in that position.
        Query query = getSession().createQuery( ( strQuery + order ) );

        query.setParameter( "recipientId", personId );
        query.setParameter( "deviceId", deviceId );
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        query.setParameterList( "activeStatuses", EventStatus.IN_PROGRESS_STATUS );

        query.setParameter( "systemMessageType", SystemMessageType.DEVICE_VALIDATION );

        // Unlike the list in getPresentableNtfnsForDeviceImpl, this list leaves out
        // SYSTEM_MESSAGE. Those notifications are excluded here unless their system message type
        // is null.
        query.setParameterList( "systemMessageTypes", Arrays.asList(
                SystemMessageType.TEMP_REPLACEMENT,
                SystemMessageType.TEMP_REPLACEMENT_SUP,
                SystemMessageType.TEMP_REPLACE_V2,
                SystemMessageType.TEMP_REPLACE_SUP_V2,
                SystemMessageType.TEMP_REPLACE_V3,
                SystemMessageType.TEMP_REPLACE_SUP_V3,
                SystemMessageType.TEMP_REPLACE_ABS_V3,
                SystemMessageType.TEMP_REPLACE_GAP_V3 ) );

        return (List<Long>) HibernateCastUtil.list( query );
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getActiveNotificationIds( long personId, ResponseOrder order ) {
        String strQuery = QUERY_ACTIVE_PERSON_NOTIFICATION_IDS;
        Query query = getSession().createQuery( strQuery + order );
        query.setParameter( "recipientId", personId );
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        query.setParameterList( "activeStatuses", EventStatus.IN_PROGRESS_STATUS );
        return HibernateCastUtil.list( query );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public List<PersonNotification> getActiveNotifications( Person person ) {
        // A null person is rejected before any query runs, because the recipient ID is read from
        // it.
        if ( person == null ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().format( LogMessages.INVALID_NOTI_RECIP) );
        }
        String strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
        Query query = getSession().createQuery( strQuery );
        query.setParameter( "recipientId", person.getId() );
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        return (List<PersonNotification>) HibernateCastUtil.list( query );
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PersonNotification> getPresentableNtfnsForDevice( long personId, Long deviceId,
                                                                  List<Long> excludeIds ) {
        return getPresentableNtfnsForDeviceImpl( personId, deviceId, excludeIds, false );
    }

    @SuppressWarnings("unchecked")
    protected final List<PersonNotification> getPresentableNtfnsForDeviceImpl( long personId, Long deviceId, List<Long> excludeIds, boolean includePreview) {
        // With null or empty excludeIds, the token becomes a space. Otherwise it becomes "and
        // pn.id not in (:excludeIds)". The binding near the end uses the same emptiness test, so
        // the named parameter exists exactly when it is set.
        String queryStr = CollectionUtils.isEmpty( excludeIds ) ?
                QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION
                        .replace( EXCLUDE_CLAUSE, " " ) :
                QUERY_ACTIVE_PERSON_NOTIFICATION_AND_VALIDATION
                        .replace( EXCLUDE_CLAUSE, " and pn.id not in (:excludeIds) " );
        // With includePreview true, the DEV_ incident filter is dropped and development incidents
        // are returned as well.
        queryStr = includePreview ? queryStr.replace( EXCLUDE_PREVIEW_CLAUSE, " "):queryStr.replace( EXCLUDE_PREVIEW_CLAUSE, EXCLUDE_PREVIEW);

        Query query = getSession().createQuery( queryStr );
        // With the default of 5, at most five rows come back, and the priority ordering makes them
        // the most urgent ones.
        if ( maxNumVoiceNotificationsPerCall > 0 ) {
            query.setMaxResults( maxNumVoiceNotificationsPerCall );
        }
        query.setParameter( "recipientId", (long)personId );
        query.setParameter( "deviceId", deviceId );
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        query.setParameterList( "activeStatuses", EventStatus.IN_PROGRESS_STATUS );
        query.setParameter( "systemMessageType", SystemMessageType.DEVICE_VALIDATION );

        // SYSTEM_MESSAGE is included here, so general system messages are presented for any
        // device.
        query.setParameterList( "systemMessageTypes", Arrays.asList(
                SystemMessageType.TEMP_REPLACEMENT,
                SystemMessageType.TEMP_REPLACEMENT_SUP,
                SystemMessageType.TEMP_REPLACE_V2,
                SystemMessageType.TEMP_REPLACE_SUP_V2,
                SystemMessageType.TEMP_REPLACE_V3,
                SystemMessageType.TEMP_REPLACE_SUP_V3,
                SystemMessageType.TEMP_REPLACE_ABS_V3,
                SystemMessageType.TEMP_REPLACE_GAP_V3,
                SystemMessageType.SYSTEM_MESSAGE) );

        // Must match the test used when the query text was built. Binding a parameter the query
        // lacks, or leaving out one it has, makes the query fail.
        if ( !CollectionUtils.isEmpty( excludeIds ) ) {
            query.setParameterList( "excludeIds", excludeIds );
        }
        return (List<PersonNotification> ) HibernateCastUtil.list( query );
    }


    @SuppressWarnings("unchecked")
    @Override
    public List<PersonNotification> getPresentableNtfnsForDevice( long personId, Long deviceId,
                                                                  List<Long> excludeIds, boolean includePreview ) {

        return getPresentableNtfnsForDeviceImpl( personId, deviceId, excludeIds, includePreview ) ;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getPresentableNotificationIdsByPersonId( long personId ) {
        // No row cap and no device filtering are applied, so every matching notification is
        // returned in priority order.
        String strQuery = QUERY_ACTIVE_PERSON_NOTIFICATION_BY_PRIORITY;

        Query query = getSession().createQuery( strQuery );

        query.setParameter( "recipientId", personId );
        query.setParameterList( "activeStates", PersonNotificationState.getActiveStates() );
        query.setParameterList( "activeStatuses", EventStatus.IN_PROGRESS_STATUS );

        return HibernateCastUtil.list( query );
    }

    /**
     * Non-positive values remove the cap in getPresentableNtfnsForDeviceImpl.
     */
    public void setMaxNumVoiceNotificationsPerCall( int maxNumVoiceNotificationsPerCall ) {
        this.maxNumVoiceNotificationsPerCall = maxNumVoiceNotificationsPerCall;
    }

    @Override
    public boolean isDelinked( long notificationId ) {
        final Query query = getSession().createQuery( SELECT_DELINKED_PERSON_NOTIFICATION )
                .setParameter( "notificationId", notificationId );
        final Long result = (Long) query.uniqueResult();
        // A null count is treated as not delinked.
        return result != null && result >= 1L;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

}
