/*
 * Carries a contact session's status, node, line, provider and text across the message bus, and
 * scores subscribers so that delivery leans toward the node that owns the related live
 * notification. scoreSubscriber returns 3 for the owning node and 1 in every other case. The owner
 * lookup is cached in cachedId, so repeated scoring of the same instance asks the helper only
 * once.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.ContactResponseEventStatus;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

/**
 * Carries the status of a contact session.  Routing prefers the node that owns
 * the related live notification.
 */
public class ContactSessionStatusMessage extends MessageBusMessageImpl {
	private long    nodeId;
	private long    contactSessionId;
	private String  message;
	private Long    liveNotificationId;
	private ContactResponseEventStatus status;
	private Integer lineNumber;
	private long    protocolProviderId;
	/**
	 * Being transient, it is not serialized, so a received copy repeats the lookup. A null lookup
	 * result is not kept and is retried on each call.
	 */
	private transient Long cachedId;

	public ContactSessionStatusMessage() {
		super();
	}

	@Override
	@SuppressExceptionLogging
	public int scoreSubscriber(final RoutingCriteria routingCriteria, final RoutingHelper routingHelper) {
		final String consumerNodeId = routingCriteria.get(RoutingProperty.NODE_ID);
		// The lookup runs only when the consumer reports a node id, both the helper and the
		// notification id are present, and there is more than one consumer. Otherwise every
		// candidate scores 1.
		if (consumerNodeId != null && routingHelper != null && liveNotificationId != null && routingHelper.getNumberOfConsumers() > 1) {
			try {
				long currentNodeId = Long.parseLong(consumerNodeId);
				if (cachedId == null) {
					cachedId = routingHelper.getNotificationOwnerId(liveNotificationId);
				}
				// Example: a consumer with node "42" and owner 42 scores 3, while owner 7 falls
				// through to 1. A non-numeric node id throws inside the try and also yields 1.
				if (cachedId != null && cachedId == currentNodeId) {
					return 3;
				}
			} catch (Exception e) {
				// fall back to the default score
			}
		}

		return 1;
	}

	public long getContactSessionId() {
		return contactSessionId;
	}

	public void setContactSessionId(final long contactSessionId) {
		this.contactSessionId = contactSessionId;
	}

	public ContactResponseEventStatus getStatus() {
		return status;
	}

	public void setStatus(final ContactResponseEventStatus status) {
		this.status = status;
	}

	public Integer getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(final Integer lineNumber) {
		this.lineNumber = lineNumber;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(final long nodeId) {
		this.nodeId = nodeId;
	}

	public long getProtocolProviderId() {
		return protocolProviderId;
	}

	public void setProtocolProviderId(final long protocolProviderId) {
		this.protocolProviderId = protocolProviderId;
	}

	public Long getLiveNotificationId() {
		return liveNotificationId;
	}

	public void setLiveNotificationId(final Long liveNotificationId) {
		this.liveNotificationId = liveNotificationId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Zero is the unset default of this long field, so it counts as no provider.
	 */
	public boolean isValidProtocolProvider() {
		return protocolProviderId != 0;
	}
}
