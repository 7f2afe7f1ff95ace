/*
 * A script-callable object that sends one external service message, using a service name and
 * provider that scripts set on it. send() checks that both are present, builds the message, then
 * routes it: names that ServiceUtil recognises as service IDs go to the message service queue as
 * an OutboundMessage, and all other names are posted to the node component context. After routing,
 * send() writes an audit event. The four state fields are written to XML by save() and copied back
 * by load(), while the three services are transient and set through setters. hydrate() must run
 * before a non-service-ID send, because that path posts through the node component context hydrate
 * sets.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.apia.OutboundMessage;
import com.mitebex.apex.model.apia.OutboundMessageImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.apia.ServiceUtil;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.Variable;

import java.util.List;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("externalServiceMessageScriptObject")
public class ExternalServiceMessageScriptObjectImpl extends TelviRoScriptObjectImpl implements
        ExternalServiceMessageScriptObject {

    private String serviceProvider;
    private String serviceName;
    private String incidentId;
    /**
     * Keys both the audit record written by send and the event lookup in sendToAPIA, which reads
     * the company ID from that event.
     */
    private long eventId;
    /**
     * Needed by every send that passes the null guard; the event and message services are used
     * only on the service-ID path.
     */
    private transient AuditService auditService;
    private transient MessageService apiaMessageService;
    private transient EventService eventService;

    /**
     * Used only by sendToAPIA to choose the outbound priority.
     */
    private static final String PRIORITY_FLAG = unmask("");
    private static final String PRIORITY_HIGH = unmask("");
    private static final String PRIORITY_NORMAL = unmask("");

    /**
     * Index 2 joins service name and provider in the audit detail; indexes 0 and 1 are the
     * commodity keys under which the message ID is stored.
     */
    private static final String[] STRINGS = { unmask(""), unmask(""), unmask("") };

    // Literal strings are stored XOR-masked and unmasked once at class load.
    private static String unmask(String masked) {
        // Each character is XORed with one of five values picked by its position modulo 5, so
        // applying the same routine twice returns the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal unmasked results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Does nothing but log a warning when name or provider is null, so neither a message nor an
     * audit event is produced. The audit event is written only after routing returns; if
     * sendToAPIA throws because the event is missing, no audit is recorded.
     */
    @InterpreterAccessable
    public void send() {
        this.logInfo(LogMessages.ESM_ROUTING_BEGIN, this.getServiceProvider(),
                this.getServiceName());

        if (this.getServiceName() == null || this.getServiceProvider() == null) {
            this.logWarn(LogMessages.ESM_COULD_NOT_BE_ROUTED, new Object[0]);
            return;
        }

        ExternalServiceMessage message = this.prepareMessage();

        // This choice alone decides the transport. For example, a name that ServiceUtil accepts as
        // a service ID is enqueued; any other name, such as a bare agent name, is posted.
        if (ServiceUtil.isServiceID(this.getServiceName())) {
            this.logInfo(LogMessages.ESM_ROUTING_TO_APIA, this.getServiceName(), this
                    .getServiceName(), this.getServiceProvider());
            this.sendToAPIA(message);
        }
        else {
            this.logInfo(LogMessages.ESM_ROUTING_TO_APAGENT, this.getServiceName());
            this.sendToAPAgent(message);
        }
        // The audit detail is the service name, then STRINGS[2], then the provider.
        this.getAuditService().saveOrUpdateAuditEvent(
                ProcessAuditEvent.createEvent(this.getEventId(),
                        TelviRoAuditEventType.SEND_EXTERNAL_MESSAGE,
                        this.getServiceName() + STRINGS[2] + this.getServiceProvider()));
    }

    @InterpreterAccessable
    public boolean isValid() {
        // Uses the same condition as the guard in send, so a script can test this first and avoid
        // the warning path.
        return ((this.getServiceName() != null) && (this.getServiceProvider() != null));
    }

    /**
     * The getters are private, yet load can still call them on the deserialized instance because
     * it belongs to the same class.
     */
    private String getIncidentId() {
        return this.incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public long getEventId() {
        return this.eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    private String getServiceName() {
        return this.serviceName;
    }

    @InterpreterAccessable
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    private String getServiceProvider() {
        return this.serviceProvider;
    }

    @InterpreterAccessable
    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public synchronized String save() {
        return this.getXStream().toXML(this);
    }

    public synchronized void load(String data) {
        // The XML is parsed into a separate instance, and only the four state fields are copied
        // over. This object's services and context are kept as they are.
        ExternalServiceMessageScriptObjectImpl savedISI = (ExternalServiceMessageScriptObjectImpl) this
                .getXStream().fromXML(data);
        this.setIncidentId(savedISI.getIncidentId());
        this.setServiceName(savedISI.getServiceName());
        this.setServiceProvider(savedISI.getServiceProvider());
        this.setEventId(savedISI.getEventId());
    }

    @Override
    public void hydrate(List<Object> parameters) {
        // An empty list is rejected. Element 0 must be a TelviRoHydrationController, and any other
        // type fails the cast with ClassCastException.
        if (parameters.size() <= 0) {
            throw new TelviRoInvalidStateException(this.logString(LogMessages.INVALID_HYDRATION));
        }
        TelviRoHydrationController hydrationController = (TelviRoHydrationController) parameters
                .get(0);
        this.ensureValidParameter(hydrationController);
        // The parent hydrate runs after the controller is validated and before the context is
        // taken from it.
        super.hydrate(parameters);
        this.setNodeComponentContext(hydrationController.getNodeComponentContext());
    }

    private ExternalServiceMessage prepareMessage() {
        // The message ID is this object's key. It is stored twice in the commodity under two
        // different keys.
        String messageId = this.getObjectKey();

        ExternalServiceMessage externalServiceMessage = new ExternalServiceMessage();

        NotificationCommodity notificationCommodity = new NotificationCommodity();
        // The commodity is filled from this script object first, and the ID entries are added on
        // top.
        notificationCommodity.convert((ExternalServiceMessageScriptObject) this);

        notificationCommodity.addData(STRINGS[0], messageId);
        notificationCommodity.addData(STRINGS[1], messageId);

        externalServiceMessage.setCommodity(notificationCommodity);
        externalServiceMessage.setIncidentId(this.getIncidentId());
        externalServiceMessage.setServiceName(this.getServiceName());
        externalServiceMessage.setServiceProvider(this.getServiceProvider());
        return externalServiceMessage;
    }

    private void sendToAPAgent(ExternalServiceMessage externalServiceMessage) {
        assert (externalServiceMessage != null);
        // Relies on hydrate having set the node component context.
        this.getNodeComponentContext().post(externalServiceMessage);
    }

    private void sendToAPIA(ExternalServiceMessage externalServiceMessage) {
        assert (externalServiceMessage != null);
        assert (ServiceUtil.isServiceID(this.getServiceName()));
        // The event must exist because the outbound message takes its company ID from it. A
        // missing event throws TelviRoNotFoundException before anything is enqueued.
        Event event = this.getEventService().getEvent(this.getEventId());

        if (event == null) {
            throw new TelviRoNotFoundException(this.logString(
                    LogMessages.UNKNOWN_EVENT_EXCEPTION, this.getEventId()));
        }

        // Format message for APIA
        OutboundMessage outboundMessage = new OutboundMessageImpl();
        // The provider becomes the agent's external ID. The domain and the name are both split out
        // of the service ID, and the full ID is kept as the domain service.
        outboundMessage.setAgentExternalId(externalServiceMessage.getServiceProvider());
        outboundMessage.setDomain(ServiceUtil.getDomainFromServiceID(externalServiceMessage
                .getServiceName()));
        outboundMessage.setName(ServiceUtil.getNameFromServiceID(externalServiceMessage
                .getServiceName()));
        outboundMessage.setDomainService(externalServiceMessage.getServiceName());
        outboundMessage.setCompanyId(event.getCompanyId());
        // Set the priority of the message
        if (this.variableExists(PRIORITY_FLAG)) {
            Variable priorityVar = this.getVariable(PRIORITY_FLAG);
            if ((priorityVar != null) && (priorityVar.size() > 0)
                    && this.getVariable(PRIORITY_FLAG).get(0).toString().equalsIgnoreCase(PRIORITY_HIGH)) {
                outboundMessage.setPriority(PRIORITY_HIGH);
            }
        }
        // Default to normal priority when none was set
        if (outboundMessage.getPriority() == null) {
            outboundMessage.setPriority(PRIORITY_NORMAL);
        }


        // The payload is the message's AP form rendered as a string.
        outboundMessage.setAPXML(externalServiceMessage.toAPMessage().toString());

        this.getApiaMessageService().enqueue(outboundMessage);
    }

    private AuditService getAuditService() {
        return this.auditService;
    }

    /**
     * The service setters are how the transient collaborators are supplied, since load never
     * restores them.
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public MessageService getApiaMessageService() {
        return this.apiaMessageService;
    }

    public void setApiaMessageService(MessageService aPIAMessageService) {
        this.apiaMessageService = aPIAMessageService;
    }

    public EventService getEventService() {
        return this.eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

}
