/*
 * Device engine for UCP over sockets. It holds the connection parameters: server, credentials,
 * character set, and the keep-connection and keep-alive settings, some of which the connection
 * manager reads. On each periodic call it sends a keep-alive once a kept connection has been idle
 * long enough. start publishes ProcessNotificationResponseMessage on the node context. stop
 * unpublishes it and closes the connection manager's shared connection. Both log a configuration
 * error when no context is set.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractDeviceEngine;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.atomic.AtomicLong;

public class UcpSocketDeviceEngine extends AbstractDeviceEngine {

    public UcpSocketDeviceEngine() {
        super();
        setProtocol(MessageProtocol.SUCP);
        
    }
    
	@Override
	public void periodicWork() {

		if (isKeepConnection() && !StringUtility.isEmptyString(getKeepAliveString())) {
			
			// check to see if enough time has passed for a ping to be required
			if (configurationAgent.getCurrentSettings() != null) {
				long timeStamp = getLastTimestamp();
				// A timestamp of 0 means no keep-alive has been sent yet. The interval is in
				// seconds: with 30, a ping goes out once more than 30000 ms have passed since the
				// last one.
				if ((timeStamp == 0) || ((System.currentTimeMillis()-timeStamp) > (getKeepAliveInterval()*1000))) {
			
					UcpSocketTimerTask keepAliveSender = new UcpSocketTimerTask();
					keepAliveSender.setDeviceEngine(this);
					keepAliveSender.setSettings((UcpSocketEngineSetting) configurationAgent.getCurrentSettings());
					// run is called directly, so the keep-alive is sent on the thread doing the
					// periodic work, and the timestamp is updated only after it returns.
					keepAliveSender.run();
					setLastTimestamp(System.currentTimeMillis());
				}
			}
		}
	}

	public void setConfigurationAgent(UcpSocketConfigurationAgent configurationAgent) {
		this.configurationAgent = configurationAgent;
	}
	
	public UcpSocketConfigurationAgent getConfigurationAgent() {
		return configurationAgent;
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.SUCP_DEVICE_ENGINE;
	}

	@Override
	public void start() {
		// Without a node context nothing is published, and the engine only logs the error.
		if (getNodeComponentContext() == null) {
			logError(LogMessages.DE_CONFIGURATION_ERROR);
			return;
		}
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);
	}
	
	@Override
	public void stop() {
		if (getNodeComponentContext() == null) {
            logError(LogMessages.DE_CONFIGURATION_ERROR);
        } else {
            getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);
        }
		// Runs even when no context is set, closing the shared connection and releasing any
		// callers waiting for it.
		getConnectionManager().close();
	}
	
    public String getCharSetString() {
        return charSet.toString();
    }
    
    /**
     * Stores what EngineAlphabetsCharSet.valueOf returns for the given name; getCharSetString
     * gives back its toString form.
     */
    public void setCharSetString(String charSet) {
        this.charSet = EngineAlphabetsCharSet.valueOf(charSet);
    }
    
	public EngineAlphabetsCharSet getCharSet() {
		return charSet;
	}

	public void setCharSet(EngineAlphabetsCharSet charSet) {
		this.charSet = charSet;
	}
	
	public boolean isKeepConnection() {
		return keepConnection;
	}

	public void setKeepConnection(boolean keepConnection) {
		this.keepConnection = keepConnection;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public String getKeepAliveString() {
		return keepAliveString;
	}

	public void setKeepAliveString(String keepAliveString) {
		this.keepAliveString = keepAliveString;
	}

	public String getConnectUserName() {
		return connectUserName;
	}

	public void setConnectUserName(String connectUserName) {
		this.connectUserName = connectUserName;
	}

	public String getConnectPassword() {
		return connectPassword;
	}

	public void setConnectPassword(String connectPassword) {
		this.connectPassword = connectPassword;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public UcpSocketConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public void setConnectionManager(UcpSocketConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	private long getLastTimestamp() {
		return lastTimestamp.get();
	}

	private void setLastTimestamp(long timestamp) {
		this.lastTimestamp.set(timestamp);
	}

	/**
	 * Package-private like configurationAgent, and starts as DEFAULT_CHAR_SET.
	 */
	EngineAlphabetsCharSet charSet = EngineAlphabetsCharSet.DEFAULT_CHAR_SET;
	private boolean keepConnection;
	private int keepAliveInterval;
	private String keepAliveString;
	private String connectUserName;
	private String connectPassword;
	private String serverAddress;
	private int serverPort;
	UcpSocketConfigurationAgent configurationAgent;
	private UcpSocketConnectionManager connectionManager;
	
	/**
	 * Time in milliseconds of the last keep-alive sent by periodicWork; it stays 0 until the first
	 * one.
	 */
	private AtomicLong lastTimestamp = new AtomicLong(0);

}
