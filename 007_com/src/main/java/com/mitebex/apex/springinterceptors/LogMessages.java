/*
 * Enumerates the log patterns for a service call sent over the message bus: its start, its return,
 * and its failure, after which the call runs locally; getLogMessage hands out the raw pattern for
 * formatting.
 */
package com.mitebex.apex.springinterceptors;

/**
 * Log messages of the spring interceptors. Each constant pairs a key with a message pattern in
 * java.text.MessageFormat syntax, where {n} is replaced by the n-th argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /** {0} method name, {1} service bean name, {2} timeout in milliseconds. */
    PROXY_SERVICE_CALL_BEGIN("Calling service method {0} of bean {1} over the message bus (timeout {2} ms)"),
    /** {0} method name, {1} service bean name, {2} class of the returned value. */
    PROXY_SERVICE_CALL_SUCCESS("Service method {0} of bean {1} returned {2} over the message bus"),
    /** {0} method name, {1} service bean name, {2} root cause of the failure. */
    PROXY_SERVICE_CALL_FAILURE("Service method {0} of bean {1} failed over the message bus, running it locally: {2}");

    /**
     * Set once by the constructor; formatting happens later, e.g. PROXY_SERVICE_CALL_BEGIN with
     * ("find", "userService", 5000) reads "...method find of bean userService ... (timeout 5,000
     * ms)" in an English locale, because MessageFormat groups the digits of numbers.
     */
    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
