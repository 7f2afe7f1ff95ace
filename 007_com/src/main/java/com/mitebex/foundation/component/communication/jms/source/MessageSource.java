/*
 * Abstracts one worker's supply of messages. The worker blocks in getMessage, lets its sink
 * process the message, and then hands that same message to commitMessage on success or to
 * rollbackMessage otherwise. It calls cleanup once, when it stops.
 */
package com.mitebex.foundation.component.communication.jms.source;

import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;

/**
 * Where a worker takes its messages from. A message taken is committed once its sink processed it,
 * or rolled back so that it can be taken again.
 * 
 * @param <T> the type of the messages
 */
public interface MessageSource<T> {

    /**
     * Waits for the next message.
     * 
     * @param timeout how long to wait, in milliseconds
     * @throws TimeoutException if no message came in time
     */
    T getMessage(long timeout) throws JMSException, TimeoutException, InterruptedException;

    /**
     * Expects a message that this source's getMessage returned and that has not yet been committed
     * or rolled back.
     */
    void commitMessage(T message) throws JMSException;

    /**
     * Has the same precondition as commitMessage.
     */
    void rollbackMessage(T message) throws JMSException;

    /**
     * Frees the resources the source holds; called when its worker stops.
     */
    void cleanup();
}
