package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MessageWrapperImpl implements MessageWrapper {

    public MessageWrapperImpl(final Message message, final Session session,
            final MessageConsumer consumer, final MessageProducer producer) {
        super();
        final boolean flag = debugFlag;
        if (message == null) {
            throw new FoundationNullArgumentException(messages[3]);
        }
        if (session == null) {
            throw new FoundationNullArgumentException(messages[2]);
        }
        if (consumer == null) {
            throw new FoundationNullArgumentException(messages[1]);
        }
        if (producer == null) {
            throw new FoundationNullArgumentException(messages[0]);
        }
        setMessage(message);
        setSession(session);
        setConsumer(consumer);
        setProducer(producer);
        if (flag) {
            FoundationRuntimeException.z++;
        }
    }

    /**
     * @return the valid value of the message member
     */
    @Override
    public Message getMessage() {
        assert this.message != null;
        return this.message;
    }

    /**
     * @return the valid value of the session member
     */
    @Override
    public Session getSession() {
        assert this.session != null;
        return this.session;
    }

    /**
     * @return the valid value of the consumer member
     */
    @Override
    public MessageConsumer getConsumer() {
        assert this.consumer != null;
        return this.consumer;
    }

    /**
     * @return the valid value of the producer member
     */
    @Override
    public MessageProducer getProducer() {
        assert this.producer != null;
        return this.producer;
    }

    /**
     * @param message the valid value of the message member to set
     */
    private void setMessage(final Message message) {
        assert message != null;
        this.message = message;
    }

    /**
     * @param session the valid value of the session member to set
     */
    private void setSession(final Session session) {
        assert session != null;
        this.session = session;
    }

    /**
     * @param consumer the valid value of the consumer member to set
     */
    private void setConsumer(final MessageConsumer consumer) {
        assert consumer != null;
        this.consumer = consumer;
    }

    /**
     * @param producer the valid value of the producer member to set
     */
    private void setProducer(final MessageProducer producer) {
        assert producer != null;
        this.producer = producer;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 31;
                break;
            case 1:
                mask = 61;
                break;
            case 2:
                mask = 42;
                break;
            case 3:
                mask = 61;
                break;
            default:
                mask = 22;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private Message message;
    private Session session;;
    private MessageConsumer consumer;
    private MessageProducer producer;
    public static boolean debugFlag;
    static private final String[] messages = new String[4];

    static {
        messages[0] = decode("");
        messages[1] = decode("");
        messages[2] = decode("");
        messages[3] = decode("");
    }

}
