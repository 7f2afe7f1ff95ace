package com.mitebex.foundation.component.communication.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Strategy for receiving and aggregating messages
 *
 */
public interface AggregationStrategy {

    /**
     * Convert the message into an aggregate message composed of several individual messages.
     *
     * @param session
     * @param destination
     * @param messageSelector
     * @param noLocal
     * @param initialMessage
     * @param type
     * @param timeout
     * @return aggregateMessage
     * @throws JMSException
     */
    public ActiveMQTextMessage aggregate(Session session, Destination destination, String messageSelector, boolean noLocal, Message initialMessage,  AggregateMessageConsumer.ReceiveWait type, long timeout) throws JMSException;


}
