/*
 * Declares the operations on enhanced messages. They cover creating one blank or from a scenario
 * and author; attaching and persisting messages, monitors, recipients and responses; and looking
 * them up by ID, name, launcher, person, date range, event, incident or scenario. The rest launch
 * and halt messages and report delivery counts, fill counts and response tallies. Only signatures
 * are given here.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.notifications.NotificationResponse;
import com.mitebex.apex.model.notifications.RecipientNotification;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface EnhancedMessageService
{
	/**
	 * Each attach method returns an object of the type it receives, so callers can continue with
	 * the returned value.
	 */
	EnhancedMessage attachEnhancedMessage(EnhancedMessage enhancedMessage);

	EnhancedMessage createEnhancedMessage();

	EnhancedMessage createEnhancedMessage(Scenario scenario, Person author);

	void deleteEnhancedMessage(EnhancedMessage enhancedMessage);

	EnhancedMessageMonitor attachEnhancedMessageMonitor(EnhancedMessageMonitor enhancedMessageMonitor);

	EnhancedMessageResponse attachEnhancedMessageResponse(EnhancedMessageResponse enhancedMessageResponse);

	EnhancedMessageRecipient attachEnhancedMessageRecipient(EnhancedMessageRecipient enhancedMessageRecipient);

	/**
	 * Returns the EnhancedMessage with the specified ID.
	 */
	EnhancedMessage getEnhancedMessage(long enhancedMessageID);

	EnhancedMessagePredicate getEnhancedMessagePredicateById(long id);

	EnhancedMessage getEnhancedMessageByName(Organization org, String enhancedMessageName);

	/**
	 * IDs arrive as strings here, while the single lookups take primitive long IDs.
	 */
	List<EnhancedMessage> getEnhancedMessagesByIds(Collection<String> ids);

	/**
	 * Returns the list of currently active enhancedMessages initiated by the specified launcher.
	 */
	List<EnhancedMessage> getActiveEnhancedMessagesByLauncher(Person launcher);

	List<EnhancedMessage> getEnhancedMessagesByPersonDate(Person person, Date startDate, Date endDate);

	/**
	 * eventID is a boxed Long, unlike the primitive IDs elsewhere, so callers can pass null for
	 * it; incidentID is a string.
	 */
	List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident(Person person, Date startDate, Date endDate,
		Long eventID, String incidentID);

	List<EnhancedMessage> getEnhancedMessagesByScenario(Scenario scenario);

	/**
	 * Initiate the Enhanced Message.
	 */
	long launch(EnhancedMessage enhancedMessage);

	/**
	 * Overload that also takes a VoiceMessage; both launch variants return a long.
	 */
	long launch(EnhancedMessage enhancedMessage, VoiceMessage voicePack);

	/**
	 * The count methods come in pairs: delivered and fill counts for a whole message, and the same
	 * two for a single recipient.
	 */
	int getMiscDeliveredCount(EnhancedMessage enhancedMessage);

	int getMiscFillCount(EnhancedMessage enhancedMessage);

	int getRecipientDeliveredCount(EnhancedMessageRecipient enhancedMessageRecipient);

	int getRecipientFillCount(EnhancedMessageRecipient enhancedMessageRecipient);

	/**
	 * Tallies come back as a map from String keys to Integer counts.
	 */
	Map<String, Integer> getResponseTallyMap(EnhancedMessage enhancedMessage);

	void persistEnhancedMessage(EnhancedMessage enhancedMessage);

	void persistEnhancedMessageMonitor(EnhancedMessageMonitor enhancedMessageMonitor);

	void persistEnhancedMessageRecipient(EnhancedMessageRecipient enhancedMessageRecipient);

	void persistEnhancedMessageResponse(EnhancedMessageResponse enhancedMessageResponse);
	
	/**
	 * Both halt overloads identify the message by its long ID and take the Person halting it. The
	 * second also takes a DeviceType, and each reports its result as a boolean.
	 */
	boolean haltEnhancedMessage(long enhancedMessageId, Person halter);
	
	boolean haltEnhancedMessage(long enhancedMessageId, Person halter, DeviceType deviceType);
	
	/**
	 * validResponses is a collection of strings, and the result is a single NotificationResponse
	 * for the given recipient notification.
	 */
	NotificationResponse getFirstValidResponse(RecipientNotification recipientNotification,
		Collection<String> validResponses);

}
