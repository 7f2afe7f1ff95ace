/*
 * Drives the hub node component. start publishes four inbound message types through the node
 * component context, activates the router and starts the client connection server before calling
 * started(). stop reverses this, deactivating the router before stopping the connection server,
 * and ends with stopped(). External service requests and messages pass straight to the router. A
 * configuration carrying HUB_PORT sends that port to the connection server; with
 * ClientConnectionServerImpl, that port may arrive before or after start.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.InboundEventMessageImpl;
import com.mitebex.apex.component.communication.messages.IncidentDeleteMessage;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

public class HubImpl extends NodeComponentImpl {
	/**
	 * Debug details for HUB_STOP, which stop logs in the order index 1, then 2, then 0.
	 */
	private static final String[] STOP_LOG_TEXTS = {
		unmask(""),
		unmask(""),
		unmask("")
	};

	private ClientConnectionServer clientConnectionServer;
	
	private Router router;
	
	@Override
	public void start() {

		logInfo(LogMessages.START);
		
		// Publish inbound events
		getNodeComponentContext().publish(InboundEventMessageImpl.class);
		// Publish event delete
		getNodeComponentContext().publish(EventDeleteMessage.class);
		// Publish external service responses
		getNodeComponentContext().publish(ExternalServiceResponseMessage.class);
		// Publish any delete incident messages.
		getNodeComponentContext().publish(IncidentDeleteMessage.class);
		
		// Activate the router
		getRouter().activate();
		
		// Called after router activation, so the router is already active when the connection
		// server starts.
		getClientConnectionServer().start();
		
		started();
	}

	@Override
	public void stop() {

		logDebug(LogMessages.HUB_STOP, STOP_LOG_TEXTS[1]);
		
		// The router is deactivated before the connection server stops, the reverse of the order
		// in start.
		getRouter().deactivate();
		
		logDebug(LogMessages.HUB_STOP, STOP_LOG_TEXTS[2]);
		
		getClientConnectionServer().stop();
		
		logInfo(LogMessages.STOP);
		
		logDebug(LogMessages.HUB_STOP, STOP_LOG_TEXTS[0]);
		
		stopped();
	}

	public void processExternalServiceRequest(ExternalServiceRequestMessage request) {
		
		getRouter().processExternalServiceRequest(request);
	}

	public void processExternalMessageRequest(ExternalServiceMessage externalServiceMessage) {
		
		getRouter().processExternalServiceMessage(externalServiceMessage);
	}
	
	@Override
	public void updateConfiguration(Configuration configuration) {
		
		// The base class handles the configuration first; the hub then adds port handling.
		super.updateConfiguration(configuration);
		
		// Without HUB_PORT, the connection server keeps its current port and state.
		if(!configuration.containsKey(ConfigurationParameterKey.HUB_PORT)) {
			return;
		}
		
		int port = configuration.get(ConfigurationParameterKey.HUB_PORT).getIntValue();
		
		// Each configuration update carrying HUB_PORT reaches listenOnPort, even when the port is
		// unchanged; ClientConnectionServerImpl then restarts a server whose start was requested.
		getClientConnectionServer().listenOnPort(port);
		
	}

	public ClientConnectionServer getClientConnectionServer() {
		return clientConnectionServer;
	}

	public void setClientConnectionServer(ClientConnectionServer connectionServer) {
		clientConnectionServer = connectionServer;
	}

	public Router getRouter() {
		return router;
	}

	public void setRouter(Router router) {
		this.router = router;
	}

	// Removes the rotating XOR mask from a stored constant.
	private static String unmask(String text) {
		char[] chars = text.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int mask;
			// Position i uses the case for i % 5, so the five masks repeat; XOR with the same
			// values restores the input.
			switch(i % 5) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 95;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 108;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
