package com.mitebex.foundation.component.communication.jms.sink;

/**
 * Decides what happens with the result of a method a {@link MethodCallMessageSink} called, or with
 * the exception it threw.
 * 
 * @param <T> the type of the original message
 */
public interface ResultHandler<T> {

    /**
     * @param passthrough the original message
     * @param result what the method returned
     */
    void handleResult(T passthrough, Object result) throws Exception;

    /**
     * @param passthrough the original message
     * @param exception what the method threw
     */
    void handleException(T passthrough, Exception exception) throws Exception;
}
