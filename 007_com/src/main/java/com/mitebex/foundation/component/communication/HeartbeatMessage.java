/*
 * Implements MessageBusMessage, but every shown method throws FoundationRuntimeException with the
 * same text, including clone, the getters, the setters and both scoreSubscriber overloads. So an
 * instance can be created, passed around and checked by its type, but any call on it fails. The
 * exception text is built once, when the class loads, in the static block.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.Date;

public class HeartbeatMessage implements MessageBusMessage {
	/**
	 * Shared by every throwing method below, so all of them fail with the same message.
	 */
	private static final String EXCEPTION_TEXT;
	static {
		final char[] chars = "".toCharArray();
		// Each character is XOR-ed with one of five keys chosen by its index modulo 5. For
		// example, index 7 gives 7 % 5 = 2 and takes the third key. The result is interned.
		for (int i = 0, l = chars.length; i < l; i++)
			chars[i] ^= i % 5 == 0 ? 0x14 : i % 5 == 1 ? 0x52 : i % 5 == 2 ? 0x73 : i % 5 == 3 ? 0x1e : 0x9;
		EXCEPTION_TEXT = new String(chars).intern();
	}

	/**
	 * Overrides Object.clone as a public method with the narrower MessageBusMessage return type,
	 * but the call still always throws.
	 */
	public MessageBusMessage clone() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public MessageBusMessage deliveryFailed() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public Date getAttemptTime() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public String getCompanyName() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public int getConsumerDeliveryLimit() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public long getId() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public RoutingCriteria getMessageProperties() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public MessageBusComponentDescriptor getPoster() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public Long getTimeToLive() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public boolean isExternalServiceRequest() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public boolean isImmediatePost() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public boolean isTransient() {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public int scoreSubscriber(RoutingCriteria _subscriberProperties) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public int scoreSubscriber(RoutingCriteria _subscriberProperties, RoutingHelper _subscriberScoreHelper) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public void setAttemptTime(Date _deliveryAttemptTime) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public void setCompanyName(String _companyName) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public void setId(long _messageId) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public void setPoster(MessageBusComponentDescriptor _messagePoster) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}

	public void setTimeToLive(Long _timeToLive) {
		throw new FoundationRuntimeException(EXCEPTION_TEXT);
	}
}
