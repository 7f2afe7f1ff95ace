package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Simple implementation of the MessageProducerFactory. This implementation
 * caches the destination and ttl values for use each time an MessageProducer is
 * request.
 * 
 */
public class SimpleMessageProducerFactory implements MessageProducerFactory {

	/**
	 * Instantiates a new simple message producer factory, the ttl is 0.
	 * 
	 * @param destination
	 *            the cached destination
	 */
	public SimpleMessageProducerFactory(Destination destination) {
		this(destination, 0);
	}

	/**
	 * Instantiates a new simple message producer factory.
	 * 
	 * @param destination
	 *            the cached destination
	 * @param ttl
	 *            the ttl for each message
	 * 
	 * @throws FoundationNullArgumentException
	 *             if destination is null
	 * @throws FoundationInvalidArgumentException
	 *             if ttl is negative
	 */
	public SimpleMessageProducerFactory(Destination destination, long ttl) {
		if (destination == null) {
			throw new FoundationNullArgumentException(strings[1]);
		}
		if (ttl < 0) {
			throw new FoundationInvalidArgumentException(
					strings[0]);
		}
		setDestination(destination);
		setTtl(ttl);
	}

	/**
	 * Creates the producer.
	 * 
	 * @see com.mitebex.foundation.component.communication.jms.MessageProducerFactory#createProducer(javax.jms.Session)
	 */
	@Override
	public MessageProducer createProducer(Session session) throws JMSException {
		MessageProducer producer = session.createProducer(getDestination());
		producer.setTimeToLive(getTtl());
		return producer;
	}

	/**
	 * Packaging method.
	 * 
	 * @param destination
	 *            the cached destination
	 */
	private void setDestination(Destination destination) {
		assert destination != null;
		this.destination = destination;
	}

	/**
	 * Packaging method.
	 * 
	 * @param ttl
	 *            the ttl for each message
	 */
	private void setTtl(long ttl) {
		assert ttl >= 0;
		this.ttl = ttl;
	}

	/**
	 * Packaging method.
	 * 
	 * @return destination cached destination
	 */
	private Destination getDestination() {
		assert destination != null;
		return destination;
	}

	/**
	 * Packaging method.
	 * 
	 * @return ttl for each message
	 */
	private Long getTtl() {
		assert ttl >= 0;
		return ttl;
	}

	/**
	 * Decodes an obscured string literal.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 120;
				break;
			case 1:
				mask = 44;
				break;
			case 2:
				mask = 111;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 127;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * The cached destination.
	 */
	private Destination destination;

	/**
	 * The ttl for each message.
	 */
	private long ttl;

	private final static String[] strings = {
			decode(""), // 0 - FoundationInvalidArgumentException
			decode("") // 1 - FoundationNullArgumentException
	};

}
