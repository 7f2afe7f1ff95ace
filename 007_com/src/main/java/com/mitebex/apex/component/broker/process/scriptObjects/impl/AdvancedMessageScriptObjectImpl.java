/*
 * Binds one enhanced message record to the script interpreter, so process scripts can read its
 * settings, count responses, decide completion and send its notification. The ids and the
 * out-of-coverage flag are ordinary fields, while the message, notification and services are
 * transient. After load copies back the four ids, hydrate must run before any method that calls
 * getEnhancedMessage or getNotification. generateNotification creates and links the source
 * notification and records its id, which performNotification, delink and the content setters then
 * use. populateVariables and setConcluded publish message data as script variables through
 * saveVariable.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageReportScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageCompletionStatus;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateValue;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;
import com.mitebex.apex.services.ReportService;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Lets Spring configure instances created with new by using the bean definition named here; this
 * is one way the transient service fields can be filled, since load does not restore them.
 */
@Configurable("advancedMessageScriptObject")
public class AdvancedMessageScriptObjectImpl extends TelviRoScriptObjectImpl
		implements AdvancedMessageScriptObject {
	public static final String OBJECT_NAME = "advancedMessage";

	public static final String RESERVED_VARIABLE_ID = "";
	/**
	 * Names of the script variables that populateVariables and setConcluded create; scripts read
	 * message data under these names.
	 */
	public static final String RESERVED_VARIABLE_NAME = "name";
	public static final String RESERVED_VARIABLE_MESSAGE = "message";
	public static final String RESERVED_VARIABLE_DESCRIPTION = "description";
	public static final String RESERVED_VARIABLE_LAUNCHER = "launcher";
	public static final String RESERVED_VARIABLE_MONITORS = "monitors";
	public static final String RESERVED_VARIABLE_NOTIFY_ON_INITIATION = "notifyOnInitiation";
	public static final String RESERVED_VARIABLE_NOTIFY_ON_CONCLUSION = "notifyOnConclusion";
	public static final String RESERVED_VARIABLE_IS_TEST_MODE = "isTestMode";
	public static final String RESERVED_VARIABLE_DURATION = "duration";
	public static final String RESERVED_VARIABLE_ATTRIBUTE_NAMES = "attributeNames";
	public static final String RESERVED_VARIABLE_RECIPIENTS = "recipients";
	public static final String RESERVED_VARIABLE_CONCLUSION_TIME = "conclusionTime";

	/**
	 * Names of the three list variables createContent fills on a content object, one entry per
	 * response in phone-menu order, so index i of each list refers to the same response.
	 */
	public static final String RESERVED_CONTENT_VARIABLE_CHOICES = "choices";
	public static final String RESERVED_CONTENT_VARIABLE_CHOICE_KEYS = "choiceKeys";
	public static final String RESERVED_CONTENT_VARIABLE_CHOICE_DESCRIPTIONS = "choiceDescriptions";

	/**
	 * Database ids kept across save and load; zero means not yet set, and hydrate only fetches the
	 * notification when notificationId is non-zero.
	 */
	private long advancedMessageId = 0;
	private long eventId = 0;
	private long notificationId = 0;
	private long owningProcessId = 0;

	/**
	 * XStream leaves transient fields out of save, so these are null after load until hydrate
	 * refetches the message and notification and the services are supplied through their setters.
	 */
	private transient EnhancedMessage enhancedMessage;
	private transient SourceNotification notification;
	private transient NotificationService notificationService;
	private transient EnhancedMessageService enhancedMessageService;
	private transient AuditService auditService;
	private transient ReportService reportService;

	/**
	 * Passed to the notification service by performNotification and settable from scripts.
	 */
	private boolean allowOutOfCoverageNotifications = false;

	@Override
	public List<Object> registerRequired() {
		return createRequiredList();
	}

	// --------------------------------
	// Other
	// --------------------------------

	private EnhancedMessage getEnhancedMessage() {
		// Stays null until hydrate or setEnhancedMessage supplies it, and most script methods
		// below read through this accessor.
		return this.enhancedMessage;
	}

	public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
		this.enhancedMessage = enhancedMessage;
	}

	// --------------------------------
	// Script
	// --------------------------------

	@InterpreterAccessable
	public AdvancedMessageReportScriptObject getSummary() {
		// Builds a fresh report object on each call from the scenario status summary for this
		// event, computed in the JVM's default time zone.
		return new AdvancedMessageReportScriptObjectImpl(getReportService()
				.getScenarioStatusSummary(Calendar.getInstance().getTimeZone(),
						this.eventId));
	}

	/**
	 * Counts one response against the recipient just below the source notification in the
	 * forwarding chain, ignoring repeats of the same response notification id.
	 */
	@InterpreterAccessable
	public void incrementResponseCount(String inResponseNotificationId,
			String inFromNotificationId) {
		// -1 is the bucket for responses with no originating notification; isCompleted compares
		// that bucket against the additional fill count.
		long fromPersonId = -1;

		if (!StringUtility.isEmptyString(inFromNotificationId)) {
			Notification sourceNotification = getNotificationService()
					.getNotification(Long.valueOf(inFromNotificationId));
			fromPersonId = getNotificationService()
					.getRecipientNotification(
							Long.valueOf(inFromNotificationId)).getRecipient()
					.getId();

			// Walk up the parents until the source notification; each non-source ancestor replaces
			// fromPersonId. Example: C's parent is B, and B's parent is A of category SOURCE.
			// fromPersonId is C's recipient, then B's, then the loop stops at A, so B's recipient
			// is counted.
			Notification notification = sourceNotification.getParent();
			while (notification != null
					&& notification.getCategory() != NotificationCategory.SOURCE) {
				fromPersonId = getNotificationService()
						.getRecipientNotification(notification.getId())
						.getRecipient().getId();
				notification = notification.getParent();
			}
		}

		Long responseNotificationId = Long.valueOf(inResponseNotificationId);

		// check for a duplicate response notification
		// if it doesnt exist yet then increment the response count
		if (!getEnhancedMessage().getResponseNotificationIds().contains(
				responseNotificationId)) {
			// Recording the id before persisting makes a later call with the same response
			// notification id a no-op.
			getEnhancedMessage().getResponseNotificationIds().add(
					responseNotificationId);
			// The count map must already hold an entry for fromPersonId, because the stored Long
			// is unboxed before adding one.
			getEnhancedMessage().getResponseCounts().put(fromPersonId,
					getEnhancedMessage().getResponseCounts().get(fromPersonId) + 1);
			// The id set and the count are persisted together, so both survive a reload through
			// hydrate.
			getEnhancedMessageService().persistEnhancedMessage(
					getEnhancedMessage());
		}
	}
	
	/**
	 * True only when the -1 bucket has reached the additional fill count and every recipient that
	 * is neither a device nor a person has reached its own fill count. Example: additional fill 2
	 * with one unattributed response returns false at once; a fill count of 3 with 3 counted
	 * responses passes.
	 */
	@InterpreterAccessable
	public boolean isCompleted() {
		if (getEnhancedMessage().getAdditionalFillCount() > getEnhancedMessage()
				.getResponseCounts().get(-1L)) {
			return false;
		}

		for (EnhancedMessageRecipient recipient : getEnhancedMessage()
				.getRecipients()) {
			Recipient targetRecipient = recipient.getRecipient();

			if (targetRecipient.getCategory() == RecipientCategory.DEVICE) {
				continue; // devices and persons are not checked against a fill count
			} else if (targetRecipient.getCategory() == RecipientCategory.PERSON) {
				continue;
			} else if (recipient.getFillCount() > getEnhancedMessage()
					.getResponseCounts().get(targetRecipient.getId())) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Case-insensitive match against the names of the defined responses, so "yes" matches a
	 * response named "Yes"; with no responses defined, any name is accepted.
	 */
	@InterpreterAccessable
	public boolean isValidResponse(String responseName) {
		Collection<EnhancedMessageResponse> responses = getEnhancedMessage()
				.getResponses().values();
		if (responses == null || responses.isEmpty()) {
			return true; // if the advanced message had no responses defined
		}
		for (EnhancedMessageResponse response : responses) {
			if (responseName.equalsIgnoreCase(response.getName())) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * True when the name matches a response that also has affectsFill set; as in isValidResponse,
	 * an empty response set makes every name count toward the fill.
	 */
	@InterpreterAccessable
	public boolean isAffectsFill(String responseName) {
		Collection<EnhancedMessageResponse> responses = getEnhancedMessage()
				.getResponses().values();
		if (responses == null || responses.isEmpty()) {
			return true; // if the advanced message had no responses defined
		}

		for (EnhancedMessageResponse response : responses) {
			if (responseName.equalsIgnoreCase(response.getName())
					&& response.isAffectsFill()) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Compares the digit as text with each response's phone menu choice, so "3" matches choice 3;
	 * the first match in the map's iteration order wins, and the empty string means none matched.
	 */
	@InterpreterAccessable
	public String getResponseFromDigit(String digit) {
		Collection<EnhancedMessageResponse> responses = getEnhancedMessage()
				.getResponses().values();
		for (EnhancedMessageResponse response : responses) {
			if (digit.equalsIgnoreCase(Integer.toString(response
					.getPhoneMenuChoice()))) {
				return response.getName();
			}
		}
		return "";
	}
	
	/**
	 * Audits the send, then asks the notification service to generate notifications for the stored
	 * notification id at the current time, and posts any resulting message to the node component
	 * context.
	 */
	@InterpreterAccessable
	public void performNotification() {
		ensureValid();
		logDebug(LogMessages.SEND_ENHANCED_MSG_NOTIFICATION);

		ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(
				getEventId(),
				TelviRoAuditEventType.SEND_NOTIFICATION_ENHANCED_MSG);
		// The audit event is saved before generation, so it is recorded even when the service
		// returns nothing to post.
		getAuditService().saveOrUpdateAuditEvent(auditEvent);

		GenerateNotificationsMessage generateMsg = getNotificationService()
				.performNotification(getNotificationId(), new Date(),
						isAllowOutOfCoverageNotifications());
		if (generateMsg != null) {
			getNodeComponentContext().post(generateMsg);
		}
	}

	/**
	 * Stores the response script on the current source notification, which generateNotification
	 * sets, or hydrate when notificationId is non-zero.
	 */
	@InterpreterAccessable
	public void setHandlerScript(String script) {
		getNotificationService().setResponseScriptForNotification(
				getNotification(), script);
	}

	/**
	 * Same target as setHandlerScript, but for the presentation script.
	 */
	@InterpreterAccessable
	public void setPresentationScript(String script) {
		getNotificationService().setPresentationScriptForNotification(
				getNotification(), script);
	}

	/**
	 * Builds a content object holding the message text and three parallel lists that describe the
	 * responses in phone-menu order.
	 */
	@InterpreterAccessable
	public ContentScriptObject createContent() {
		ContentScriptObject contentScriptObject = getTelviRoScriptObjectFactory()
				.createContentScriptObject();

		// first, the message
		if (getEnhancedMessage().getMessage() == null) {
			// A null message becomes an empty string, so scripts always find the message variable.
			contentScriptObject.createStrVariable(RESERVED_VARIABLE_MESSAGE, "");
		} else {
			contentScriptObject.createStrVariable(RESERVED_VARIABLE_MESSAGE,
					getEnhancedMessage().getMessage());
		}

		// next, the responses
		Variable variableChoices = contentScriptObject
				.createVariable(RESERVED_CONTENT_VARIABLE_CHOICES);
		Variable variableChoiceKeys = contentScriptObject
				.createVariable(RESERVED_CONTENT_VARIABLE_CHOICE_KEYS);
		Variable variableChoiceDescriptions = contentScriptObject
				.createVariable(RESERVED_CONTENT_VARIABLE_CHOICE_DESCRIPTIONS);

		// Keying by phone menu choice sorts the responses; two responses with the same choice
		// overwrite each other, and only the last one put remains. Example: choices 2 then 1 come
		// out as 1, 2.
		SortedMap<Integer, EnhancedMessageResponse> responses = new TreeMap<Integer, EnhancedMessageResponse>();
		for (Map.Entry<?, EnhancedMessageResponse> entry : getEnhancedMessage()
				.getResponses().entrySet()) {
			responses.put(entry.getValue().getPhoneMenuChoice(),
					entry.getValue());
		}

		// Each pass appends exactly one entry to each of the three lists, which keeps them
		// index-aligned.
		for (EnhancedMessageResponse response : responses.values()) {
			variableChoices.add(response.getName());
			variableChoiceKeys.add(response.getPhoneMenuChoice());
			if (response.getDescription() == null) {
				// there was no description, so use the name
				variableChoiceDescriptions.add(response.getName());
			} else {
				variableChoiceDescriptions.add(response.getDescription());
			}
		}

		return contentScriptObject;
	}

	@InterpreterAccessable
	public void setContent(ContentScriptObject contentScriptObject) {
		// Converts the script content into a commodity and stores it as the device-independent
		// content of the current notification.
		ensureValid();

		NotificationCommodity commodity = new NotificationCommodity();
		commodity.convert(contentScriptObject);

		getNotificationService().setGenericContentForNotification(
				getNotification(), commodity);
	}

	@InterpreterAccessable
	public void setContent(ContentScriptObject contentScriptObject,
			String deviceClassification) {
		// The classification is upper-cased before the DeviceType lookup, so matching ignores
		// case; an unknown name makes valueOf throw IllegalArgumentException before anything is
		// stored.
		DeviceType deviceClassificationValue = DeviceType.valueOf(deviceClassification.toUpperCase());
		NotificationCommodity commodity = new NotificationCommodity();
		commodity.convert(contentScriptObject);
		// The chosen classification is also written into the commodity's data under the device
		// classification variable, alongside the converted content.
		commodity.addData(NotificationVariable.DEVICECLASSIFICATION.toString(),deviceClassificationValue.toString());
		getNotificationService().setDeviceContentForNotification(
				getNotification(), commodity, deviceClassificationValue);
	}

	@InterpreterAccessable
	public void delink() {
		// Delegates delinking of the stored notification to the notification service, passing the
		// event id and node context as well.
		getNotificationService().delinkNotification(getEventId(),
				getNotificationId(), getNodeComponentContext());
	}

	// -----------------------------
	// Encoded string table, decoded once at class load
	// -----------------------------
	private static final String[] STRINGS;
	static {
		// Each character of every entry is XORed with one of five keys picked by its position, and
		// the result is interned; generateNotification reads the entries as commodity keys and a
		// comparison value.
		String[] encoded = { "", "", "" };
		String[] strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				// The key repeats every five characters: positions 0, 5 and 10 use the first key,
				// positions 1, 6 and 11 the second, and so on.
				switch (pos % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 87;
					break;
				default:
					key = 108;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			strings[index] = new String(chars).intern();
		}
		STRINGS = strings;
	}

	// -----------------------------

	@Override
	public synchronized String save() {
		// XStream skips transient fields, so the message, notification and services are not part
		// of the XML.
		return getXStream().toXML(this);
	}

	/**
	 * Deserializes a temporary instance and copies only its four ids into this one; transient
	 * objects are untouched, so hydrate must follow before scripts use the message.
	 */
	public synchronized void load(String infoAsXml) {
		AdvancedMessageScriptObjectImpl scriptObjectImpl = (AdvancedMessageScriptObjectImpl) getXStream()
				.fromXML(infoAsXml);
		this.setEnhancedMessageId(scriptObjectImpl.getEnhancedMessageId());
		this.setOwningProcessId(scriptObjectImpl.getOwningProcessId());
		this.setNotificationId(scriptObjectImpl.getNotificationId());

		this.setEventId(scriptObjectImpl.getEventId());
	}

	@Override
	public void hydrate(List<Object> values) {
		// The first value must be the hydration controller; an empty list throws
		// TelviRoInvalidStateException.
		if (values.size() > 0) {
			TelviRoHydrationController hydrationController = (TelviRoHydrationController) values
					.get(0);
			ensureValidParameter(hydrationController);
			super.hydrate(values);
			setNodeComponentContext(hydrationController
					.getNodeComponentContext());

			// The message is reloaded by id on every hydrate, so anything read through
			// getEnhancedMessage reflects the stored state.
			setEnhancedMessage(getEnhancedMessageService()
					.getEnhancedMessage(getEnhancedMessageId()));
			// A zero id means no notification id was recorded by generateNotification or load, so
			// there is nothing to fetch.
			if (getNotificationId() != 0) {
				setNotification(getNotificationService()
						.getSourceNotification(getNotificationId()));
			}

		} else {
			throw new TelviRoInvalidStateException(
					logString(LogMessages.INVALID_HYDRATION));
		}
	}

	/**
	 * Creates a source notification for the event, applies override and priority settings from the
	 * message, links it to each recipient's target name, and records it on both the message and
	 * this object.
	 */
	public void generateNotification(Event event) {
		SourceNotification notification = new SourceNotificationImpl();
		notification.setEvent(event);
		notification.setCompanyName(event.getCompanyName());
		event.addSourceNotification(notification);
		
		// If the commodity holds a value under STRINGS[2], overrideDeviceHandling becomes true
		// only when the lower-cased value equals STRINGS[1] and false otherwise; if there is no
		// value, the message's setting is unchanged.
		String escalationOverrideValue = event.getEventCommodity().getStringValue(STRINGS[2]);

		if(escalationOverrideValue != null){
			this.getEnhancedMessage().setOverrideDeviceHandling(STRINGS[1].equals(escalationOverrideValue.toLowerCase()));
		}

		// The notification is saved before its script object is created and saved, and before the
		// override settings below are applied to it.
		getNotificationService().saveOrUpdateSourceNotification(notification);

		NotificationScriptObject scriptObject = getTelviRoScriptObjectFactory()
				.createNotificationScriptObject(getOwningProcessId(),
						getNodeComponentContext(), notification);
		getTelviRoScriptObjectFactory().getScriptFactory()
				.getObjectManualService().saveScriptObject(scriptObject);

		// An escalation override on the message is written as "0" on the notification; otherwise
		// the notification's value is left untouched.
		if(getEnhancedMessage().getEscalationOverride())
			notification.setEscalationOverride("0");
		notification.setPriority(getEnhancedMessage().getPriority());
		
		// One flag drives an audit entry about the override, the timeframe override and the
		// ignoring of device delays.
		boolean overrideDeviceHandling = getEnhancedMessage().isOverrideDeviceHandling();
		if(overrideDeviceHandling){
			ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(
					getEventId(),
					TelviRoAuditEventType.SCRIPT_REPORT);
			auditEvent
					.setAuditMessage(LogMessages.OVERRIDE_DEVICE_RESTRICTIONS.getLogMessage());

			auditService.saveOrUpdateAuditEvent(auditEvent);
		}
		notification.setTimeframeOverride(overrideDeviceHandling);
		notification.setIgnoreDeviceDelays(overrideDeviceHandling);
		
		// Device filters come from the commodity's string list under STRINGS[0]; the HashSet drops
		// duplicates before they are added.
		HashSet<String> deviceSet = new HashSet<String>(event.getEventCommodity().getStringListValue(STRINGS[0]));
		
		notification.getDeviceFilters().addAll(deviceSet);

		List<String> targetNames = new ArrayList<String>();

		// One target name per recipient, in the message's recipient order.
		for (EnhancedMessageRecipient recipient : getEnhancedMessage()
				.getRecipients()) {
			targetNames.add(recipient.getRecipient()
					.getNotificationTargetName());
		}

		notification.link(targetNames);

		// The notification is stored on the message and on this object; its id is what save keeps.
		getEnhancedMessage().setNotification(notification);

		setNotification(notification);
		setNotificationId(notification.getId());
	}

	public void populateVariables(EnhancedMessage incidentInfo) {
		// Every variable here is read-only except conclusionTime; attribute names are read from
		// this object's own message rather than the parameter, so hydrate or setEnhancedMessage
		// must run first.
		ensureValid();

		// populate the name variable
		String name = incidentInfo.getName();
		// name
		ScriptVariable nameVariable = new ScriptVariable();
		nameVariable.setName(RESERVED_VARIABLE_NAME);
		nameVariable.setValue(name);
		nameVariable.setWritable(false);
		saveVariable(nameVariable);

		// The monitors and recipients variables each hold one notification target name per entry.
		Set<EnhancedMessageMonitor> monitors = incidentInfo.getMonitors();
		ScriptVariable monitorsVariable = new ScriptVariable();
		monitorsVariable.setName(RESERVED_VARIABLE_MONITORS);
		for (EnhancedMessageMonitor monitor : monitors) {
			monitorsVariable.add(monitor.getMonitor()
					.getNotificationTargetName());
		}
		monitorsVariable.setWritable(false);
		saveVariable(monitorsVariable);

		ScriptVariable recipientsVariable = new ScriptVariable();
		recipientsVariable.setName(RESERVED_VARIABLE_RECIPIENTS);
		for (EnhancedMessageRecipient recipient : incidentInfo.getRecipients()) {
			recipientsVariable.add(recipient.getRecipient()
					.getNotificationTargetName());
		}
		recipientsVariable.setWritable(false);
		saveVariable(recipientsVariable);

		// notifyOnInitiation
		ScriptVariable notifyOnInitiationVariable = new ScriptVariable();
		notifyOnInitiationVariable
				.setName(RESERVED_VARIABLE_NOTIFY_ON_INITIATION);
		notifyOnInitiationVariable.setValue(incidentInfo.isNotifyInitiation());
		notifyOnInitiationVariable.setWritable(false);
		saveVariable(notifyOnInitiationVariable);

		// notifyOnConclusion
		ScriptVariable notifyOnConclusionVariable = new ScriptVariable();
		notifyOnConclusionVariable
				.setName(RESERVED_VARIABLE_NOTIFY_ON_CONCLUSION);
		notifyOnConclusionVariable.setValue(incidentInfo.isNotifyConclusion());
		notifyOnConclusionVariable.setWritable(false);
		saveVariable(notifyOnConclusionVariable);

		// isTestMode
		ScriptVariable isTestModeVariable = new ScriptVariable();
		isTestModeVariable.setName(RESERVED_VARIABLE_IS_TEST_MODE);
		isTestModeVariable.setValue(incidentInfo.getIsTestMode());
		isTestModeVariable.setWritable(false);
		saveVariable(isTestModeVariable);

		// duration
		ScriptVariable durationVariable = new ScriptVariable();
		durationVariable.setName(RESERVED_VARIABLE_DURATION);
		durationVariable.setValue(incidentInfo.getDuration());
		durationVariable.setWritable(false);
		saveVariable(durationVariable);

		ScriptVariable messageVariable = new ScriptVariable();
		messageVariable.setName(RESERVED_VARIABLE_MESSAGE);
		messageVariable.setValue(incidentInfo.getMessage());
		messageVariable.setWritable(false);
		saveVariable(messageVariable);

		// description
		ScriptVariable descriptionVariable = new ScriptVariable();
		descriptionVariable.setName(RESERVED_VARIABLE_DESCRIPTION);
		descriptionVariable.setValue(incidentInfo.getDescription());
		descriptionVariable.setWritable(false);
		saveVariable(descriptionVariable);

		// launcher
		ScriptVariable launcherVariable = new ScriptVariable();
		launcherVariable.setName(RESERVED_VARIABLE_LAUNCHER);
		// The launcher must be non-null, since its target name is read directly.
		launcherVariable.setValue(incidentInfo.getLauncher()
				.getNotificationTargetName());
		launcherVariable.setWritable(false);
		saveVariable(launcherVariable);

		// attributeNames
		ScriptVariable attributeNamesVariable = new ScriptVariable();
		attributeNamesVariable.setName(RESERVED_VARIABLE_ATTRIBUTE_NAMES);

		for (Predicate attributeValue : getEnhancedMessage().getPredicates()) {
			attributeNamesVariable.addValue(attributeValue.getName(), true);
		}
		attributeNamesVariable.setWritable(false);

		saveVariable(attributeNamesVariable);

		// conclusionTime
		Date conclusionTime = incidentInfo.getCompletionTime();
		// conclusionTime is created only when a completion time exists, and here it is writable;
		// setConcluded writes it again as read-only.
		if (conclusionTime != null) {
			ScriptVariable conclusionTimeVariable = new ScriptVariable();
			conclusionTimeVariable.setName(RESERVED_VARIABLE_CONCLUSION_TIME);
			conclusionTimeVariable.setValue(conclusionTime.getTime());
			conclusionTimeVariable.setWritable(true);

			saveVariable(conclusionTimeVariable);
		}

	}

	@InterpreterAccessable
	public String getCompletionStatus() {
		// The status is returned through toString, while setConcluded parses with valueOf, which
		// expects the constant name.
		return getEnhancedMessage().getCompletionStatus().toString();
	}

	public long getEnhancedMessageId() {
		// Backed by advancedMessageId; hydrate loads the message with this id.
		return advancedMessageId;
	}

	public void setEnhancedMessageId(long incidentInfoId) {
		this.advancedMessageId = incidentInfoId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public SourceNotification getNotification() {
		return notification;
	}

	public void setNotification(SourceNotification notification) {
		this.notification = notification;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getOwningProcessId() {
		return owningProcessId;
	}

	public void setOwningProcessId(long owningProcessId) {
		this.owningProcessId = owningProcessId;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(
			NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(
			EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	// ---------------------------------------
	// Private methods
	// ---------------------------------------
	private EnhancedMessageRecipient getRecipient(String recipientName) {
		// Linear search by exact, case-sensitive target name; the first match wins, and null means
		// no recipient has that name.
		for (EnhancedMessageRecipient recipient : getEnhancedMessage()
				.getRecipients()) {
			String targetName = recipient.getRecipient()
					.getNotificationTargetName();
			if (targetName != null && targetName.equals(recipientName)) {
				return recipient;
			}
		}
		return null;
	}

	@InterpreterAccessable
	public ScriptVariable getAttribute(String attributeName) {
		// The cast requires the message's predicates to be EnhancedMessagePredicate instances; the
		// result is null when no predicate has this name.
		EnhancedMessagePredicate predicate = (EnhancedMessagePredicate) getEnhancedMessage()
				.getPredicateByName(attributeName);
		if (predicate == null) {
			return null;
		}

		ScriptVariable variable = new ScriptVariable(predicate.getName());
		// The variable is named after the predicate and holds each actual value in iteration
		// order.
		for (EnhancedMessagePredicateValue predicateValue : predicate
				.getActualValues()) {
			variable.addValue(predicateValue.getValue());
		}
		return variable;
	}

	@InterpreterAccessable
	public ScriptVariable getTargetFillCount(String targetName) {
		// Finds the first recipient with exactly this target name, and returns null when none
		// matches; the -1 case lines up with isCompleted, which skips the same two kinds.
		for (EnhancedMessageRecipient incidentInfoRecipient : getEnhancedMessage()
				.getRecipients()) {
			String incidentInfoTargetName = incidentInfoRecipient.getRecipient()
					.getNotificationTargetName();
			if (incidentInfoTargetName != null
					&& incidentInfoTargetName.equals(targetName)) {
				ScriptVariable variable = new ScriptVariable();
				// persons and devices report -1 instead of a fill count
				if (incidentInfoRecipient.getRecipient().isDevice()
						|| incidentInfoRecipient.getRecipient().isPerson()) {
					variable.setValue(-1);
				} else {
					variable.setValue(incidentInfoRecipient.getFillCount());
				}
				return variable;
			}
		}

		return null;
	}

	@InterpreterAccessable
	public ScriptVariable getAdditionalFillCount() {
		// This is the target that the -1 bucket filled by incrementResponseCount is compared with
		// in isCompleted.
		ScriptVariable variable = new ScriptVariable();
		variable.setValue(getEnhancedMessage().getAdditionalFillCount());
		return variable;
	}

	@InterpreterAccessable
	public void setConcluded(String completion) {
		// The argument must be an exact constant name, because valueOf is case-sensitive and
		// throws IllegalArgumentException before anything changes.
		EnhancedMessageCompletionStatus completionStatus = EnhancedMessageCompletionStatus
				.valueOf(completion);
		getEnhancedMessage().setCompletionStatus(completionStatus);

		// sets the system defined variable for the completion time
		Date completionTime = new Date();
		// The message's completion time and the conclusionTime variable get the same instant,
		// stored in the variable as milliseconds since the epoch.
		getEnhancedMessage().setCompletionTime(completionTime);
		ScriptVariable conclusionTimeVariable = new ScriptVariable();
		conclusionTimeVariable
				.setName(RESERVED_VARIABLE_CONCLUSION_TIME);
		conclusionTimeVariable.setValue(completionTime.getTime());
		conclusionTimeVariable.setWritable(false);
		saveVariable(conclusionTimeVariable);
	}

	@InterpreterAccessable
	public ScriptVariable getRespondedCount(String recipientName) {
		// Returns null for an unknown recipient name; otherwise the service computes that
		// recipient's fill count.
		EnhancedMessageRecipient recipient = getRecipient(recipientName);
		if (recipient == null) {
			return null;
		}

		ScriptVariable variable = new ScriptVariable();
		variable.setValue(getEnhancedMessageService().getRecipientFillCount(
				recipient));
		return variable;
	}

	@InterpreterAccessable
	public ScriptVariable getMiscRespondedCount() {
		// A message-wide count from the service, with no recipient lookup.
		ScriptVariable variable = new ScriptVariable();
		variable.setValue(getEnhancedMessageService().getMiscFillCount(
				getEnhancedMessage()));
		return variable;
	}

	@InterpreterAccessable
	public ScriptVariable getDeliveredCount(String recipientName) {
		// Same lookup as getRespondedCount, but asks the service for the delivered count.
		EnhancedMessageRecipient recipient = getRecipient(recipientName);
		if (recipient == null) {
			return null;
		}

		ScriptVariable variable = new ScriptVariable();
		variable.setValue(getEnhancedMessageService()
				.getRecipientDeliveredCount(recipient));
		return variable;
	}

	@InterpreterAccessable
	public ScriptVariable getMiscDeliveredCount() {
		ScriptVariable variable = new ScriptVariable();
		variable.setValue(getEnhancedMessageService().getMiscDeliveredCount(
				getEnhancedMessage()));
		return variable;
	}

	public ReportService getReportService() {
		return reportService;
	}

	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	private AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public boolean isAllowOutOfCoverageNotifications() {
		return allowOutOfCoverageNotifications;
	}

	/**
	 * Scripts can set this before performNotification, which passes it to the notification
	 * service.
	 */
	@InterpreterAccessable
	public void setAllowOutOfCoverageNotifications(
			boolean allowOutOfCoverageNotifications) {
		this.allowOutOfCoverageNotifications = allowOutOfCoverageNotifications;
	}

}
