package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequestScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.type.ID;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Implementation of the ExternalServiceRequestScriptObject.
 */
@Configurable(value="externalServiceRequestScriptObject")
public class ExternalServiceRequestScriptObjectImpl extends TelviRoScriptObjectImpl implements
        ExternalServiceRequestScriptObject {

	private String serviceProvider;
	private String serviceName;
	private String incidentId;
	private long   eventId;
	private transient AuditService auditService;

    public static final String COMPLETED_FLAG = "";;

    // Literals are stored masked and unmasked once when the class is loaded.

    /**
	 * Commodity fields that receive the object key of the response script object.
	 */
    private static final String OBJECT_KEY_FIELD = decodeLiteral("");
    private static final String OBJECT_KEY_COPY_FIELD = decodeLiteral("");

    /**
     * Separates service name and service provider in the audit text.
     */
    private static final String AUDIT_SEPARATOR = decodeLiteral("");

    /**
     * Pieces of the generated response handler script.
     */
    private static final String ASSIGNMENT_PREFIX = decodeLiteral("");
    private static final String SCRIPT_HEADER = decodeLiteral("");
    private static final String SCRIPT_FOOTER = decodeLiteral("");
    private static final String ASSIGNMENT_SEPARATOR = decodeLiteral("");

	/**
	 * Creates the script object; its services are injected through @Configurable.
	 */
	public ExternalServiceRequestScriptObjectImpl()
	{
	}

	/**
	 * Posts the request to the component context, registers this object as the
	 * requestor and returns the response object that will receive the reply.
	 */
	@InterpreterAccessable
	public ExternalServiceResponseScriptObject send() {
		ExternalServiceResponseScriptObject responseSO = this.getTelviRoScriptObjectFactory().createExternalServiceResponseScriptObject();

		String requestID = responseSO.getObjectKey();

		ExternalServiceRequestMessage esrm = new ExternalServiceRequestMessage();

		NotificationCommodity commodity = new NotificationCommodity();

		commodity.convert(this);

		commodity.addData(OBJECT_KEY_FIELD, requestID);
		commodity.addData(OBJECT_KEY_COPY_FIELD, requestID);

		esrm.setCommodity(commodity);
		esrm.setIncidentId(this.getIncidentId());
		esrm.setServiceName(this.getServiceName());
		esrm.setServiceProvider(this.getServiceProvider());
		esrm.setRequestId(new ID(requestID));

        getNodeComponentContext().addExternalServiceRequestor(requestID, getIncidentId(), this);
        getNodeComponentContext().post(esrm);

        this.getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(this.getEventId(),
                        TelviRoAuditEventType.SEND_EXTERNAL_REQUEST, this.getServiceName() + AUDIT_SEPARATOR + this.getServiceProvider()));

		return responseSO;
	}

	/**
	 * Gets the incidentId
	 * @return String
	 */
	private String getIncidentId() {
		return incidentId;
	}

	/**
	 * Sets the incidentId
	 * @param incidentId
	 */
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	/**
	 * Gets the serviceName
	 * @return String
	 */
	private String getServiceName() {
		return serviceName;
	}

    /**
     * Sets the Service Name
     * @param serviceName The new Service Name
     */
	@InterpreterAccessable
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}


	/**
	 * Gets the serviceProvider
	 * @return String
	 */
	private String getServiceProvider() {
		return serviceProvider;
	}

    /**
     * Sets the Service Provider
     * @param serviceProvider The new Service Provider
     */
	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * Serializes this script object to XML.
	 */
	public synchronized String save() {
		return getXStream().toXML(this);
	}

	/**
	 * Restores the state of this script object from XML written by {@link #save()}.
	 */
	public synchronized void load(String contextSaveData) {
		ExternalServiceRequestScriptObjectImpl scriptObject =
			(ExternalServiceRequestScriptObjectImpl)getXStream().fromXML(contextSaveData);
		this.setIncidentId(scriptObject.getIncidentId());
		this.setServiceName(scriptObject.getServiceName());
		this.setServiceProvider(scriptObject.getServiceProvider());
		this.setEventId(scriptObject.getEventId());
	}

	/**
	 * Hydrates this script context <br>
	 * <br>
	 *
	 * @param compArgs
	 *            a list containing the optional variables a script is being
	 *            hydrated with.
	 */
	@Override
	public void hydrate(List<Object> compArgs) {
		if (compArgs.size() <= 0) {
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
		}

		TelviRoHydrationController params = (TelviRoHydrationController) compArgs
				.get(0);
		ensureValidParameter(params);
		super.hydrate(compArgs);
		this.setNodeComponentContext(params.getNodeComponentContext());
	}

	/**
	 * Gets the response handler script for a particular commodity and script text.
	 *
	 * @param commodity the commodity for this message
	 * @param responseScriptText the text of the response handler script
	 * @return An invoqscript that will handle the response
	 */
	public static InvoqScript getExternalServiceResponseHandlerScript(Commodity commodity, String responseScriptText)
	{

		InvoqScript script = new InvoqScriptImpl();

		List<String> scriptLines = new ArrayList<String>();

		scriptLines.add(SCRIPT_HEADER);

		for (String key : commodity.getData().keySet())
		{
            String value = StringUtility.escapeNewlines(
            		commodity.getData().get(key).getValues().get(0));
			scriptLines.add(ASSIGNMENT_PREFIX + key + ASSIGNMENT_SEPARATOR + value + "");
		}

		scriptLines.add(SCRIPT_FOOTER);

		script.setExecutionScript(scriptLines);

		return script;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	/**
	 * Unmasks a literal that is stored XOR-masked with a rolling five-value key.
	 */
	private static String decodeLiteral(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 107;
				break;
			case 1:
				mask = 102;
				break;
			case 2:
				mask = 95;
				break;
			case 3:
				mask = 33;
				break;
			default:
				mask = 18;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
