/*
 * Serializable pair of a bus component descriptor and a message type. The pair is immutable after
 * construction, and its two values also drive FoundationObject's equates mechanism.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a {@link RemoteMessageBusMessage}: a component of a message bus and the message type
 * the control message is about.
 */
public class RemoteBatchMessageBusMessageElement extends FoundationObject implements Serializable {

    /**
     * Fixed so that elements sent between buses deserialize under the same version id.
     */
    private static final long serialVersionUID = 1L;

    private MessageBusComponentDescriptor descriptor;

    /**
     * The concrete message class the control message refers to, not an instance of it.
     */
    private Class<? extends MessageBusMessage> type;

    public RemoteBatchMessageBusMessageElement(MessageBusComponentDescriptor descriptor,
            Class<? extends MessageBusMessage> type) {
        this.descriptor = descriptor;
        this.type = type;
    }

    public MessageBusComponentDescriptor getDescriptor() {
        return descriptor;
    }

    public Class<? extends MessageBusMessage> getType() {
        return type;
    }

    @Override
    public List<Object> registerMyEquates() {
        // Supplies the descriptor and then the type, in that order, as the values FoundationObject
        // uses to compare and hash elements.
        return createEquatesList(getDescriptor(), getType());
    }
}
