/*
 * Routes the reply to a process event back over the message bus, carrying the incident, the source
 * notification id and a commodity of interaction variables. The incident-taking constructor groups
 * all replies for one incident and marks them critical. When several consumers compete,
 * scoreSubscriber asks the routing helper which node owns the source notification and ranks that
 * node higher. It caches the answer on the instance. So setSourceNotificationId must be called
 * before the message is first scored.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.Priority;

public class ProcessEventResponseMessage
    extends MessageBusMessageImpl
{
    private String incident;
    private long sourceNotificationId;
    private Commodity interactionVariables;
    /**
     * Owner node id found by the first successful lookup in scoreSubscriber. Being transient, it
     * is not serialized, so each deserialized copy looks it up again.
     */
    private transient Long cachedId;

    /**
     * Leaves incident null and sets neither message group nor priority, so those keep whatever the
     * base class defaults to.
     */
    public ProcessEventResponseMessage() { }

    public ProcessEventResponseMessage(String incident)
    {
        this.incident = incident;
        // Messages with the same incident share a group; for incident "abc" the group is
        // "ProcessEventResponseMessage:abc".
        setMessageGroup("ProcessEventResponseMessage:" + incident);
        setPriority(Priority.CRITICAL);
    }

    @Override
    public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper)
    {
        String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
        if(nodeIdStr == null || helper == null || helper.getNumberOfConsumers() <= 1)
        {
            return 1;
        }
        
        try
        {
            long registeredNodeId = Long.parseLong(nodeIdStr);
            
            if(cachedId == null)
            {
                // Only a non-null result is kept; a null owner is looked up again on the next
                // call. Changing sourceNotificationId after this point does not change the cached
                // owner.
                cachedId = helper.getNotificationOwnerId(sourceNotificationId);
            }

            // prefer the node that owns the source notification
            if(cachedId != null && cachedId == registeredNodeId)
            {
                return 3;
            }
        }
        catch (Exception ex)
        {
            // A non-numeric NODE_ID or a failing lookup is logged, and the consumer falls back to
            // the neutral score.
            getLogger().error(ex.toString(), ex);
        }
        return 1;
    }

    public Commodity getInteractionVariables()
    {
        return interactionVariables;
    }

    public void setInteractionVariables(Commodity interactionVariables)
    {
        this.interactionVariables = interactionVariables;
    }

    public long getSourceNotificationId()
    {
        return sourceNotificationId;
    }

    public void setSourceNotificationId(long sourceNotificationId)
    {
        this.sourceNotificationId = sourceNotificationId;
    }

    public String getIncident() 
    {
        return incident;
    }
}
