/*
 * Forwards storage, lookup, deletion, counting and event-id updates for voice messages to the
 * VoiceMessageDAO, adding no logic of its own. The DAO must be set through setVoiceMessageDAO
 * before any call.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.dao.VoiceMessageDAO;
import com.mitebex.apex.model.messaging.VoiceMessage;

import java.util.List;

public class VoiceMessageServiceImpl implements VoiceMessageService {

	/**
	 * Stays null until setVoiceMessageDAO runs; every service method reaches it through the
	 * getter.
	 */
	private VoiceMessageDAO voiceMessageDAO;

	@Override
	public VoiceMessage attachVoiceMessage(VoiceMessage vm) {
		return getVoiceMessageDAO().attachVoiceMessage(vm);
	}

	@Override
	public void persistVoiceMessage(VoiceMessage vm) {
		getVoiceMessageDAO().persistVoiceMessage(vm);
	}

	@Override
	public void deleteVoiceMessage(VoiceMessage vm) {
		getVoiceMessageDAO().deleteVoiceMessage(vm);
	}

	@Override
	public VoiceMessage getVoiceMessage(Long id) {
		return getVoiceMessageDAO().getVoiceMessage(id);
	}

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
		return getVoiceMessageDAO().countVoiceMessagesForPhrase(phrase);
	}

	@Override
	public void updateEventIdForRuntimeVoiceMessages(long eventId, List<String> rebPhrases) {
		// The event id and phrase list are passed through unchanged; the DAO alone decides which
		// messages are updated.
		getVoiceMessageDAO().updateEventIdForRuntimeVoiceMessages(eventId, rebPhrases);
	}

	@Override
	public VoiceMessage findRebScenarioOrRuntimeVoiceMessageByPhrase(String phraseName) {
		return getVoiceMessageDAO().findRebScenarioOrRuntimeVoiceMessageByPhrase(phraseName);
	}

}
