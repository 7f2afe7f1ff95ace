/*
 * A script-callable object that sends an external service request and hands back a response object
 * for the reply. send() first creates that response object, and its key becomes the message ID and
 * the request ID. Before posting the request message, send() registers this object with the node
 * component context as the requestor under that ID, then writes an audit event. hydrate() must run
 * first so that the context exists. A static helper turns a commodity's fields into a multi-line
 * InvoqScript.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequestScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.type.ID;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("externalServiceRequestScriptObject")
public class ExternalServiceRequestScriptObjectImpl extends TelviRoScriptObjectImpl implements
        ExternalServiceRequestScriptObject {

    public final static String COMPLETED_FLAG = "";

    private String serviceProvider;
    private String serviceName;
    private String incidentId;
    private long eventId;
    private transient AuditService auditService;

    /**
     * Index 0 joins name and provider for the audit detail. Indexes 1 and 2 are the commodity keys
     * for the message ID, and indexes 3 to 8 are the fragments used by the script builder.
     */
    private static final String[] STRINGS = { unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };

    // Literal strings are stored XOR-masked and unmasked once at class load.
    private static String unmask(String masked) {
        // Uses the same position-modulo-5 XOR scheme as the other script objects, with its own
        // five values.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @InterpreterAccessable
    public ExternalServiceResponseScriptObject send() {

        // The response object is created first because its object key is the ID that ties the
        // request, the registration and the returned object together.
        ExternalServiceResponseScriptObject externalServiceResponseScriptObject = this
                .getTelviRoScriptObjectFactory().createExternalServiceResponseScriptObject();
        String messageId = externalServiceResponseScriptObject.getObjectKey();

        ExternalServiceRequestMessage externalServiceRequestMessage = new ExternalServiceRequestMessage();

        NotificationCommodity notificationCommodity = new NotificationCommodity();
        notificationCommodity.convert((ExternalServiceRequestScriptObject) this);

        notificationCommodity.addData(STRINGS[2], messageId);
        notificationCommodity.addData(STRINGS[1], messageId);

        externalServiceRequestMessage.setCommodity(notificationCommodity);
        externalServiceRequestMessage.setIncidentId(this.getIncidentId());
        externalServiceRequestMessage.setServiceName(this.getServiceName());
        externalServiceRequestMessage.setServiceProvider(this.getServiceProvider());
        externalServiceRequestMessage.setRequestId(new ID(messageId));
        // Registration comes before post, so the requestor is already recorded under messageId
        // when the message goes out.
        this.getNodeComponentContext().addExternalServiceRequestor(messageId,
                this.getIncidentId(), this);
        this.getNodeComponentContext().post(externalServiceRequestMessage);
        // The audit detail is the service name, then STRINGS[0], then the provider, keyed by
        // eventId.
        this.getAuditService().saveOrUpdateAuditEvent(
                ProcessAuditEvent.createEvent(this.getEventId(),
                        TelviRoAuditEventType.SEND_EXTERNAL_REQUEST,
                        this.getServiceName() + STRINGS[0] + this.getServiceProvider()));
        // The script receives the response object; the request itself keeps no reference to it.
        return externalServiceResponseScriptObject;
    }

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

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public synchronized String save() {
        return this.getXStream().toXML(this);
    }

    public synchronized void load(String data) {
        // Only the four state fields are copied from the parsed instance, so the audit service and
        // the context stay as they were.
        ExternalServiceRequestScriptObjectImpl savedISI = (ExternalServiceRequestScriptObjectImpl) this
                .getXStream().fromXML(data);
        this.setIncidentId(savedISI.getIncidentId());
        this.setServiceName(savedISI.getServiceName());
        this.setServiceProvider(savedISI.getServiceProvider());
        this.setEventId(savedISI.getEventId());
    }

    @Override
    public void hydrate(List<Object> parameters) {
        // Same contract as the other script objects: the list must not be empty, and element 0
        // must be a TelviRoHydrationController.
        if (parameters.size() <= 0) {
            throw new TelviRoInvalidStateException(this.logString(LogMessages.INVALID_HYDRATION));
        }
        TelviRoHydrationController hydrationController = (TelviRoHydrationController) parameters
                .get(0);
        this.ensureValidParameter(hydrationController);
        super.hydrate(parameters);
        this.setNodeComponentContext(hydrationController.getNodeComponentContext());
    }

    /**
     * Builds an opening line, then one line per commodity field, then a closing line. Field lines
     * follow the iteration order of the map returned by getData.
     */
    public static InvoqScript getExternalServiceResponseHandlerScript(Commodity commodity,
            String pushDataPrefix) {
        InvoqScriptImpl invoqScript = null;
        invoqScript = new InvoqScriptImpl();
        List<String> scriptList = null;
        scriptList = new ArrayList<String>();
        scriptList.add(STRINGS[5]);
        for (String field : commodity.getData().keySet()) {
            // Only the first value of each field is used. An empty values list throws
            // IndexOutOfBoundsException, and a non-String value fails the cast.
            String value = (String) ((CommodityField) commodity.getData().get(field)).getValues().get(0);
            // Each newline in the value is replaced by STRINGS[8] before the value is placed into
            // the line.
            value = value.replace("\n", STRINGS[8]);
            value = value.replace("", STRINGS[7]);
            // Each line is STRINGS[6], the field key, STRINGS[3], then the processed value.
            scriptList.add(STRINGS[6] + field + STRINGS[3] + value + "");
        }
        scriptList.add(STRINGS[4]);
        invoqScript.setExecutionScript(scriptList);
        return invoqScript;
    }

    public AuditService getAuditService() {
        return this.auditService;
    }

    /**
     * Must be set before send, which writes its audit event through this service.
     */
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }
}
