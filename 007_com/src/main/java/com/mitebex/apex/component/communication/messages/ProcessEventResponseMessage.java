/*
 * Response message for a processed event, tied to an incident and a source notification, with
 * interaction variables attached. Its routing score prefers the consumer node that owns the source
 * notification, looking that owner up through the routing helper and caching it on the message.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

public class ProcessEventResponseMessage extends MessageBusMessageImpl {

    private String incident;

    /**
     * Owner node of sourceNotificationId, filled by the first scoring call that reaches the lookup
     * and never cleared, so set the source id before scoring; transient, so Java serialization
     * drops it and a copy looks it up again.
     */
    private transient Long cachedId;

    private Commodity interactionVariables;

    private long sourceNotificationId;

    public ProcessEventResponseMessage(String incident) {
        this.incident = incident;
    }

    /**
     * Returns 3 when NODE_ID parses to the owner, otherwise 1; with at most one consumer, no
     * helper or no NODE_ID it returns 1 without a lookup. Example: NODE_ID "42" with owner 42
     * gives 3, NODE_ID "x" fails to parse and gives 1.
     */
    @SuppressExceptionLogging
    public int scoreSubscriber(RoutingCriteria routingCriteria, RoutingHelper routingHelper) {
        final String strId = routingCriteria.get(RoutingProperty.NODE_ID);
        if (strId == null || routingHelper == null || routingHelper.getNumberOfConsumers() <= 1) {
            return 1;
        } else {
            try {
                final long senderNodeId = Long.parseLong(strId);
                if (cachedId == null) {
                    cachedId = routingHelper.getNotificationOwnerId(sourceNotificationId);
                }
                if (cachedId == null || cachedId != senderNodeId) {
                    return 1;
                } else {
                    return 3;
                }

            } catch (Exception e) {
               // any failure falls back to the default score
            }
            return 1;
        }
    }

    public Commodity getInteractionVariables() {
        return interactionVariables;
    }

    public void setInteractionVariables(Commodity interactionVariables) {
        this.interactionVariables = interactionVariables;
    }

    public long getSourceNotificationId() {
        return sourceNotificationId;
    }

    public void setSourceNotificationId(long sourceNotificationId) {
        this.sourceNotificationId = sourceNotificationId;
    }

    public String getIncident() {
        return incident;
    }
}
