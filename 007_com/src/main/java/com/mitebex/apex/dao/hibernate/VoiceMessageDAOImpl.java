package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.VoiceMessageDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate data access object for voice messages.
 */
public class VoiceMessageDAOImpl extends HibernateDaoSupport implements VoiceMessageDAO {

    /**
     * Class logger
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * Base query to select voice messages
     */
    private static final String QUERY_VOICE_MESSAGE = "";

    /**
     * Query to retrieve a voice message by id
     */
    private static final String QUERY_VOICE_MESSAGE_BY_ID = "";

    private static final String COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE = "";

    /**
     * Attaches a voice message to the current session. If saving or updating
     * fails, the message is merged instead.
     *
     * @param message the message to be attached to the transaction / persisted
     */
    @Override
    public VoiceMessage attachVoiceMessage(VoiceMessage message) {

        if (message == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST));
        }

        try {
            getHibernateTemplate().saveOrUpdate(message);
            return message;
        }
        catch (DataAccessException e) {
            // The handled exception is logged by the ExceptionLogging aspect.
            // If the message is not yet persisted, this call will persist it
            // for us.
            return getHibernateTemplate().merge(message);
        }
    }

    /**
     * Flushes pending changes to the database and clears the session.
     *
     * @param message the message to be persisted
     */
    @Override
    public void persistVoiceMessage(VoiceMessage message) {

        if (message == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST));
        }

        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * Deletes a piece of voice data from the database
     *
     * @param message the message to be deleted
     */
    @Override
    public void deleteVoiceMessage(VoiceMessage message) {
        getHibernateTemplate().delete(message);
    }

    /**
     * Gets the voice message by its id
     */
    @Override
    public VoiceMessage getVoiceMessage(Long id) {
        Query query = getSession().createQuery(QUERY_VOICE_MESSAGE_BY_ID);
        query.setParameter("", id);
        return (VoiceMessage)query.uniqueResult();
    }

    /**
     * Gets all of the voice messages
     *
     * @return list of vmessages
     */
    @Override
    public List<VoiceMessage> getAllVoiceMessages() {
        return (List) getHibernateTemplate().find(QUERY_ALL_VOICE_MESSAGES);
    }

    /**
     * Returns the log proxy
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Queries for the number of messages with the given phrase
     */
    @Override
    public long countVoiceMessagesForPhrase(String phrase) {
        Query query = getSession().createQuery(COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE);
        query.setParameter("", phrase);
        Long count = (Long)query.uniqueResult();
        return (count == null) ? 0 : count;
    }

    /**
     * Query to retrieve all voice messages
     */
    private static final String QUERY_ALL_VOICE_MESSAGES = "";

    /**
     * Query that ties runtime voice messages to an event (carried from the 003 copy, where it and
     * its parameter names are hidden strings)
     */
    private static final String UPDATE_EVENT_ID_FOR_REB_VOICE_MESSAGE = "";

    @Override
    public void updateEventIdForRuntimeVoiceMessages(long eventId, List<String> rebPhrases) {
        Query query = getSession().createQuery(UPDATE_EVENT_ID_FOR_REB_VOICE_MESSAGE);
        query.setParameter("", eventId);
        query.setParameterList("", rebPhrases);
        query.executeUpdate();
    }

    /**
     * Query for the REB scenario or runtime voice message of a phrase (carried from the 003 copy,
     * where it and its parameter name are hidden strings)
     */
    private static final String QUERY_REB_VOICE_MESSAGE_BY_PHRASE = "";

    @Override
    public VoiceMessage findRebScenarioOrRuntimeVoiceMessageByPhrase(String phraseName) {
        Query query = getSession().createQuery(QUERY_REB_VOICE_MESSAGE_BY_PHRASE);
        query.setParameter("", phraseName);
        List result = query.list();
        return result.isEmpty() ? null : (VoiceMessage) result.get(0);
    }
}
