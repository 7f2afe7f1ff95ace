/*
 * Factory for the message sources that the workers of a pool read from.
 */
package com.mitebex.foundation.component.communication.jms.source;

/**
 * Creates a new source for each worker of a pool.
 * 
 * @param <T> the type of the messages
 */
public interface MessageSourceFactory<T> {

    /**
     * Each call returns a source of its own.
     */
    MessageSource<T> createSource();
}
