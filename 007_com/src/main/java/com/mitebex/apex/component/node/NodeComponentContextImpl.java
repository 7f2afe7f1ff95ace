/*
 * Gives a node component its view of the node. Bus operations run on behalf of the injected
 * MessageBusComponent, with outgoing messages stamped with their poster. Configuration is held and
 * merged here, and status changes are forwarded to the node component creator. It also tracks
 * pending external service requests by id. Each add or return of a request prunes or removes
 * entries and re-subscribes to ExternalServiceResponseMessage with routing criteria built from the
 * ids still pending.
 */
package com.mitebex.apex.component.node;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.process.ExternalServiceRequestContext;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.node.manager.NodeComponentCreator;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.foundation.component.communication.MessageBus;
import com.mitebex.foundation.component.communication.MessageBusComponent;
import com.mitebex.foundation.component.communication.MessageBusComponentDescriptor;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class NodeComponentContextImpl extends TelviRoObject
    implements NodeComponentContext
{
    private MessageBus messageBus;
    private MessageBusComponent messageBusComponent;
    private Configuration configuration;
    private NodeComponentCreator nodeComponentCreator;
    private NodeComponentModel nodeComponentModel;
    /**
     * Maps each pending external service request id to the node reference id and script object
     * given when it was added.
     */
    private Map<String, ExternalServiceRequestContext> esrToContext;
    /**
     * Age limit in milliseconds past which addExternalServiceRequestor drops a pending request.
     */
    private long esrTimeToLive = 60 * 1000; // one minute

    public NodeComponentContextImpl() {
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    public void setMessageBus(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    private MessageBusComponent getMessageBusComponent() {
        return messageBusComponent;
    }

    public void setMessageBusComponent(MessageBusComponent messageBusComponent) {
        this.messageBusComponent = messageBusComponent;
    }

    @Override
    public void publish(Class<? extends MessageBusMessage> messageClass) {
        // Every bus operation acts for the injected component, so messageBus and
        // messageBusComponent must both be set before any of these calls.
        getMessageBus().publish(getMessageBusComponent(), messageClass);
    }

    @Override
    public void unpublish(Class<? extends MessageBusMessage> messageClass) {
        getMessageBus().unpublish(getMessageBusComponent(), messageClass);
    }

    @Override
    public void listen(Class<? extends MessageBusMessage> messageClass) {
        getMessageBus().listen(getMessageBusComponent(), messageClass);
    }

    @Override
    public void consume(Class<? extends MessageBusMessage> messageClass) {
        getMessageBus().consume(getMessageBusComponent(), messageClass);
    }

    @Override
    public void consume(Class<? extends MessageBusMessage> messageClass, RoutingCriteria routingCriteria) {
        getMessageBus().consume(getMessageBusComponent(), messageClass, routingCriteria);
    }

    @Override
    public void unsubscribe(Class<? extends MessageBusMessage> messageClass) {
        getMessageBus().unsubscribe(getMessageBusComponent(), messageClass);
    }

    @Override
    public void post(MessageBusMessage message) {
        // Stamps the message with the bus id, bus URL and this component's id before posting, so
        // it carries its origin.
        MessageBusComponentDescriptor descriptor = new MessageBusComponentDescriptor();
        descriptor.setMessageBusId(getMessageBus().getMessageBusId());
        descriptor.setMessageBusURL(getMessageBus().getURL());
        descriptor.setComponentId(getMessageBusComponent().getComponentId());
        message.setPoster(descriptor);

        getMessageBus().post(message);
    }

    public Object request(MessageBusMessage requestMessage, long timeout) throws InterruptedException, TimeoutException, Exception {
        MessageBusComponentDescriptor descriptor = new MessageBusComponentDescriptor();
        descriptor.setMessageBusId(getMessageBus().getMessageBusId());
        descriptor.setMessageBusURL(getMessageBus().getURL());
        descriptor.setComponentId(getMessageBusComponent().getComponentId());
        // Uses the same poster stamping as post; the bus's request result is returned unchanged,
        // and its exceptions propagate.
        requestMessage.setPoster(descriptor);

        return getMessageBus().request(requestMessage, timeout);
    }

    public void updateConfiguration(Configuration updatedConfiguration) {
        // Merges the delta into the existing configuration, creating an empty one first if none
        // was set.
        getConfiguration().applyDelta(updatedConfiguration);
    }

    @Override
    public Configuration getConfiguration() {
        // Creates an empty configuration on demand, so this getter never returns null, even after
        // setConfiguration(null).
        if(configuration==null) {
            configuration = new Configuration();
        }

        return configuration;
    }

    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void activityStatusChanged(NodeComponentModel component) {
        getNodeComponentCreator().activityStatusChanged(component);
    }

    @Override
    public void updateRequestedStatus(ActivityStatus status) {
        // Identifies the component to the creator by its model type, so the node component model
        // must be set first.
        getNodeComponentCreator().updateRequestedStatus(getNodeComponentModel().getType(), status);
    }

    public NodeComponentCreator getNodeComponentCreator() {
        return nodeComponentCreator;
    }

    public void setNodeComponentCreator(NodeComponentCreator nodeComponentCreator) {
        this.nodeComponentCreator = nodeComponentCreator;
    }
    
    @Override
    public NodeComponentModel getNodeComponentModel() {
        return nodeComponentModel;
    }

    @Override
    public void setNodeComponentModel(NodeComponentModel component) {
        nodeComponentModel = component;
    }
    
    @Override
    public void addExternalServiceRequestor(String esrId, 
                                            String nodeReferenceId,
                                            ScriptObject object) {
        
        long now = new java.util.Date().getTime();
        
        Set<String> expiredRequests = new HashSet<String>();
        
        // This is the expiry pass: with the default 60,000 ms, an entry created 90,000 ms ago is
        // dropped, while one exactly 60,000 ms old stays because the test is strictly greater.
        for (Map.Entry<String, ExternalServiceRequestContext> entry : getEsrToContext().entrySet()) {
            long diff = now - entry.getValue().getCreatedTime();
            if (diff > getEsrTimeToLive()) {
                expiredRequests.add(entry.getKey());
            }
        }
        
        for (String entry : expiredRequests) {
            getEsrToContext().remove(entry);
        }
        
        // Reusing an id replaces its earlier context.
        getEsrToContext().put(esrId, new ExternalServiceRequestContext(nodeReferenceId, object));

        // Re-registers so the routing criteria include the new id and no longer include the pruned
        // ones.
        registerForResponses();
    }
    
    @Override
    public ExternalServiceRequestContext requestReturned(String id) {
        // An unknown or already expired id yields null; re-registration happens either way, so the
        // returned id drops out of the criteria.
        ExternalServiceRequestContext context = getEsrToContext().remove(id);
        
        registerForResponses();
        
        return context;
    }
    
    private void registerForResponses() {
        RoutingCriteria criteria = new RoutingCriteria();
        
        // Adds one routing property per pending request id, then consumes
        // ExternalServiceResponseMessage with the combined criteria.
        for (String entry : getEsrToContext().keySet()) {
            criteria.add(RoutingProperty.EXTERNAL_SERVICE_REQUEST_ID, entry);
        }
             
        consume(ExternalServiceResponseMessage.class, criteria);
    }

    private Map<String, ExternalServiceRequestContext> getEsrToContext() {
        if (esrToContext == null) {
            // Created on first use as a ConcurrentHashMap, whose iteration tolerates puts and
            // removals made at the same time.
            esrToContext = new ConcurrentHashMap<String, ExternalServiceRequestContext>();
        }
        
        return esrToContext;
    }
    
    public long getEsrTimeToLive() {
        return esrTimeToLive;
    }

    public void setEsrTimeToLive(long esrTimeToLive) {
        this.esrTimeToLive = esrTimeToLive;
    }
}
