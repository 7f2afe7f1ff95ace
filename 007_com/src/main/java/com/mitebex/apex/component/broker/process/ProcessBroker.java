/*
 * Declares the operations a broker node component offers for driving processes, each taking one
 * message: new inbound events, process event responses and external service responses, plus
 * requests to delete, suspend or resume events and to delete whole incidents. Every method returns
 * void.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.EventResumeMessage;
import com.mitebex.apex.component.communication.messages.EventSuspendMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.communication.messages.IncidentDeleteMessage;
import com.mitebex.apex.component.communication.messages.ProcessEventResponseMessage;
import com.mitebex.apex.component.node.NodeComponent;

public interface ProcessBroker extends NodeComponent {
    
    public void processInboundEvent(InboundEventMessage req);
    
    public void processEventResponse(ProcessEventResponseMessage resp);
    
    public void deleteEvent(EventDeleteMessage req);
    
    public void suspendEvent(EventSuspendMessage req);
    
    public void resumeEvent(EventResumeMessage req);
    
    /**
     * Acts on a whole incident rather than on a single event.
     */
    public void deleteIncident(IncidentDeleteMessage req);
    
    public void processExternalServiceResponse(ExternalServiceResponseMessage req);

}
