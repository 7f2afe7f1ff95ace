/*
 * Defines what a node component can reach through its context. It registers message classes to
 * publish, listen to or consume, optionally filtered by RoutingCriteria, and posts message
 * instances to the bus. It reads and replaces its configuration and component model and reports
 * activity status changes. A message can also be sent synchronously through request, which waits
 * up to a timeout in milliseconds given by the caller. External service requests are registered by
 * slot and delivery mechanism name and matched back later by request id.
 */
package com.mitebex.apex.component.node;

import com.mitebex.apex.component.broker.process.ExternalServiceRequestContext;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.concurrent.TimeoutException;

/**
 * This is the serviceFacade interface that each NodeComponent will be able to see.
 * 
 */
public interface NodeComponentContext 
{
        
    void publish(Class<? extends MessageBusMessage> message);
    void unpublish(Class<? extends MessageBusMessage> message);
    
    void listen(Class<? extends MessageBusMessage> message);
    void consume(Class<? extends MessageBusMessage> message);
    void consume(Class<? extends MessageBusMessage> message, RoutingCriteria routingCriteria);
    void unsubscribe(Class<? extends MessageBusMessage> message);

    void post(MessageBusMessage message);
    
    public Configuration getConfiguration();
    public void setConfiguration(Configuration configuration);
    
    MessageBus getMessageBus();
    
    void activityStatusChanged(NodeComponentModel nodeComponent);
    
    void updateRequestedStatus(ActivityStatus status);
    
    NodeComponentModel getNodeComponentModel();
    void setNodeComponentModel(NodeComponentModel nodeComponentModel);
    
    // External service request mechanisms
    void addExternalServiceRequestor(String slotName, String deliveryMechanismName, ScriptObject messageScriptObject);
    ExternalServiceRequestContext requestReturned(String requestId);
    // Synchronous request mechanism
    Object request(MessageBusMessage message, long timeoutMilliseconds) throws InterruptedException, TimeoutException, Exception;
    
}
