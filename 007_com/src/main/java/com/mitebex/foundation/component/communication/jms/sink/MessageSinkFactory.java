/*
 * Creates the sink each worker owns, and that worker later calls cleanup on it.
 */
package com.mitebex.foundation.component.communication.jms.sink;

/**
 * Creates a new sink for each worker of a pool.
 * 
 * @param <T> the type of the messages
 */
public interface MessageSinkFactory<T> {

    MessageSink<T> createSink();
}
