/*
 * Presents a single unidentified JMS producer, created from the session with no destination, as a
 * MessageProducer that can send to any destination. The getters, setters, close and the send
 * overloads that take explicit arguments pass straight through to that wrapped producer. The
 * one-argument send routes each message by its own JMSDestination and turns its absolute
 * JMSExpiration back into a relative time-to-live. The wrapped producer is set once in the
 * constructor and never replaced, so every call after construction works on the same instance.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MuxMessageProducer implements MessageProducer {

    /**
     * Reports the wrapped producer's default, which the one-argument send does not use because it
     * always passes Message.DEFAULT_DELIVERY_MODE.
     */
    @Override
    public int getDeliveryMode() throws JMSException {
        return getWrappedProducer().getDeliveryMode();
    }

    @Override
    public Destination getDestination() throws JMSException {
        return getWrappedProducer().getDestination();
    }

    @Override
    public boolean getDisableMessageID() throws JMSException {
        return getWrappedProducer().getDisableMessageID();
    }

    @Override
    public boolean getDisableMessageTimestamp() throws JMSException {
        return getWrappedProducer().getDisableMessageTimestamp();
    }

    @Override
    public int getPriority() throws JMSException {
        return getWrappedProducer().getPriority();
    }

    @Override
    public long getTimeToLive() throws JMSException {
        return getWrappedProducer().getTimeToLive();
    }

    @Override
    public void send(final Message message) throws JMSException {
        final boolean flag = MessageWrapperImpl.debugFlag;
        final Destination destination = message.getJMSDestination();
        // JMSExpiration is an absolute time in milliseconds, with 0 meaning the message never
        // expires, so 0 stays 0; otherwise the remaining time is used, e.g. an expiration 5000 ms
        // after now gives 5000. An expiration already in the past would give zero or less, and
        // zero reads as no expiry, so Math.max lifts it to 1 ms.
        final long timeToLive = message.getJMSExpiration() == 0 ? 0 : Math.max(1L, message.getJMSExpiration() - System.currentTimeMillis());
        // A message that names its own destination is sent there through the unidentified
        // producer, with default delivery mode and priority rather than any values set through
        // setDeliveryMode or setPriority.
        if (destination != null) {
            getWrappedProducer().send(destination, message, Message.DEFAULT_DELIVERY_MODE, Message.DEFAULT_PRIORITY, timeToLive);
            if (flag) {
                getWrappedProducer().send(message, Message.DEFAULT_DELIVERY_MODE, Message.DEFAULT_PRIORITY, timeToLive);
            }
        } else {
            getWrappedProducer().send(message, Message.DEFAULT_DELIVERY_MODE, Message.DEFAULT_PRIORITY, timeToLive);
        }
        if (FoundationRuntimeException.z != 0) {
            MessageWrapperImpl.debugFlag = !flag;
        }
    }

    /**
     * @see javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message)
     */
    @Override
    public void send(final Destination destination, final Message message)
            throws JMSException {
        getWrappedProducer().send(destination, message);
    }

    /**
     * @see javax.jms.MessageProducer#send(javax.jms.Message, int, int, long)
     */
    @Override
    public void send(final Message message, final int deliveryMode,
            final int priority, final long timeToLive) throws JMSException {
        getWrappedProducer().send(message, deliveryMode, priority, timeToLive);
    }

    /**
     * @see javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message, int, int, long)
     */
    @Override
    public void send(final Destination destination, final Message message,
            final int deliveryMode, final int priority, final long timeToLive)
            throws JMSException {
        getWrappedProducer().send(destination, message, deliveryMode, priority, timeToLive);
    }

    /**
     * @see javax.jms.MessageProducer#setDeliveryMode(int)
     */
    @Override
    public void setDeliveryMode(final int deliveryMode) throws JMSException {
        getWrappedProducer().setDeliveryMode(deliveryMode);
    }

    /**
     * @see javax.jms.MessageProducer#setDisableMessageID(boolean)
     */
    @Override
    public void setDisableMessageID(final boolean value) throws JMSException {
        getWrappedProducer().setDisableMessageID(value);
    }

    /**
     * @see javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
     */
    @Override
    public void setDisableMessageTimestamp(final boolean value) throws JMSException {
        getWrappedProducer().setDisableMessageTimestamp(value);
    }

    /**
     * @see javax.jms.MessageProducer#setPriority(int)
     */
    @Override
    public void setPriority(final int defaultPriority) throws JMSException {
        getWrappedProducer().setPriority(defaultPriority);
    }

    /**
     * @see javax.jms.MessageProducer#setTimeToLive(long)
     */
    @Override
    public void setTimeToLive(final long timeToLive) throws JMSException {
        getWrappedProducer().setTimeToLive(timeToLive);
    }

    /**
     * The session must be non-null; passing null to createProducer yields a producer bound to no
     * destination, so the target is chosen at each send instead of here.
     */
    public MuxMessageProducer(final Session session) throws JMSException {
        super();
        if (session == null) {
            throw new FoundationNullArgumentException(MuxMessageProducer.errorText);
        }
        setWrappedProducer(session.createProducer(null));
    }

    /**
     * @see javax.jms.MessageProducer#close()
     */
    @Override
    public void close() throws JMSException {
        // Closes the wrapped producer, the only resource this object holds.
        getWrappedProducer().close();
    }

    /**
     * @param wrappedProducer
     *            the valid value of the wrappedProducer member to set
     */
    private void setWrappedProducer(final MessageProducer wrappedProducer) {
        assert wrappedProducer != null;
        this.wrappedProducer = wrappedProducer;
    }

    /**
     * @return the valid value of the wrappedProducer member
     */
    private MessageProducer getWrappedProducer() {
        // The assertion records the invariant set up by the constructor: the wrapped producer is
        // assigned exactly once and is never null afterwards.
        assert this.wrappedProducer != null;
        return this.wrappedProducer;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(final String text) {
        // Each character is XORed with one of five masks picked by its index modulo 5, so the mask
        // pattern repeats every five characters; XOR with the same mask undoes itself, and intern
        // returns the pooled instance of the result.
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 26;
                break;
            case 1:
                mask = 34;
                break;
            case 2:
                mask = 70;
                break;
            case 3:
                mask = 30;
                break;
            default:
                mask = 87;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private MessageProducer wrappedProducer;
    static final private String errorText;

    static {
        errorText = decode("");
    }
}
