/*
 * Control message that carries the failed message with a retry delay and takes its descriptor and
 * type from the poster and class of that message.
 */
package com.mitebex.foundation.component.communication;

/**
 * Control message telling the message bus that posted a message that a consumer on another bus
 * failed to process it, and after how long to post it again. The descriptor is the poster of the
 * message.
 */
public class RemoteFailureMessage extends RemoteMessageBusMessage {

    private static final long serialVersionUID = 1L;

    private MessageBusMessage message;

    /**
     * The delay in milliseconds before the poster posts the message again; 5000 means five
     * seconds.
     */
    private long repostDelay;

    /**
     * The message must not be null, because its poster and class are read for the superclass
     * first.
     */
    public RemoteFailureMessage(MessageBusMessage message, long repostDelay) {
        super(message.getPoster(), message.getClass());
        this.message = message;
        this.repostDelay = repostDelay;
    }

    /**
     * @return the message that failed
     */
    public MessageBusMessage getMessage() {
        return message;
    }

    /**
     * @return the delay before the message is posted again, in milliseconds
     */
    public long getRepostDelay() {
        return repostDelay;
    }
}
