package com.mitebex.apex.services.messaging;

import com.mitebex.apex.model.messaging.VoiceMessage;

import java.util.List;

/**
 * 
 * Interface for all transactional operations related to VoiceMessages.
 * 
 * @see VoiceMessage
 * 
 */
public interface VoiceMessageService {

	/**
	 * Call to bring a VoiceMessage into context.
	 * 
	 * @param voiceMessage
	 *            the VoiceMessage to bring into context
	 * @return a attached VoiceMessage in context
	 */
	public abstract VoiceMessage attachVoiceMessage(VoiceMessage voiceMessage);

	/**
	 * Call to persist any changes to a VoiceMessage.
	 * 
	 * @param voiceMessage
	 *            the VoiceMessage to merge changes
	 */
	public abstract void persistVoiceMessage(VoiceMessage voiceMessage);

	/**
	 * Call to delete a VoiceMessage.
	 * 
	 * @param voiceMessage
	 *            the VoiceMessage to delete
	 */
	public abstract void deleteVoiceMessage(VoiceMessage voiceMessage);

	/**
	 * Call to retrieve a VoiceMessage by its identifier.
	 * 
	 * @param id
	 *            the identifier of the VoiceMessage required
	 * @return the VoiceMessage
	 */
	public abstract VoiceMessage getVoiceMessage(Long id);
	
	/**
	 * Call to retrieve all VoiceMessages.
	 * 
	 * @return a list of all VoiceMessages
	 */
	public abstract List<VoiceMessage> getAllVoiceMessages();

	/**
	 * Call to count the number of VoiceMessages with the given phrase.
	 * 
	 * @param phrase
	 * 		the phrase to count
	 * @return the count of VoiceMessages with the given phrase
	 */
	public abstract long countVoiceMessagesForPhrase(String phrase);

	/**
	 * Ties the runtime voice messages recorded for the given phrases, before the event existed,
	 * to the event.
	 */
	public abstract void updateEventIdForRuntimeVoiceMessages(long eventId, List<String> rebPhrases);

	/** The REB scenario or runtime voice message of the phrase, or null. */
	public abstract VoiceMessage findRebScenarioOrRuntimeVoiceMessageByPhrase(String phraseName);

}
