package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.foundation.log.LogProxy;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;

/**
 * This class encapsulates all data access to {@link EnhancedMessage}s.
 */
public class EnhancedMessageDAOImpl extends DBMetaDataDAOImpl implements EnhancedMessageDAO {

    /** log proxy */
    private LogProxy logProxy = new LogProxy(getClass());

    //query string
    private static final String QUERY_FROM = "from " + EnhancedMessageImpl.class.getName() + " enh_msg";
    /**
     * Carries a leading space so it can follow QUERY_FROM directly; later clauses are appended
     * after it, so the organization is always positional parameter 0.
     */
    private static final String QUERY_WHERE_ORG = " where enh_msg.organization = ?";

    /**
     * Has no leading space, so QUERY_ALL_ENH_MSG inserts one before it.
     */
    private static final String QUERY_ORDER = "order by enh_msg.name";
    /**
     * Positional parameters are the organization at 0 and the name at 1, bound in that order by
     * getEnhancedMessageByName.
     */
    private static final String QUERY_ENH_MSGS_BY_ENH_MSG_ORG = QUERY_FROM + QUERY_WHERE_ORG
    + " " + "  and enh_msg.name = ?";
    private static final String QUERY_ALL_ENH_MSG =  QUERY_FROM + " " + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_ORG = QUERY_FROM + QUERY_WHERE_ORG + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_MSG_DMN =
        QUERY_FROM + " where enh_msg.messageDomain = ?" + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_SCEN =
        QUERY_FROM + " where enh_msg.scenario = ?";
    /**
     * Joins each message to its event through eventId and keeps only messages from this launcher
     * that have no completion status and whose event is ACTIVE or SUSPENDED, oldest first. The
     * status values are inlined as enum names, so the stored status text must match toString().
     */
    private static final String QUERY_ACTIVE_ENH_MSG_BY_PERSON =
    "SELECT enh_msg from " + EnhancedMessageImpl.class.getName()
        + " enh_msg, "
        + "com.mitebex.apex.model.event.EventImpl" + " as e "
        + " where enh_msg.eventId = e.id and" + " enh_msg.launcher = ?" +
        "  and enh_msg.completionStatus = NULL and (e.status = '"
        + EventStatus.ACTIVE.toString() + "'"
        + " or e.status = '" + EventStatus.SUSPENDED.toString() + "')"
        + " order by enh_msg.creationTime";

    /**
     * Built by text replacement, so it depends on the exact fragment "and enh_msg.launcher = ?" in
     * QUERY_ACTIVE_ENH_MSG_BY_PERSON. If that fragment is reworded, replace() leaves the query
     * unchanged with one placeholder while the caller binds two. The added placeholder takes the
     * table name.
     */
    private static final String QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE =
    	        QUERY_ACTIVE_ENH_MSG_BY_PERSON.replace("and enh_msg.launcher = ?", "and enh_msg.launcher = ? and enh_msg.id > part_prune.pk(?)");

    /**
     * Each date filter adds one placeholder. With partition pruning, the matching id filter below
     * adds a second one right after it.
     */
    private static final String AND_BY_START_DATE =
        " and enh_msg.creationTime > ? ";
    private static final String AND_BY_START_DATE_USE_PRUNE =
        " and enh_msg.id > ?";
    private static final String AND_BY_END_DATE =
        " and enh_msg.creationTime < ? ";
    private static final String AND_BY_END_DATE_USE_PRUNE =
        " and enh_msg.id < ?";
    private static final String AND_BY_EVENT_ID =
        " and enh_msg.eventId = ? ";
    private static final String AND_BY_INCEDENT_ID =
        " and enh_msg.incidentId = ? ";
    /**
     * This is a bulk HQL delete. It runs directly against the database, skipping cascades and
     * leaving any instances already loaded in the session untouched.
     */
    private static final String ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT =
    	"delete from com.mitebex.apex.model.messaging.EnhancedMessageRecipient enhMsg " +
    	" where enhMsg.recipient = :recipient";
    /**
     * Uses named parameters. "types" is bound to a collection to fill the IN list.
     */
    private static final String QUERY_RESPONSE_AUDITS = "FROM ProcessAuditEvent ae " +
            "WHERE ae.eventId = :eventId AND ae.apAuditEventType IN :types ORDER BY ae.timestamp";

    private static final List<TelviRoAuditEventType> RESPONSE_AUDIT_EVENT_TYPES =
        Arrays.asList(TelviRoAuditEventType.NOTIFICATION_RESPONSE_INJECTED,
                      TelviRoAuditEventType.LIVE_NOTIFICATION_REPLY_RECEIVED);

