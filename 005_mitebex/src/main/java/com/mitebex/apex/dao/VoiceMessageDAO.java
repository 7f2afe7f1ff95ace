package com.mitebex.apex.dao;

import com.mitebex.apex.model.messaging.VoiceMessage;

import java.util.List;

public interface VoiceMessageDAO {
	/**
	 * The abstract modifier is implicit on interface methods and has no extra effect.
	 */
	public abstract VoiceMessage attachVoiceMessage(VoiceMessage voiceMessage);

	public abstract void persistVoiceMessage(VoiceMessage voiceMessage);

	public abstract void deleteVoiceMessage(VoiceMessage voiceMessage);

	public abstract VoiceMessage getVoiceMessage(Long id);

	public abstract List<VoiceMessage> getAllVoiceMessages();

	/**
	 * Returns a primitive long, so the result is never null.
	 */
	public abstract long countVoiceMessagesForPhrase(String phrase);

	/**
	 * Ties the runtime voice messages recorded for the given phrases to the event.
	 */
	public abstract void updateEventIdForRuntimeVoiceMessages(long eventId, List<String> rebPhrases);

	/** The REB scenario or runtime voice message of the phrase, or null. */
	public abstract VoiceMessage findRebScenarioOrRuntimeVoiceMessageByPhrase(String phraseName);
}
