package com.mitebex.foundation.component.communication.jms;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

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
