package com.mitebex.foundation.component.communication.jms;

import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

/**
 * Used to create message consumers.
 */
public interface MessageConsumerFactory {

    /**
     * Create a message consumer.
     *
     * @param session
     * @return MessageConsumer
     * @throws JMSException
     */
    MessageConsumer createConsumer(Session session) throws JMSException;

}
