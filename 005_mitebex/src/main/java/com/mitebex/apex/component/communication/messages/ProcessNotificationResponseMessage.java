/*
 * Carries the outcome of processing one notification across the message bus: its status, the
 * target notification and event ids, the reporting node, the response time and a protocol-provider
 * failure flag. Extra named values of string, string-list, int, boolean and float type go into a
 * NotificationCommodity through the set methods and are read back through typed getters.
 * scoreSubscriber lets the bus prefer the consumer node that owns the target notification. The
 * owner lookup is cached on the message instance.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.notifications.EventType;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;

public class ProcessNotificationResponseMessage extends MessageBusMessageImpl {

	private NotificationEventStatus status;
	/**
	 * Private and assigned only here, so getNotificationCommodity always returns this same
	 * non-null store.
	 */
	private NotificationCommodity notificationCommodity = new NotificationCommodity();

	private long targetNotification;
	@Deprecated
	private EventType eventType = EventType.NOTIFICATION;
	private String message;
	private long eventId;
	private long nodeId;
	private String nodeName;
	private long responseTime;
	/**
	 * Holds the owner node id returned by the helper. Null means the lookup has not run or found
	 * nothing. Being transient, it is left out of Java serialization, so a deserialized copy
	 * repeats the lookup.
	 */
	transient private Long cachedId;

	private boolean protocolProviderFailure;

	// Scores the node that owns the target notification higher than the others.
	// NOTE: this is only applied when there is more than one consumer listening.
	@SuppressExceptionLogging
	public int scoreSubscriber(
			RoutingCriteria consumerProperties, RoutingHelper helper) {

		String nextNodeId = consumerProperties.get(RoutingProperty.NODE_ID);
		// Scores are 1 by default and 3 for the owner. For example, with two consumers, NODE_ID
		// "17" and owner 17, the score is 3. With NODE_ID "abc", parseLong throws and the score
		// stays 1.
		int defaultReturn = 1;
		if (nextNodeId != null && helper != null && helper.getNumberOfConsumers() > 1) {
			try {
				long numericNodeId = Long.parseLong(nextNodeId);
				// The lookup runs at most once per message while it succeeds. A null result is
				// asked for again on the next call.
				if (cachedId == null) {
					cachedId = helper.getNotificationOwnerId(targetNotification);
				}
				if (cachedId != null && cachedId.longValue() == numericNodeId) {
					defaultReturn = 3;
				}
			} catch (Exception ex) {
				// reported by the ExceptionLogging aspect
			}
		}
		return defaultReturn;
	}

	public ProcessNotificationResponseMessage() {
	}

	public long getTargetNotificationId() {
		return this.targetNotification;
	}

	public void setTargetNotificationId(long targetNotificationId) {
		this.targetNotification = targetNotificationId;
	}

	public NotificationEventStatus getStatus() {
		return status;
	}

	public void setStatus(NotificationEventStatus status) {
		this.status = status;
	}

	public long getEventId() {
		return this.eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getStringValue(String name) {
		String returnValue = null;
		// Every typed getter calls ensureValid before reading. It then returns the stored value
		// only if the field exists, and otherwise returns a default of null, an empty list, 0,
		// false or 0.0f.
		ensureValid();

		if (getNotificationCommodity().fieldExists(name)) {
			returnValue = getNotificationCommodity().getStringValue(name);
		}

		return returnValue;
	}

	public List<String> getStringListValue(String name) {
		// When the field is absent, the caller gets a new empty ArrayList rather than null.
		List<String> returnValue = new ArrayList<String>();
		ensureValid();

		if (getNotificationCommodity().fieldExists(name)) {
			returnValue = getNotificationCommodity().getStringListValue(name);
		}

		return returnValue;
	}

	public int getIntegerValue(String name) {
		int returnValue = 0;
		ensureValid();

		if (getNotificationCommodity().fieldExists(name)) {
			returnValue = getNotificationCommodity().getIntValue(name);
		}

		return returnValue;
	}

	public boolean getBooleanValue(String name) {
		boolean returnValue = false;
		ensureValid();

		if (getNotificationCommodity().fieldExists(name)) {
			returnValue = getNotificationCommodity().getBooleanValue(name);
		}

		return returnValue;
	}

	public float getFloatValue(String name) {
		float returnValue = 0.00f;
		ensureValid();

		if (getNotificationCommodity().fieldExists(name)) {
			returnValue = getNotificationCommodity().getFloatValue(name);
		}

		return returnValue;
	}

	public void setStringValue(String name, String variable) {
		// The set methods write straight into the commodity without calling ensureValid, so a
		// value set under an existing name goes through addData's own handling.
		getNotificationCommodity().addData(name, variable);
	}

	public void setStringListValue(String name, List<String> variable) {
		getNotificationCommodity().addData(name, variable);
	}

	public void setIntegerValue(String name, int variable) {
		getNotificationCommodity().addData(name, variable);
	}

	public void setBooleanValue(String name, boolean variable) {
		getNotificationCommodity().addData(name, variable);
	}

	/**
	 * Takes a value and returns nothing, storing a float under the given name in the same way as
	 * the set methods.
	 */
	public void getFloatValue(String name, float variable) {
		getNotificationCommodity().addData(name, variable);
	}

	public NotificationCommodity getNotificationCommodity() {
		return notificationCommodity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	@Override
	public boolean isImmediatePost() {
		// Returns true whatever the message's fields hold.
		return true;
	}


	public long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(long deliverTime) {
		this.responseTime = deliverTime;
	}

	public boolean isProtocolProviderFailure() {
		return protocolProviderFailure;
	}

	public void setProtocolProviderFailure(boolean protocolProviderFailure) {
		this.protocolProviderFailure = protocolProviderFailure;
	}

	/**
	 * @return the serialNumber
	 */
	public int getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Stays -1 until setSerialNumber is called. The initialiser runs at construction even though
	 * it is declared after the accessors.
	 */
	private int serialNumber = -1;
}
