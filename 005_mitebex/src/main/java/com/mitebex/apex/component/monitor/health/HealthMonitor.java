/*
 * Declares the contract for a health monitor. It accepts system health, protocol provider and user
 * service provider notification messages. It runs service provider and integration service health
 * checks on demand and reports database connectivity. Extending ExceptionListener also requires
 * implementations to handle exceptionThrown callbacks.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.communication.messages.ProtocolProviderNotificationMessage;
import com.mitebex.apex.component.communication.messages.SystemHealthMessage;
import com.mitebex.apex.component.communication.messages.UserServiceProviderNotificationMessage;

import java.beans.ExceptionListener;
import java.util.Map;

/**
 * Interface for the Health Monitor component.
 * 
 */
public interface HealthMonitor extends ExceptionListener 
{
    void receiveSystemHealthMessage(SystemHealthMessage message);
    
    void receiveProtocolProviderNotificationMessage(ProtocolProviderNotificationMessage message);
    
    void receiveUserServiceProviderNotificationMessage(UserServiceProviderNotificationMessage message);
        
    void performServiceProviderHealthCheck();
    
    void performIntegrationServicesHealthCheck(Map integrationServices);

    boolean isDatabaseConnected();

}
