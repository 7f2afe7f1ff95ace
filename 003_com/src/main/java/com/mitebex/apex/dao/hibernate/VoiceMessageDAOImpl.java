/*
 * Persists, loads and deletes voice messages through Spring's Hibernate support, and answers
 * lookups about phrases, organizations and the events that use them. Every query string and
 * parameter name is a static constant built once by decode. Methods bind values under names taken
 * from TEXTS by index, so an index must keep the same meaning in every method that uses it. Saves,
 * merges and deletes go through the Hibernate template, while lookups and bulk updates build
 * queries on the current session. attachVoiceMessage stages a message, and persistVoiceMessage
 * flushes the staged changes and clears the session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.VoiceMessageDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.foundation.log.LogProxy;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/** This class provides the hibernate specific implementation necessary to persist voice messages.  It also provides some utility
 * methods to obtain information about voice messages and the events using them.
 *@see com.mitebex.apex.dao.VoiceMessageDAO
 *@see VoiceMessage
 */
public class VoiceMessageDAOImpl extends HibernateDaoSupport implements VoiceMessageDAO {
    
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * The query constants are built when the class loads, before any method can run.
     */
    private static final String QUERY_VOICE_MESSAGE = decode("");

    private static final String QUERY_VOICE_MESSAGE_BY_ID = decode("");

    private static final String COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE_ORGID = decode("");
    
    private static final String VOICE_RECORDING_EVENTS_BY_PHRASE = decode("");
    
    private static final String QUERY_REB_VOICE_MESSAGE_BY_PHRASE = decode("");
    
    private static final String UPDATE_EVENT_ID_FOR_REB_VOICE_MESSAGE = decode("");
    
    private static final String QUERY_EXPIRED_REB_RESPONSE_CHOICE_VOICE_MESSAGE = decode("");

    /** Query parameter names and queries used by the methods below. */
    private static final String[] TEXTS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes an obfuscated string literal.
     * @param text encoded text
     * @return decoded text
     */
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its position mod 5, so the char at
        // index 6 uses key 15. XOR with the same key undoes itself, so this routine maps text both
        // ways.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * Saves or updates a voicemessage to the datastore
     * @param vm
     */
    @Override
    public VoiceMessage attachVoiceMessage(VoiceMessage vm) {
        // A null message is rejected with a logged message before Hibernate is touched.
        if (vm == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST, new Object[0]));
        }

        try {
            // If saveOrUpdate fails with DataAccessException, merge copies vm's state onto the
            // session's own instance. That managed copy is returned instead of the argument, so
            // callers must use the return value.
            getHibernateTemplate().saveOrUpdate(vm);
        } catch (DataAccessException d) {
            vm = (VoiceMessage)getHibernateTemplate().merge(vm);
        }
        return vm;
    }

    
    /**
     * Flushes pending changes to the datastore and clears the session
     * @param vm
     */
    @Override
    public void persistVoiceMessage(VoiceMessage vm) {
        // vm is only checked for null, and the flush writes every pending change in the session,
        // not just this message.
        if (vm == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_VMSG_PERSIST, new Object[0]));
        }
        getHibernateTemplate().flush();
        // Clearing detaches all loaded entities, so objects callers still hold must be reattached
        // or merged before further writes.
        getHibernateTemplate().clear();
    }

    /**
     * Removes a voicemessage from the datastore
     * 
     * @param vm
     */
    @Override
    public void deleteVoiceMessage(VoiceMessage vm) {
        getHibernateTemplate().delete(vm);
    }

    /**
     * Fetches a voice message from the datastore
     * 
     * @param id
     */
    @Override
    public VoiceMessage getVoiceMessage(Long id) {
        // uniqueResult returns null when no row matches and throws when more than one does.
        Query query = getSession().createQuery(QUERY_VOICE_MESSAGE_BY_ID);
        query.setParameter(TEXTS[5], id);
        return (VoiceMessage) query.uniqueResult();
    }

	@Override
	public List<VoiceMessage> getDeletableVoiceMessages() {
		// The query text comes from TEXTS[4] and binds no parameters.
		final List<VoiceMessage> listOfVoiceMessages = getHibernateTemplate().find(
				TEXTS[4]);
		return listOfVoiceMessages;
	}

    private LogProxy getLogProxy() {
        return this.logProxy;
    }


	@Override
	public long countVoiceMessagesForPhrase(String phraseName, long orgId) {
		long vmCount = 0;

		Query query = getSession().createQuery(COUNT_QUERY_VOICE_MESSAGE_BY_PHRASE_ORGID);
		query.setParameter(TEXTS[0], phraseName);
		query.setParameter(TEXTS[3], orgId);
		// A null count is treated as zero.
		Long result = (Long) query.uniqueResult();
		
		if(result != null) {
			vmCount = result.longValue();
		}
		return vmCount;
	}
	
	@Override
	public boolean existsVoiceRecordingEvent(String phraseName){
		
		Query query = getSession().createQuery(VOICE_RECORDING_EVENTS_BY_PHRASE);
		query.setParameter(TEXTS[0], phraseName);
		query.setParameter(TEXTS[6], EventStatus.ACTIVE);
		// Only the existence of a first row is checked, and the iterator is not walked further.
		Iterator results = query.iterate();
		return results.hasNext();
	}
	
	@Override
	public void deleteVoiceMessages(Scenario scenario){
	    // executeUpdate runs a bulk statement directly in the database, bypassing the session, so
	    // VoiceMessage objects already loaded are neither changed nor evicted.
	    getSession().createQuery(TEXTS[7])
	            .setParameter(TEXTS[5], scenario.getId())
	            .executeUpdate();
	}
	
	
	@Override
	public VoiceMessage findRebScenarioOrRuntimeVoiceMessageByPhrase(String phraseName) {
	        Query query = getSession().createQuery(QUERY_REB_VOICE_MESSAGE_BY_PHRASE);
	        query.setParameter(TEXTS[0], phraseName);
	        // When several rows match, only the first in the query's order is returned, and an
	        // empty list gives null.
	        List result = query.list();
	        if(result.size() == 0) 
	            return null;
	        else
	            return (VoiceMessage) result.get(0);
	}

    
	
	@Override
	public void updateEventIdForRuntimeVoiceMessages(long eventId, List<String> rebPhrases) {
	    Query query = getSession().createQuery(UPDATE_EVENT_ID_FOR_REB_VOICE_MESSAGE);
	    query.setParameter(TEXTS[2],eventId);
	    // setParameterList binds every phrase in rebPhrases into one list parameter, so all
	    // matching messages get eventId in a single bulk update.
	    query.setParameterList(TEXTS[1],rebPhrases);
	    query.executeUpdate();
	}
}