    /**
     * Persists an {@link EnhancedMessage} into the underlying datastore.
     * @param enhancedMessage the {@link EnhancedMessage} to persist into the underlying datastore.
     */
    @Override
    public EnhancedMessage
    attachEnhancedMessage(final EnhancedMessage enhancedMessage)  {
       if (enhancedMessage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG));
        }

        // saveOrUpdate reattaches the argument itself. It fails, among other cases, when the
        // session already holds a different instance with the same id.
        try {
            getHibernateTemplate().saveOrUpdate(enhancedMessage);
            return enhancedMessage;
        }
        catch (DataAccessException dae) {
            // merge copies the state onto the session's own instance and returns that instance.
            // Callers must use the return value, not the argument. A failure in merge propagates.
            return (EnhancedMessage) getHibernateTemplate().merge(enhancedMessage);
        }

    }

    /**
     * Deletes the specified {@link EnhancedMessage}.
     * @param enhancedMessage the {@link EnhancedMessage} to delete.
     */
    @Override
    public void
    deleteEnhancedMessage(final EnhancedMessage enhancedMessage)  {
        getHibernateTemplate().delete(enhancedMessage);
    }

    /**
     * Get all {@link EnhancedMessage}s.
     * @return  all {@link EnhancedMessage}s.
     */
    @Override
    public List<EnhancedMessage>
    getAllEnhancedMessages()  {
        return getHibernateTemplate().find(QUERY_ALL_ENH_MSG);
    }

    /**
     * Get all {@link EnhancedMessage}s in the specified {@link Organization}.
     * @param organization the {@link Organization} to obtain all EnhancedMessages for.
     * @return  all EnhancedMessages for the specified {@link Organization}.
     */
    @Override
    public List<EnhancedMessage>
    getEnhancedMessagesByOrganization(final Organization organization)  {

        return getHibernateTemplate().find(QUERY_ENH_MSG_BY_ORG,
            organization);
    }

    /**
     * Get all {@link EnhancedMessage}s in the specified {@link MessageDomain}.
     * @param messageDomain the {@link MessageDomain} to obtain all
     * {@link EnhancedMessage}s for.
     * @return  all EnhancedMessages in the specified {@link MessageDomain}.
     */
    @Override
    public List<EnhancedMessage>
    getEnhancedMessagesByMessageDomain(final MessageDomain messageDomain)  {

        return getHibernateTemplate().find(QUERY_ENH_MSG_BY_MSG_DMN,
            messageDomain);
    }

    /**
     * Get all the {@link EnhancedMessage}s for the specified {@link Scenario}.
     * @param scenario the {@link Scenario} to obtain all {@link EnhancedMessage}s for.
     * @return  all {@link EnhancedMessage}s for the specified {@link Scenario}.
     */
    @Override
    public List<EnhancedMessage>
    findEnhancedMessagesByScenario(final Scenario scenario)  {

        return getHibernateTemplate().find(QUERY_ENH_MSG_BY_SCEN, scenario);
    }

    /**
     * gets all active enhanced messages by launcher
     * @param person the person to grab active enhanced messages by
     * @return the list of enhanced messages by launcher
     */
    @Override
    public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(final Person person) {
    	// The number of bound values must equal the number of placeholders in the chosen query:
    	// two with pruning, one without.
    	Object[] objList = null;
    	String strQuery = QUERY_ACTIVE_ENH_MSG_BY_PERSON;
    	
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE;
    		
    		objList = new Object[2];
    		objList[0] = person;
    		// Bound to the part_prune.pk(?) placeholder that the prune variant adds after the
    		// launcher.
    		objList[1] = getTableName(EnhancedMessageImpl.class);
    	}
    	else {
    		objList = new Object[1];
    		objList[0] = person;
    	}
    	
        return getHibernateTemplate().find(strQuery, objList );
    }

    /**
     * Get Enhanced Message by its ID.
     * @param enhancedMessageId the id of the Enhanced Message to be obtained.
     * @return the Enhanced Message with the specified id.
     */
    @Override
    public EnhancedMessage getEnhancedMessageById(final long enhancedMessageId)  {

        // Returns null when no row has this id.
        return (EnhancedMessage) getHibernateTemplate().get(EnhancedMessageImpl.class,
        Long.valueOf(enhancedMessageId));
    }

    /**
     * Get EnhancedMessage by its name.
     * @param organization Organization.
     * @param name the name of the Enhanced Message to be obtained.
     * @return the Enhanced Message with the specified name.
     */
    @Override
    public EnhancedMessage getEnhancedMessageByName(final Organization organization, final String name)  {
        // Both arguments are required. A null for either one raises the same invalid-data
        // exception.
        if (organization != null && name != null) {
            Query query  = getSession().createQuery(QUERY_ENH_MSGS_BY_ENH_MSG_ORG);
            query.setEntity(0, organization);
            query.setParameter(1, name);

            List<EnhancedMessage> results = query.list();

            // No match yields null, exactly one yields that message, and more than one is reported
            // as invalid data rather than picking one.
            if (results.size() == 0) {
                return null;
            } else if (results.size() == 1) {
                return (EnhancedMessage) results.get(0);
            } else {
                    throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.TOO_MANY_DATA));
            }
        }   else {
                throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_ORG_DOM));
        }

    }

    /**
     * Get All {@link EnhancedMessage}s satisfying the specified argument.
     * @param person the {@link Person} to filter the {@link EnhancedMessage}s by.
     * @param startDate the start date to filter the {@link EnhancedMessage}s by.
     * @param endDate the end date to filter the {@link EnhancedMessage}s by.
     * @param eventId the eventId to filter the {@link EnhancedMessage}s by.
     * @param incedentId the incedentId to filter the {@link EnhancedMessage}s by.
     * @return a List of {@link EnhancedMessage}s satisfying the specified arguments.
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(
        final Person person,
        final Date startDate,
        final Date endDate,
        final Long eventId,
        final String incedentId)  {
    	
        // The person is required because the organization filter is taken from
        // person.getOrganization().
        if (person == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_PER));
        }

        // Clauses are appended in a fixed order: start, end, event, incident. The bindings below
        // must follow that same order. For example, with a start date, an event id and pruning,
        // the placeholders are 0 organization, 1 start date, 2 start id bound, and 3 event id.
        String queryString = QUERY_FROM + QUERY_WHERE_ORG;
        if (startDate != null) {
            queryString += AND_BY_START_DATE;
            
            // isPartitionPruneAvailable() is asked again while binding. Both answers must agree,
            // or placeholders and bound values fall out of step.
            if (isPartitionPruneAvailable()) {
            	queryString += AND_BY_START_DATE_USE_PRUNE;
            }
        }
        if (endDate != null) {
            queryString += AND_BY_END_DATE;
            
            if (isPartitionPruneAvailable()) {
            	queryString += AND_BY_END_DATE_USE_PRUNE;
            }
        }
        if (eventId != null) {
            queryString += AND_BY_EVENT_ID;
        }
        if (incedentId != null) {
            queryString += AND_BY_INCEDENT_ID;
        }

        Query query  = getSession().createQuery(queryString);
        int parameterCount = 0;
        query.setEntity(parameterCount, person.getOrganization());
        parameterCount++;
        
        if (startDate != null) {
            // Binds through TimestampUTCUserType so the date is written as a UTC timestamp,
            // matching how creationTime is compared.
            query.setParameter(parameterCount, startDate,
                    Hibernate.custom(TimestampUTCUserType.class));
                parameterCount++;
            
            if (isPartitionPruneAvailable()) {
                // The id bound derived from the start date goes right after the date, matching
                // AND_BY_START_DATE_USE_PRUNE.
                query.setParameter(parameterCount, 
                		Long.valueOf(getMaxHighValueOlderThan(getTableName(EnhancedMessageImpl.class), startDate)));
                parameterCount++;
            }        
        }
        if (endDate != null) {
            query.setParameter(parameterCount, endDate,
                Hibernate.custom(TimestampUTCUserType.class));
            parameterCount++;
            
            if (isPartitionPruneAvailable()) {
                // The id bound derived from the end date goes right after the end date, matching
                // AND_BY_END_DATE_USE_PRUNE.
                query.setParameter(parameterCount, 
                        Long.valueOf(getMinHighValueNewerThan(getTableName(EnhancedMessageImpl.class), endDate)));
                parameterCount++;
            }        
        }
        if (eventId != null) {
            query.setLong(parameterCount, eventId.longValue());
            parameterCount++;
        }
        if (incedentId != null) {
            query.setString(parameterCount, incedentId);
            parameterCount++;
        }

        // The query has no ORDER BY, so the order of the results is not defined.
        List<EnhancedMessage> results = query.list();

        return results;
    }

    /**
     * Get the {@link EnhancedMessagePredicate} for the specified id.
     * @param id the id of the {@link EnhancedMessagePredicate} to be obtained.
     * @return the {@link EnhancedMessagePredicate} for the specified id.
     */
    @Override
    public EnhancedMessagePredicate getEnhancedMessagePredicateById(final long id)  {

        return (EnhancedMessagePredicate) getHibernateTemplate().get(EnhancedMessagePredicateImpl.class,
        Long.valueOf(id));
    }

    /**
     * Persists the specified {@link EnhancedMessage} into the underlying datastore.
     * @param enhancedMessage the {@link EnhancedMessage} to persist into the underlying datastore.
     */
    @Override
    public void persistEnhancedMessage(final EnhancedMessage enhancedMessage)  {

        if (enhancedMessage == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_PERSIS_EMSG));
        }
        // The argument is only checked for null and is not saved here. Only changes already
        // pending in the session are written, so the message must have been attached beforehand.
        getHibernateTemplate().flush();
    }


    /**
     * Persists an {@link EnhancedMessageRecipient} into the underlying datastore.
     * @param enhancedMessageRecipient the {@link EnhancedMessageRecipient} to persist into the underlying datastore.
     */
    @Override
    public EnhancedMessageRecipient
    attachEnhancedMessageRecipient(final EnhancedMessageRecipient enhancedMessageRecipient)  {
       if (enhancedMessageRecipient == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        try {
            getHibernateTemplate().saveOrUpdate(enhancedMessageRecipient);
            return enhancedMessageRecipient;
        }
        catch (DataAccessException dae) {
            return (EnhancedMessageRecipient) getHibernateTemplate().merge(enhancedMessageRecipient);
        }
    }

    /**
     * Persists an {@link EnhancedMessageResponse} into the underlying datastore.
     * @param enhancedMessageResponse the {@link EnhancedMessageResponse} to persist into the underlying datastore.
     */
    @Override
    public EnhancedMessageResponse
    attachEnhancedMessageResponse(final EnhancedMessageResponse enhancedMessageResponse)  {
       if (enhancedMessageResponse == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        try {
            getHibernateTemplate().saveOrUpdate(enhancedMessageResponse);
            return enhancedMessageResponse;
        }
        catch (DataAccessException dae) {
            return (EnhancedMessageResponse) getHibernateTemplate().merge(enhancedMessageResponse);
        }
    }

    /**
     * Attaches an {@link EnhancedMessageMonitor} into the underlying datastore.
     * @param enhancedMessageMonitor the {@link EnhancedMessageMonitor} to attach.
     */
    @Override
    public EnhancedMessageMonitor
    attachEnhancedMessageMonitor(final EnhancedMessageMonitor enhancedMessageMonitor)  {
       if (enhancedMessageMonitor == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        try {
            getHibernateTemplate().saveOrUpdate(enhancedMessageMonitor);
            return enhancedMessageMonitor;
        }
        catch (DataAccessException dae) {
            return (EnhancedMessageMonitor) getHibernateTemplate().merge(enhancedMessageMonitor);
        }
    }

    /**
     * Persists the specified {@link EnhancedMessageRecipient} into the underlying datastore.
     * @param enhancedMessageRecipient the {@link EnhancedMessageRecipient} to persist into the underlying datastore.
     */
    @Override
    public void persistEnhancedMessageRecipient(
    final EnhancedMessageRecipient enhancedMessageRecipient) {
        if (enhancedMessageRecipient == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        // flush must come before clear. Clearing first would discard unwritten changes. After
        // clear, every entity loaded in this session is detached, not only the argument.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * Persists the specified {@link EnhancedMessageResponse} into the underlying datastore.
     * @param enhancedMessageResponse the {@link EnhancedMessageResponse} to persist into the underlying datastore.
     */
    @Override
    public void persistEnhancedMessageResponse(
    final EnhancedMessageResponse enhancedMessageResponse) {
        if (enhancedMessageResponse == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * Persists the specified {@link EnhancedMessageMonitor} into the underlying datastore.
     * @param enhancedMessageMonitor the {@link EnhancedMessageMonitor} to persist into the underlying datastore.
     */
    @Override
    public void persistEnhancedMessageMonitor(
    final EnhancedMessageMonitor enhancedMessageMonitor) {
        if (enhancedMessageMonitor == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                LogMessages.INVALID_EMSG_ATT));
        }
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

	/**
	 * Deletes the enhanced message recipient entries that reference the specified recipient.
	 * @param recipient the recipient whose enhanced message entries are removed.
	 */
	@Override
	public void orphanRecipientEnhancedMessages(final Recipient recipient) {
        // A bulk delete. Recipient entries already loaded into the session stay there and are not
        // removed from their collections.
        getSession().createQuery(ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT).setParameter(
            "recipient", recipient).executeUpdate();
    }

    /**
     * Retrieves all response ProcessAuditEvents for the provided event.
     *
     * @param eventId the event for which to retrieve the response audits
     * @return the response audits for the specified event
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<TelviRoAuditEvent> getResponseAuditEvents(final long eventId) {
        // The two name and value arrays are matched by position.
        return getHibernateTemplate().findByNamedParam(QUERY_RESPONSE_AUDITS, new String[]{ "eventId", "types" },
                                                       new Object[]{ Long.valueOf(eventId), RESPONSE_AUDIT_EVENT_TYPES });
    }

    /**
     * Accessor method to retrieve the log proxy.
     * @return the log proxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}
