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

/**
 * Implementation of the ExternalServiceMessageScriptObject interface.
 */
@Configurable(value="externalServiceMessageScriptObject")
public class ExternalServiceMessageScriptObjectImpl extends TelviRoScriptObjectImpl implements
        ExternalServiceMessageScriptObject {
	
	private String serviceProvider;
	private String serviceName;
	private String incidentId;
	private long   eventId;
	private transient AuditService auditService;
	private transient MessageService apiaMessageService;
	private transient EventService eventService;

	// Literals are stored masked and unmasked once when the class is loaded.
	private static final String PRIORITY_FLAG = decodeLiteral("");
	private static final String PRIORITY_NORMAL = decodeLiteral("");
	private static final String PRIORITY_HIGH = decodeLiteral("");

	/** 
	 * Commodity fields that receive the object key of this script object.
	 */
	private static final String OBJECT_KEY_COPY_FIELD = decodeLiteral("");
	private static final String OBJECT_KEY_FIELD = decodeLiteral("");

	/**
	 * Separates service name and service provider in the audit text.
	 */
	private static final String AUDIT_SEPARATOR = decodeLiteral("");

	/**
	 * Creates the script object; its services are injected through @Configurable.
	 */
	public ExternalServiceMessageScriptObjectImpl()
	{
	}


	/**
	 * Routes the message to APIA when the service name is a service ID,
	 * otherwise to the agent, and audits the send.
	 */
	@InterpreterAccessable
	public void send() {
		this.logInfo(LogMessages.ESM_ROUTING_BEGIN, new Object[] {getServiceProvider(), getServiceName()});

		if(this.getServiceName() == null || this.getServiceProvider() == null) {
			logWarn(LogMessages.ESM_COULD_NOT_BE_ROUTED);
			return;
		}

		ExternalServiceMessage esm = prepareMessage();
		
		if(ServiceUtil.isServiceID(this.getServiceName())) {
			this.logInfo(LogMessages.ESM_ROUTING_TO_APIA, new Object[] {this.getServiceName(), this.getServiceName(), this.getServiceProvider()});
			this.sendToAPIA(esm);
		} else {
			this.logInfo(LogMessages.ESM_ROUTING_TO_APAGENT, new Object[] {this.getServiceName()});
			this.sendToAPAgent(esm);
		}
		
		this.getAuditService().saveOrUpdateAuditEvent(ProcessAuditEvent.createEvent(this.getEventId(),
				TelviRoAuditEventType.SEND_EXTERNAL_MESSAGE, this.getServiceName() + AUDIT_SEPARATOR + this.getServiceProvider()));
		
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
	@InterpreterAccessable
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
		ExternalServiceMessageScriptObjectImpl scriptObject =
			(ExternalServiceMessageScriptObjectImpl)getXStream().fromXML(contextSaveData);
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

		TelviRoHydrationController params = (TelviRoHydrationController) compArgs.get(0);
		ensureValidParameter(params);
		super.hydrate(compArgs);
		this.setNodeComponentContext(params.getNodeComponentContext());
	}
	
	/**
	 * Prepares ExternalServiceMessage based on information in this script
	 * 
	 * @return ExternalServiceMessage object
	 */
	private ExternalServiceMessage prepareMessage() {
		String objKey = this.getObjectKey();
		final ExternalServiceMessage message = new ExternalServiceMessage();
		
		NotificationCommodity commodity = new NotificationCommodity();
		
		commodity.convert(this);
		commodity.addData(OBJECT_KEY_FIELD, objKey);
		commodity.addData(OBJECT_KEY_COPY_FIELD, objKey);
		
		message.setCommodity(commodity);
		message.setIncidentId(this.getIncidentId());
		message.setServiceName(this.getServiceName());
		message.setServiceProvider(this.getServiceProvider());
		
		return message;
	}
	
	/**
	 * Sends an ExternalServiceMessage to an Agent
	 * 
	 * @param esm
	 *            Message to be sent
	 */
	private void sendToAPAgent(ExternalServiceMessage esm) {
		assert esm != null;

		// send to the component context to be appropriately dispatched
        this.getNodeComponentContext().post(esm);
	}
	
	/**
	 * Sends an ExternalServiceMessage to an APIA
	 * 
	 * @param esm
	 *            Message to be sent
	 */
	private void sendToAPIA(ExternalServiceMessage esm) {
		assert esm != null;
		assert ServiceUtil.isServiceID(this.getServiceName());
		
        Event event = this.getEventService().getEvent(this.getEventId());
        if (event == null) {
        	throw new TelviRoNotFoundException(logString(LogMessages.UNKNOWN_EVENT_EXCEPTION, this.getEventId()));
        }

        OutboundMessage outMsg = new OutboundMessageImpl();
        
        outMsg.setAgentExternalId(esm.getServiceProvider());
        outMsg.setDomain(ServiceUtil.getDomainFromServiceID(esm.getServiceName()));
        outMsg.setName(ServiceUtil.getNameFromServiceID(esm.getServiceName()));
        outMsg.setDomainService(esm.getServiceName());
        outMsg.setCompanyId(event.getCompanyId());
        
        //anything but the highest priority is assumed to be normal
        if (variableExists(PRIORITY_FLAG)) {
        	    Variable priority = getVariable(PRIORITY_FLAG);
        	    if ((priority != null) && (priority.size() > 0)
        	    		&& getVariable(PRIORITY_FLAG).get(0).toString().equalsIgnoreCase(PRIORITY_HIGH)) {
        	    	outMsg.setPriority(PRIORITY_HIGH);
        	    }
        } 
        if (outMsg.getPriority() == null) {
        	outMsg.setPriority(PRIORITY_NORMAL);
        }
        
        outMsg.setAPXML(esm.toAPMessage().toString());
        
        this.getApiaMessageService().enqueue(outMsg);
	}

	/**
	 * Auditing service
	 * @return AuditService - the service for auditing
	 */
	private AuditService getAuditService() {
		return auditService;
	}
	
	/**
	 * Sets the auditing service
	 * @param auditService
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	/**
	 * Gets the message service
	 * 
	 * @return MessageService
	 */
	public MessageService getApiaMessageService() {
		return apiaMessageService;
	}

	/**
	 * Sets the apia message service
	 * @param apiaMessageService the service that enqueues outbound APIA messages
	 */
	public void setApiaMessageService(MessageService apiaMessageService) {
		this.apiaMessageService = apiaMessageService;
	}

	/**
	 * Gets the event service
	 *  
	 * @return EventService
	 */
	public EventService getEventService() {
		return eventService;
	}

	/**
	 * Sets the event service
	 * @param eventService
	 */
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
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
				mask = 85;
				break;
			case 1:
				mask = 34;
				break;
			case 2:
				mask = 50;
				break;
			case 3:
				mask = 1;
				break;
			default:
				mask = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
