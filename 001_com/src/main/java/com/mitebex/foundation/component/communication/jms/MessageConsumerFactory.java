package com.mitebex.foundation.component.communication.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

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
