package com.mitebex.foundation.component.communication.jms;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * A message producer factory is used to generate specific message producers
 */
public interface MessageProducerFactory {

    /**
     * Create a specific message producer.
     *
     * @param session
     * @return
     * @throws JMSException
     */
    MessageProducer createProducer(Session session) throws JMSException;
}
