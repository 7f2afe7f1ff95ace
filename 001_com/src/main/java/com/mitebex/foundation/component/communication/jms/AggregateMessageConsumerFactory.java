/*
 * Holds consumer settings (strategy, destination, selector and noLocal flag) and builds a new
 * AggregateMessageConsumer with them for each session passed to createConsumer. The settings are
 * fixed at construction, so every consumer made by one factory reads the same destination with the
 * same selector and strategy.
 */
package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Factory for constructing message consumers with aggregation.
 */
public class AggregateMessageConsumerFactory implements MessageConsumerFactory {
    //
    // Members
    //
    private Destination destination;
    private String messageSelector;
    private boolean noLocal;
    private AggregationStrategy aggregationStrategy;


    /**
     * Constructor
     *
     * @param aggregationStrategy
     * @param destination
     * @param messageSelector
     * @param noLocal
     */
    public AggregateMessageConsumerFactory(AggregationStrategy aggregationStrategy, Destination destination, String messageSelector, boolean noLocal) {

        // Only the destination is checked here; a null strategy is accepted and surfaces as
        // FoundationNullArgumentException from the consumer constructor on the first
        // createConsumer call.
        if (destination == null) {
            throw new FoundationNullArgumentException("destination");
        }

        // Normalized here once; AggregateMessageConsumer normalizes it again on construction.
        String selector = StringUtility.normalize(messageSelector);

        setDestination(destination);
        setMessageSelector(selector);
        setNoLocal(noLocal);
        setAggregationStrategy(aggregationStrategy);
    }

    /**
     * @inheritDoc
     */
    public MessageConsumer createConsumer(Session session) throws JMSException {
        // Each call opens a new wrapped JMS consumer on the given session; it is released through
        // the returned consumer's close.
        return new AggregateMessageConsumer(getAggregationStrategy(), getDestination(), getMessageSelector(), getNoLocal(), session);
    }

    /**
     * Set the destination.
     *
     * @param destination
     */
    private void setDestination(Destination destination) {
        assert destination != null;
        this.destination = destination;
    }

    /**
     * Set the message selector.
     *
     * @param messageSelector
     */
    private void setMessageSelector(String messageSelector) {
        // Same rule the consumer asserts: null, or non-empty with no leading or trailing
        // whitespace.
        assert messageSelector == null || messageSelector.length() > 0 && messageSelector.trim().length() == messageSelector.length();

        this.messageSelector = messageSelector;
    }

    /**
     * Set the no local property.
     *
     * @param noLocal
     */
    private void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    /**
     * Get the destination.
     *
     * @return
     */
    private Destination getDestination() {
        assert destination != null;
        return destination;
    }

    /**
     * Get the message selector.
     *
     * @return
     */
    private String getMessageSelector() {
        return messageSelector;
    }

    /**
     * Get the no local property.
     *
     * @return
     */
    private boolean getNoLocal() {
        return noLocal;
    }

    /**
     * With assertions enabled, a missing strategy fails here, before the consumer's own null
     * check.
     */
    private AggregationStrategy getAggregationStrategy() {
        assert aggregationStrategy != null;
        return this.aggregationStrategy;
    }

    private void setAggregationStrategy(AggregationStrategy aggregationStrategy) {
        this.aggregationStrategy = aggregationStrategy;
    }

}
