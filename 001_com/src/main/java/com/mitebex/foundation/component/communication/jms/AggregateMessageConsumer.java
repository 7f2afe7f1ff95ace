/*
 * Wraps a plain JMS consumer, created once in the constructor from the given session, destination,
 * selector and noLocal flag. The three public receive variants map to a ReceiveWait mode and share
 * one private receive. That method waits for a first message in that mode and, if one arrives,
 * passes it to the AggregationStrategy together with the same session, destination, selector,
 * flag, mode and timeout, returning the strategy's result. Listener methods and close go straight
 * to the wrapped consumer, so a listener set here gets single messages, not aggregates.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationBadStateArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Simple implementation of a {@link MessageConsumer} that receives an initial message and hands it to an
 * {@link AggregationStrategy} to build an aggregate message.
 */
public class AggregateMessageConsumer implements MessageConsumer {

    //
    // Members
    //

    private Destination destination;
    private String messageSelector;
    private boolean noLocal;
    private MessageConsumer consumer;
    private Session session;
    private AggregationStrategy aggregationStrategy;

    /**
     * Wait mode for the first receive; also handed to the strategy along with the timeout.
     */
    protected enum ReceiveWait {INDEFINITE, TIMEOUT, IMMEDIATE}

    //
    // Constructors
    //

    /**
     * Construct a new consumer.
     *
     * @param strategy
     * @param destination
     * @param messageSelector
     * @param noLocal
     * @param session
     * @throws JMSException
     */
    public AggregateMessageConsumer(AggregationStrategy strategy, Destination destination, String messageSelector, boolean noLocal, Session session) throws JMSException {
        // Strategy and destination are checked; session is not, and a null session fails with a
        // NullPointerException when the wrapped consumer is created below.
        if (strategy == null) {
            throw new FoundationNullArgumentException("strategy");
        }

        if (destination == null) {
            throw new FoundationNullArgumentException("destination");
        }

        setAggregationStrategy(strategy);
        setDestination(destination);
        // Stored normalized; the setter's assertion expects null or a trimmed, non-empty selector.
        setMessageSelector(StringUtility.normalize(messageSelector));
        setNoLocal(noLocal);
        setSession(session);

        // Initialize the underlying consumer.
        this.consumer = getSession().createConsumer(getDestination(), getMessageSelector(), getNoLocal());
    }

    /** @inheritDoc */
    public void close() throws JMSException {

        // Closes only the wrapped consumer; the session passed in is left open.
        if (consumer != null) {
            this.consumer.close();
        }
    }

    /** @inheritDoc */
    public MessageListener getMessageListener() throws JMSException {
        if (consumer == null) {
            throw new FoundationBadStateArgumentException("initialConsumer");
        }
        return consumer.getMessageListener();
    }

    /** @inheritDoc */
    public String getMessageSelector() throws JMSException {
        assert (this.messageSelector == null || (this.messageSelector.length() > 0 && this.messageSelector.trim().length() == this.messageSelector.length()));
        return this.messageSelector;
    }

    /** @inheritDoc */
    public void setMessageListener(MessageListener messageListener) throws JMSException {
        if (consumer == null) {
            throw new FoundationBadStateArgumentException("initialConsumer");
        }
        this.consumer.setMessageListener(messageListener);
    }

    /**
     * @inheritDoc
     */
    public Message receive() throws JMSException {
        // The timeout is unused for INDEFINITE and IMMEDIATE, so 0 is passed.
        return receive(ReceiveWait.INDEFINITE, 0);
    }

    /**
     * @inheritDoc
     */
    public Message receive(long timeout) throws JMSException {
        return receive(ReceiveWait.TIMEOUT, timeout);
    }

    /**
     * @inheritDoc
     */
    public Message receiveNoWait() throws JMSException {
        return receive(ReceiveWait.IMMEDIATE, 0);
    }


    /**
     * Orchestrate the selected aggregation strategy.
     *
     * @param type
     * @param timeout
     * @return Aggregate message
     * @throws JMSException
     */
    private Message receive(ReceiveWait type, long timeout) throws JMSException {
        ActiveMQTextMessage aggregateMessage = null;
        Message initialMessage = null;

        //
        // Get the initial message.
        //

        if (type == ReceiveWait.INDEFINITE) {
            // Only this first message is read here with the chosen wait; collecting more is left
            // to the strategy.
            initialMessage = this.consumer.receive();
        }
        else if (type == ReceiveWait.IMMEDIATE) {
            initialMessage = this.consumer.receiveNoWait();
        }
        else {
            initialMessage = this.consumer.receive(timeout);
        }

        //
        // If there is no initial message, then there is no need to continue.
        //

        if (initialMessage != null) {
            //
            // Now aggregate
            //
            aggregateMessage = getAggregationStrategy().aggregate(getSession(), getDestination(), getMessageSelector(), getNoLocal(), initialMessage, type, timeout);
        }

        // Null when the wait ends without a message, e.g. receiveNoWait on an empty destination;
        // the strategy is then not called.
        return aggregateMessage;
    }


    //
    // Accessors
    //

    private void setDestination(Destination destination) {
        // The constructor's explicit null check makes this assertion and the one in getDestination
        // hold.
        assert destination != null;
        this.destination = destination;
    }

    private void setMessageSelector(String messageSelector) {
        assert (messageSelector == null || messageSelector.length() > 0 && messageSelector.trim().length() == messageSelector.length());
        this.messageSelector = messageSelector;
    }

    private void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    private Destination getDestination() {
        assert destination != null;
        return destination;
    }

    private boolean getNoLocal() {
        return noLocal;
    }


    private Session getSession() {
        return session;
    }

    private void setSession(Session session) {
        this.session = session;
    }

    private void setAggregationStrategy(AggregationStrategy strategy) {
        this.aggregationStrategy = strategy;
    }

    private AggregationStrategy getAggregationStrategy() {
        assert aggregationStrategy != null;
        return aggregationStrategy;
    }
}
