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

public class VoiceMessageDAOImpl extends HibernateDaoSupport implements
        VoiceMessageDAO 
{
	private LogProxy logProxy = new LogProxy(getClass());
    
    /** Query for finding a voice message */
	private final static String QUERY_VOICE_MESSAGE = "FROM com.mitebex.apex.model.messaging.VoiceMessageImpl as alias ";
	
	/** Query for finding an voice message by id */
	private final static String QUERY_VOICE_MESSAGE_BY_ID = QUERY_VOICE_MESSAGE + " WHERE alias.id = :id";
    
    /** Count query for checking if any voice messages exist with the same phrase */
    private final static String COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE = "select count(alias.id) " + QUERY_VOICE_MESSAGE + " WHERE alias.phrase = :phrase";

    /** Query for getting all voice messages */
    private final static String QUERY_ALL_VOICE_MESSAGES = "FROM com.mitebex.apex.model.messaging.VoiceMessageImpl as voiceMessages ";

	public VoiceMessageDAOImpl() {
        // Do not do anything
    }

    /**
     * saveOrUpdate the voice message
     */
	@Override
    public VoiceMessage attachVoiceMessage(VoiceMessage voiceMessage) 
    {
        // make sure we have a valid voiceMessage
		if (voiceMessage == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST));
		}
        
        try {
        	// On success the argument itself becomes the persistent instance.
        	getHibernateTemplate().saveOrUpdate(voiceMessage);
        }
        catch (DataAccessException e) {
        	// Saving failed, so merge the voice message instead
			voiceMessage = (VoiceMessage) getHibernateTemplate().merge(voiceMessage);
        }
        
        return voiceMessage;   	
    }
    
    /**
     * persist the voice message
     */
    public void persistVoiceMessage(VoiceMessage voiceMessage) {
        if (voiceMessage == null) {
    		throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST));
        }
    	
    	// The argument is only null-checked. flush writes every pending change in the session, and
    	// clear then detaches every loaded entity, not just this message.
    	getHibernateTemplate().flush();
		getHibernateTemplate().clear();
    }

    /**
     * delete the voice message
     */
    public void deleteVoiceMessage(VoiceMessage voiceMessage) 
    {
		getHibernateTemplate().delete(voiceMessage);
    }

    /**
     * get the voice message by id
     */
    public VoiceMessage getVoiceMessage(Long id) 
    {       
		Query query = getSession().createQuery(QUERY_VOICE_MESSAGE_BY_ID);
		query.setParameter("id", id);
		// Returns null when no message has this id.
		return (VoiceMessage) query.uniqueResult();		
    }

    /**
     * get all the voice messages
     */
	@SuppressWarnings("unchecked")
    public List<VoiceMessage> getAllVoiceMessages() 
    {        
		return (List<VoiceMessage>) getHibernateTemplate().find(QUERY_ALL_VOICE_MESSAGES);
    }
	
	/**
	 * Log Proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	/**
	 * Returns how many voice messages have exactly this phrase.
	 */
	public long countVoiceMessagesForPhrase(String phrase)
	{
		long result;
		
		Query query = getSession().createQuery(COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE);
		query.setParameter("phrase", phrase);
		
		Long uniqueResult = (Long) query.uniqueResult();
		// A missing count is reported as zero.
		if (uniqueResult == null) {
			result = Long.valueOf(0);
		}
        else {
        	result = uniqueResult.longValue();
        }
        
		return result;
	}


}
