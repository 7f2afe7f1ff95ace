package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.misc.EngineProxyConfiguration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.location.Node;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.ResourceBundle;

/**
 * DeviceEngine interface
 *  
 */
public interface DeviceEngine
{
	
	//Start-up, Shutdown methods
    public void start();
    
    public void stop();

    //Resource Management methods
    //This method allows a component to send a message to DevieComponent addressed to the
    //engine handling that component
    public void sendMessage(MessageBusMessage busMessage);

    //This method allows a component to send a payload message to DevieComponent addressed to the
    //engine handling that component
    public void sendOutboundMessage(DeviceEnginePayloadMessage deviceEnginePayloadMsg);
    
    //Configuration methods
    public void setEngineSettings(EngineSetting engineSettings);
    
    public EngineSetting getEngineSettings();

	public ComponentType getComponentType(); 
	
	// Handles external service responses coming from the outside world.
	public void processExternalServiceResponse(ExternalServiceResponseMessage response);

	public Node getNode();
	
	public EngineProxyConfiguration getProxyConfiguration();

	public String getGlobalScriptLogDir();
	
    public ResourceBundle getUserStrings();
    public void sendWorkRequestComponentEvent(long workComponentId, String componentName, int workComponentStatus);
	public void sendMisconfigurationEvent(String code);
	public void periodicWork();
	public MessageProtocol getProtocol();
	public boolean updateEvent(ProcessNotificationResponseMessage notificationResponseMessage);
	public ActiveOutboundTasks getActiveOutboundTasks();	

}
