package com.mitebex.foundation.component.communication.jms;

import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

/**
 * Groups a JMS message with its session, consumer and producer.
 */
public interface MessageWrapper {

    /**
     * MessageWrapperImpl rejects nulls at construction, so its getters never return null.
     */
    Message getMessage();
    Session getSession();
    MessageConsumer getConsumer();
    MessageProducer getProducer();
}
