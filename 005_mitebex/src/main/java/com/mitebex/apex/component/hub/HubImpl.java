package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.IncidentDeleteMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

/**
 * The hub node component.
 * 
 */
public class HubImpl extends NodeComponentImpl {

	private ClientConnectionServer clientConnectionServer;
	private Router router;

	/**
	 * Publishes the hub's messages, activates the router and starts the client connection server.
	 */
	@Override
	public void start(){
		logInfo(LogMessages.START);
		getNodeComponentContext().publish(InboundEventMessageImpl.class);
		getNodeComponentContext().publish(EventDeleteMessage.class);
		
		//response event
		getNodeComponentContext().publish(ExternalServiceResponseMessage.class);
		getNodeComponentContext().publish(IncidentDeleteMessage.class);
		getRouter().activate();
		
		getClientConnectionServer().start();
		
		started();
	}
	
	/**
	 * Deactivates the router and stops the client connection server.
	 */
	@Override
	public void stop(){
		logDebug(LogMessages.HUB_STOP, "");
		getRouter().deactivate();
		logDebug(LogMessages.HUB_STOP, "");
		getClientConnectionServer().stop();
	
		logInfo(LogMessages.STOP);
		logDebug(LogMessages.HUB_STOP, "");
		stopped();
	}
	
	/**
	 * Passes an external service request to the router.
	 * @param externalServiceRequest The request message.
	 */
	public void processExternalServiceRequest(ExternalServiceRequestMessage externalServiceRequest) {
		getRouter().processExternalServiceRequest(externalServiceRequest);
	}

	/**
	 * Passes an external service message to the router.
	 * @param externalMessageRequest The message.
	 */
	public void processExternalMessageRequest(ExternalServiceMessage externalMessageRequest) {
		getRouter().processExternalServiceMessage(externalMessageRequest);
	}
	
	/**
	 * Applies the configuration, including a changed hub port.
	 */
	@Override
	public void updateConfiguration(Configuration config) {
		super.updateConfiguration(config);
		//Change the port listening
		if (config.containsKey(ConfigurationParameterKey.HUB_PORT)) {
			int port = ((ConfigurationParameter) config.get(ConfigurationParameterKey.HUB_PORT)).getIntValue();
			getClientConnectionServer().listenOnPort(port);
		}
	}
	
	/**
	 * Gets the client connection server.
	 * @return <code>ClientConnectionServer</code>
	 */
	public ClientConnectionServer getClientConnectionServer() {
		return clientConnectionServer;
	}
	
	/**
	 * Sets the client connection server.
	 * @param clientConnectionServer  The server implementation.
	 */
	public void setClientConnectionServer(ClientConnectionServer clientConnectionServer) {
		this.clientConnectionServer = clientConnectionServer;
	}
	
	/**
	 * Gets the router.
	 * @return <code>Router</code>
	 */
	public Router getRouter() {
		return router;
	}
	
	/**
	 * Sets the router.
	 * @param router  The router.
	 */
	public void setRouter(Router router) {
		this.router = router;
	}

}
