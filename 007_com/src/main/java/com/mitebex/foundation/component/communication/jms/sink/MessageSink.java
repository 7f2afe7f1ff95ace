package com.mitebex.foundation.component.communication.jms.sink;

/**
 * Where a worker puts the messages it takes from its
 * {@link com.mitebex.foundation.component.communication.jms.source.MessageSource}: a sink processes
 * each message, for example by sending it on or by calling a method with it.
 * 
 * @param <T> the type of the messages
 */
public interface MessageSink<T> {

    /**
     * Processes one message. An exception makes the worker roll the message back to its source.
     */
    void process(T message) throws Exception;

    /**
     * Frees the resources the sink holds; called when its worker stops.
     */
    void cleanup();
}
