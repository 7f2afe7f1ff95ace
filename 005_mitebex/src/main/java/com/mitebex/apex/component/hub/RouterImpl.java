package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessage;
import com.mitebex.apex.component.hub.ape2.apjc.InboundMessageHandler;
import com.mitebex.apex.component.hub.ape2.apjc.OutboundMessageHandler;
import com.mitebex.apex.component.hub.ape2.apjc.RegistrationHandler;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLConstantsInterface;
import com.mitebex.apex.component.hub.ape2.foundation.APXMLException;
import com.mitebex.apex.component.hub.ape2.foundation.NoRouteException;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.ID;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.hibernate.exception.GenericJDBCException;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 * Process the incoming APEfficient message and route it to the proper destination
 *
 */
public class RouterImpl extends NodeSubcomponentImpl implements APXMLConstantsInterface, InboundMessageHandler, RegistrationHandler, Router {
	
	private final static int ROUTER_QUEUE_PROCESSORS = 1;
	private final static String HUB_UNSUPPORT = AbstractHubBean.b(";-*N5*$i)-!k#g+");
	private final static String HUB_UNKNOWN_FIELD = AbstractHubBean.b(";-*N5*$i)-!k#g+.'");
	private final static String HUB_DATA_ACCESS = AbstractHubBean.b(";-*N5*$i)-!k-o:*8,l)3");
	private final static String HUB_GENERAL_ERROR = AbstractHubBean.b(";-*N5*$i)-!k#r+%-& .B");
	private ResourceBundle userStrings;
	
	private RouterQueue routerQueue;
	private OutboundMessageHandler outboundMessageHandler;
	private ExternalServiceProviderList externalServiceProviders;
	private MessageTransformer transformer;
	private APXMLDataHandler apxmlDataHandler;


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, we set the number of processors for our queue.
	 */
	public void initialize() {
		getRouterQueue().setProcessors(ROUTER_QUEUE_PROCESSORS);
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, we set the router queue active.
	 */
	public void activate() {
		getRouterQueue().setActive(true);
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, we inactivate our router queue.
	 */
	public void deactivate() {
		getRouterQueue().setActive(false);
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, the external request is transformed into an {@link APMessage} and forwarded to the
	 * outbound message handler.
	 */
	public void processExternalServiceRequest(ExternalServiceRequestMessage message) {
		APMessage apmessage = message.toAPMessage();
		logInfo(LogMessages.SENDING_EXTERNAL_REQUEST, new Object[] { apmessage.getAPXMLMessage() });
		try {
			this.getOutboundMessageHandler().send(message.getServiceProvider(), message.getServiceName(), apmessage);
		}
		catch (NoRouteException e) {
			// Send response back indicating a failure
			ExternalServiceResponseMessage response = new ExternalServiceResponseMessage();
			response.setWasSuccessful(false);
			response.setRequestID(message.getRequestId());
			getNodeComponentContext().post(response);
		}
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, the external message is transformed into an {@link APMessage} and forwarded to the
	 * outbound message handler.
	 */
	public void processExternalServiceMessage(ExternalServiceMessage message) {
		APMessage apmessage = message.toAPMessage();
		logInfo(LogMessages.SENDING_EXTERNAL_MESSAGE, new Object[] { apmessage.getAPXMLMessage() });
		try {
			this.getOutboundMessageHandler().send(message.getServiceProvider(), message.getServiceName(), apmessage);
		}
		catch (NoRouteException e) {
			// logged by the ExceptionLogging aspect
		}
	}


	/**
	 * {@inheritDoc}
	 * 
	 * This implementation wraps the provided {@link APMessage} response in an
	 * {@link ExternalServiceResponseMessage} object and routes this object through the message bus.
	 */
	public void routeResponse(APMessage response) {
		ExternalServiceResponseMessage serviceResponseMessage = new ExternalServiceResponseMessage();
		serviceResponseMessage.setWasSuccessful(true);
		
		//Populate the serviceResponseMessage with appropriate data.
		serviceResponseMessage.setRequestID(new ID(response.getDataTag(MessageKeys.TRANSACTION_ID)));
		for(Object key : response.getDataTags().keySet()){
			String value = response.getDataTag(key.toString()).toString();
			serviceResponseMessage.getCommodity().addData(key.toString(), value);
		}
				
		getNodeComponentContext().post(serviceResponseMessage);		
	}


	/**
	 * {@inheritDoc}
	 * 
	 * Transforms the APEfficient message into an APXML object, processes the APXMLDataHandler
	 * against this data and then processes the resulting action.
	 */
	public void post(APMessage apmessage) {
		if (!isSupportedEvent(apmessage)) {
			APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_GENERAL_ERROR), getUserStrings().getString(HUB_UNSUPPORT));
			this.respondError(response);
			return;
		}
		
		try {
			// transform the apemessage into something we understand
			APXMLData data = inboundTransform(apmessage);
			
			data.updateMessage();
			
			String errorString[] = { null };
			
			Collection<MessageBusMessage> coll = this.getApxmlDataHandler().processMessage(data, errorString);
			
			// there was an error, return a failure on the task
			if (errorString[0] != null) {
				APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_GENERAL_ERROR), errorString[0]);
				this.respondError(response);
				return;
			}
			
			if (coll == null) {
				APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_GENERAL_ERROR), getUserStrings().getString(HUB_UNKNOWN_FIELD));
				this.respondError(response);
				return;
			}
			
