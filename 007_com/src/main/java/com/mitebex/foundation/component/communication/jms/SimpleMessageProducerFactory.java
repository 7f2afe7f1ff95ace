/*
 * Creates producers bound to one fixed destination, each with the same time-to-live applied before
 * it is handed back. The destination and time-to-live are checked in the constructor and never
 * change afterwards, so every producer made from one factory is configured alike; a time-to-live
 * of 0 means messages do not expire.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class SimpleMessageProducerFactory implements MessageProducerFactory {

    /**
     * @see com.mitebex.foundation.component.communication.jms.MessageProducerFactory#createProducer(javax.jms.Session)
     */
    @Override
    public MessageProducer createProducer(final Session session)
            throws JMSException {
        // The caller owns the session and the returned producer; the factory keeps no reference to
        // either, so one factory can serve several sessions.
        final MessageProducer producer = session.createProducer(getDestination());
        // getTtl returns a boxed Long that is unboxed here; since the field is a primitive long it
        // is never null.
        producer.setTimeToLive(getTtl());
        return producer;
    }

    /**
     * @param destination
     *            the valid value of the destination member to set
     */
    private void setDestination(final Destination destination) {
        assert destination != null;
        this.destination = destination;
    }

    /**
     * @param ttl
     *            the valid value of the ttl member to set
     */
    private void setTtl(final long ttl) {
        assert ttl >= 0;
        this.ttl = ttl;
    }

    /**
     * @return the valid value of the destination member
     */
    private Destination getDestination() {
        assert this.destination != null;
        return this.destination;
    }

    /**
     * @return the valid value of the ttl member
     */
    private Long getTtl() {
        assert this.ttl >= 0;
        return this.ttl;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(final String text) {
        // Same position-based XOR scheme as the decode methods of the other classes, with its own
        // set of five masks.
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 79;
                break;
            case 1:
                mask = 127;
                break;
            case 2:
                mask = 40;
                break;
            case 3:
                mask = 8;
                break;
            default:
                mask = 58;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private Destination destination;

    private long ttl;

    /**
     * Defaults the time-to-live to 0, the JMS value for no expiry.
     */
    public SimpleMessageProducerFactory(final Destination destination) {
        this(destination, 0L);
    }

    public SimpleMessageProducerFactory(final Destination destination,
            final long ttl) {
        super();
        if (destination == null) {
            throw new FoundationNullArgumentException(SimpleMessageProducerFactory.messages[0]);
        }
        // Negative values are rejected with an exception before anything is stored, which keeps
        // the ttl >= 0 assertions in the setter and getter true.
        if (ttl < 0) {
            throw new FoundationInvalidArgumentException(SimpleMessageProducerFactory.messages[1]);
        }
        setDestination(destination);
        setTtl(ttl);
    }

    static final private String[] messages = new String[2];

    static {
        messages[0] = decode("");
        messages[1] = decode("");
    }
}
