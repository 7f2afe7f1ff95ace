package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 * Default message wrapper.
 */
public class MessageWrapperImpl implements MessageWrapper {
    private Message message;
    private Session session;
    private MessageConsumer consumer;
    private MessageProducer producer;

    /**
     *  Constructor
     *
     * @param message
     * @param session
     * @param consumer
     * @param producer
     */
    public MessageWrapperImpl(Message message, Session session, MessageConsumer consumer, MessageProducer producer) {
        // All four parts are required. Checking here rather than relying on the setter assertions
        // enforces this even without -ea.
        if (message == null) {
            throw new FoundationNullArgumentException("message");
        }

        if (session == null) {
            throw new FoundationNullArgumentException("session");
        }

        if (consumer == null) {
            throw new FoundationNullArgumentException("consumer");
        }

        if (producer == null) {
            throw new FoundationNullArgumentException("producer");
        }

        // The private setters are called only from this constructor, so the four references never
        // change after construction.
        setMessage(message);
        setSession(session);
        setConsumer(consumer);
        setProducer(producer);
    }

    /**
     * Get the JMS message.
     *
     * @return JMS message
     */
    public Message getMessage() {
        // The assertion only runs with -ea; the constructor checks already guarantee a non-null
        // value.
        assert this.message != null;
        return message;
    }

    /**
     * Get the session
     *
     * @return Session
     */
    public Session getSession() {
        assert this.session != null;
        return session;
    }

    public MessageConsumer getConsumer() {
        assert this.consumer != null;
        return consumer;
    }

    /**
     * Get the message producer;
     *
     * @return jms producer.
     */
    public MessageProducer getProducer() {
        assert this.producer != null;
        return this.producer;
    }

    //
    // Private methods.
    //

    /**
     * Set the message.
     *
     * @param message
     */
    private void setMessage(Message message) {
        assert message != null;
        this.message = message;
    }

    /**
     * Set the session.
     *
     * @param session
     */
    private void setSession(Session session) {
        assert session != null;
        this.session = session;
    }

    /**
     * Set the consumer.
     *
     * @param consumer
     */
    private void setConsumer(MessageConsumer consumer) {
        assert consumer != null;
        this.consumer = consumer;
    }


    /**
     * Set the producer.
     *
     * @param producer
     */
    private void setProducer(MessageProducer producer) {
        assert producer != null;
        this.producer = producer;
    }
}