			// coll is empty so no failure but no events generated
			if (coll.isEmpty()) {
				this.respondOK(apmessage, data.getIncidentId(), data.getEventIds());
				return;
			}
			
			for (MessageBusMessage message : coll) {
				getNodeComponentContext().post(message);
				logInfo(LogMessages.MESSAGE_SUBMIT, new Object[] { apmessage.toString() });
							
				if (message instanceof InboundEventMessage) {
					InboundEventMessage event = (InboundEventMessage) message;
					this.respondOK(apmessage, event.getIncidentId(), event.getEventIds());
				} else {
					this.respondOK(apmessage, data.getIncidentId(), data.getEventIds());
				}
			}
		} catch (DataAccessException d) {
			APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_DATA_ACCESS), d.toString());
			this.respondRetry(response);
		} catch (GenericJDBCException j) {
			APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_DATA_ACCESS), j.toString());
			this.respondRetry(response);
		} catch (CannotCreateTransactionException t) {
			APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_DATA_ACCESS), t.toString());
			this.respondRetry(response);
		} catch (Exception e) {
			APMessage response = generateErrorMessage(apmessage, HubKeys.EXCEPTION, getUserStrings().getString(HUB_GENERAL_ERROR), e.toString());
			this.respondError(response);			
		}
	}

	/**
	 * Quick check of the supported APEfficient messages for the hub. If it's out of this
	 * list then it return a error response immediately.
	 * 
	 * @param apmessage The apemessage
	 * 
	 * @return True if supported event, false otherwise.
	 */
	private boolean isSupportedEvent(APMessage apmessage) {
		// right now it is an exact match on component and class 
		if (apmessage.isMessage(2, 9)) return true;
		if (apmessage.isMessage(2, 1)) return true;
		
		if (apmessage.isMessage(3, 9)) return true;
		if (apmessage.isMessage(3, 1)) return true;
		
		if (apmessage.isMessage(14, 9)) return true;
		if (apmessage.isMessage(14, 1)) return true;
		
		return false;
	}
	

	/**
	 * Transform the apemessage into an internal APXML object
	 * 
	 * @param apmessage Apemessage from the inbound component
	 * 
	 * @return APXML representation of the message
	 * 
	 * @throws APXMLException
	 */
	private APXMLData inboundTransform(APMessage apmessage) throws APXMLException {
		MessageTransformer mt = this.getTransformer();
		return mt.transform(apmessage);
	}
	

	/**
	 * Respond OK to the message with the incident id and the first event id.
	 * 
	 * @param response The response message
	 * @param incidentId The incidentId
	 * @param eventIds The eventIds, only the first is used; ignored if null or empty
	 */
	private void respondOK(APMessage response, String incidentId, List<String> eventIds) {
		response.setDataTag(MessageKeys.INCIDENT_ID, incidentId);
		if ( eventIds != null && eventIds.size() > 0 ) {
			response.setDataTag(MessageKeys.EVENT_ID, eventIds.get(0));
		}
		response.rebuild();
		this.respond(response,MessageKeys.OK);
		
	}


	/**
	 * Respond with an error back to the message
	 * 
	 * @param response
	 */
	private void respondError(APMessage response) {
		this.respond(response, MessageKeys.RESPONSE_WRITE);
	}


	/**
	 * Respond with a retry message back
	 * 
	 * @param response
	 */
	private void respondRetry(APMessage response) {
		this.respondRetry(response, MessageKeys.RESPONSE_WRITE);
	}

	/**
	 * Generate the error message that is being returned
	 * 
	 * @param apmessage Original message
	 * @param errorField Error field name that caused exception
	 * @param errorText Error text to return
	 * @param errorDetail Detail exception message
	 * 
	 * @return APEfficient response message, or null if it could not be built
	 */
	private APMessage generateErrorMessage(APMessage apmessage, String errorField, String errorText, String errorDetail) {
		APMessage response = null;
		try {
			APMessage errorMessage = new APMessage();
			String transactionId = apmessage.getTransactionId();
			int tid = -1;
			
			if ( transactionId != null && transactionId.trim().length() > 0 ) {
				try {
					tid = Integer.valueOf(transactionId);
				} catch (NumberFormatException n) {
					// not numeric, keep -1 as the transaction id
				}
			}
			
			errorMessage.init(APMessage.createAPXMLTemplate(tid, MessageKeys.RESPONSE_WRITE, null), MessageKeys.COMPONENT_HUB);
			// set the tags to the same as the requester
			errorMessage.setDataTags(apmessage.getDataTags());
			errorMessage.setTypeAttributes(apmessage.getTypeAttributes());
			errorMessage.setDataTag(HubKeys.ERROR_FIELD, errorField);
			errorMessage.setDataTag(MessageKeys.ERROR, errorText);
			errorMessage.setDataTag(HubKeys.ERROR_INFO, errorDetail);
			errorMessage.setDataTag(HubKeys.ERROR_STACKTRACE, this.toString());
			errorMessage.rebuild();
			response = errorMessage;
			
		} catch (APXMLException x) {
			// logged by the ExceptionLogging aspect; no response is returned
		}
		
		return response;
	}


	/**
	 * Typical response to return to an inbound message
	 * 
	 * @param response
	 * @param method
	 */
	private void respond(APMessage response, String method) {
		try {
			response.setMethodSubclass("");
			response.setMethod(method);
			response.rebuild();
			this.getOutboundMessageHandler().send(response);			
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
		}
	}
	
	
	/**
	 * Respond with a retry
	 * 
	 * @param response
	 * @param method
	 */
	private void respondRetry(APMessage response, String method) {
		try {
			response.setMethodSubclass(MessageKeys.RETRY);
			response.setMethod(method);
			response.rebuild();
			this.getOutboundMessageHandler().send(response);			
		} catch (Exception e) {
			// logged by the ExceptionLogging aspect
		}
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, returns true by default.
	 */
	public boolean isActive() {
		return true;
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, an {@link ExternalServiceProviderList} entry is created for the service
	 * provider.
	 * The Router also tells the {@link com.mitebex.foundation.component.communication.MessageBus} to
	 * deliver related messages.
	 */
	public void register(String serviceProvider) {
		getExternalServiceProviders().addServiceProvider(serviceProvider);
		advertiseCapabilities();
		logInfo(LogMessages.REGISTERED_AGENT, new Object[] { serviceProvider });
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, the services of the service provider are updated in the
	 * {@link ExternalServiceProviderList}.
	 * The Router also tells the {@link com.mitebex.foundation.component.communication.MessageBus} to
	 * deliver related messages.
	 */
	public void register(String serviceProvider, Set<String> services) {
		getExternalServiceProviders().updateServices(serviceProvider, services);
		advertiseCapabilities();
		logInfo(LogMessages.REGISTERED_AGENT_CLIENT, new Object[] { serviceProvider, services });
	}


	/**
	 * {@inheritDoc}
	 *
	 * In this implementation, the service provider is removed from the 
	 * {@link ExternalServiceProviderList}. The Router also tells the
	 * {@link com.mitebex.foundation.component.communication.MessageBus} to stop
	 * delivering related messages.
	 */
	public void unregister(String serviceProvider) {
		getExternalServiceProviders().removeServiceProvider(serviceProvider);
		advertiseCapabilities();
		logInfo(LogMessages.UNREGISTERED_AGENT, new Object[] { serviceProvider });
	}


	/**
	 * Let the {@link com.mitebex.foundation.component.communication.MessageBus MessageBus} know what
	 * type of messages the Router should have delivered.
	 */
	private void advertiseCapabilities() {
		RoutingCriteria criteria = new RoutingCriteria();
		criteria.put(RoutingProperty.EXTERNAL_SERVICE_PROVIDERS, getExternalServiceProviders().toRoutingString());

		getNodeComponentContext().consume(ExternalServiceRequestMessage.class, criteria);
		getNodeComponentContext().consume(ExternalServiceMessage.class, criteria);
	}


	/**
	 * Get the ExternalServiceProviderList, creating it if it does not exist.
	 * 
	 * @return The ExternalServiceProviderList.
	 */
	private ExternalServiceProviderList getExternalServiceProviders() {
		if (externalServiceProviders == null) {
			externalServiceProviders = new ExternalServiceProviderList();
		}
		return externalServiceProviders;
	}


	/**
	 * Retrieves the outboundMessageHandler dependency.
	 * @return The outboundMessageHandler.
	 */
	public OutboundMessageHandler getOutboundMessageHandler() {
		return outboundMessageHandler;
	}


	/**
	 * Sets the outboundMessageHandler dependency.
	 * @param outboundMessageHandler The outboundMessageHandler to set.
	 */
	public void setOutboundMessageHandler(OutboundMessageHandler outboundMessageHandler) {
		this.outboundMessageHandler = outboundMessageHandler;
	}


	/**
	 * Retrieves the routerQueue dependency
	 * @return The routerQueue.
	 */
	public RouterQueue getRouterQueue() {
		return routerQueue;
	}


	/**
	 * Sets the routerQueue dependency.
	 * @param routerQueue The routerQueue to set.
	 */
	public void setRouterQueue(RouterQueue routerQueue) {
		this.routerQueue = routerQueue;
	}
	
	
	/**
	 * Retrieves the transformer that processes the inbound APEfficient message and
	 * transforms it into an APXML object to be handled
	 * 
	 * @return MessageTransformer
	 */
	public MessageTransformer getTransformer() {
		return transformer;
	}
	
	/**
	 * Set the component that will transform the inbound APEfficient message into and internal APXML object
	 * 
	 * @param transformer MessageTransformer to transform
	 */
	public void setTransformer(MessageTransformer transformer) {
		this.transformer = transformer;
	}
	
	/**
	 * Get the APXML Data Handler..the actual workhorse processor for APXML
	 * 
	 * @return {@link APXMLDataHandler} Worker
	 */
	public APXMLDataHandler getApxmlDataHandler() {
		return apxmlDataHandler;
	}
	
	/**
	 * Set the Data Handler
	 * 
	 * @param apxmlDataHandler Worker
	 */
	public void setApxmlDataHandler(APXMLDataHandler apxmlDataHandler) {
		this.apxmlDataHandler = apxmlDataHandler;
	}


	/**
	 * @return the userStrings
	 */
	public ResourceBundle getUserStrings() {
		return userStrings;
	}


	/**
	 * @param userStrings the userStrings to set
	 */
	public void setUserStrings(ResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

}
