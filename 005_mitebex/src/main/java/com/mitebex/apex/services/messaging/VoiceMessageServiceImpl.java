/*
 * Implements VoiceMessageService by passing each call straight to a VoiceMessageDAO and returning
 * its result unchanged, with no logic of its own. The DAO is supplied through setVoiceMessageDAO,
 * which must be called before any other method. Until then getVoiceMessageDAO returns null and
 * every delegating call throws a NullPointerException.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.dao.VoiceMessageDAO;
import com.mitebex.apex.model.messaging.VoiceMessage;

import java.util.List;

/**
 * 
 * Implementation of the VoiceMessageService interface.
 * 
 * @see VoiceMessageService
 */
public class VoiceMessageServiceImpl implements VoiceMessageService {

	/**
	 * Set only through setVoiceMessageDAO, and every operation reads it through
	 * getVoiceMessageDAO.
	 */
	private VoiceMessageDAO voiceMessageDAO;

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.VoiceMessageService#attachVoiceMessage(com.mitebex.apex.model.messaging.VoiceMessage)
	 */
	@Override
	public VoiceMessage attachVoiceMessage(VoiceMessage voiceMessage) {
		return getVoiceMessageDAO().attachVoiceMessage(voiceMessage);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.VoiceMessageService#persistVoiceMessage(com.mitebex.apex.model.messaging.VoiceMessage)
	 */
	@Override
	public void persistVoiceMessage(VoiceMessage voiceMessage) {
		getVoiceMessageDAO().persistVoiceMessage(voiceMessage);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.VoiceMessageService#deleteVoiceMessage(com.mitebex.apex.model.messaging.VoiceMessage)
	 */
	@Override
	public void deleteVoiceMessage(VoiceMessage voiceMessage) {
		getVoiceMessageDAO().deleteVoiceMessage(voiceMessage);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.VoiceMessageService#getVoiceMessage(java.lang.Long)
	 */
	@Override
	public VoiceMessage getVoiceMessage(Long id) {
		// The boxed id is passed to the DAO as given.
		return getVoiceMessageDAO().getVoiceMessage(id);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.services.messaging.VoiceMessageService#getAllVoiceMessages()
	 */
	@Override
	public List<VoiceMessage> getAllVoiceMessages() {
		return getVoiceMessageDAO().getAllVoiceMessages();
	}

	public VoiceMessageDAO getVoiceMessageDAO() {
		return voiceMessageDAO;
	}

	public void setVoiceMessageDAO(VoiceMessageDAO voiceMessageDAO) {
		this.voiceMessageDAO = voiceMessageDAO;
	}

	@Override
	public long countVoiceMessagesForPhrase(String phrase) {
		// The DAO supplies the count as a long, and the rules for matching the phrase are defined
		// there.
		return getVoiceMessageDAO().countVoiceMessagesForPhrase(phrase);
	}

}
