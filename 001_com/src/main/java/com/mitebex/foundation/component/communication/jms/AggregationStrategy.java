package com.mitebex.foundation.component.communication.jms;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.Session;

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
