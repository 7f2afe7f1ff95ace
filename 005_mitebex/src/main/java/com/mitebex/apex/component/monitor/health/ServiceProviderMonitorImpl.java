/*
 * Turns service-provider failures reported by ServiceProviderService into HealthEvent
 * notifications, throttled per provider. checkServiceProviderFailures reads an enable flag and
 * three numeric settings from the node component configuration. It then walks failed protocol
 * providers and failed user service providers, building an event from each one's last audit event
 * and posting a notification message for it. Two maps keyed by provider id hold the time each
 * provider was last notified. They are written only through protocolProviderNotified and
 * userServiceProviderNotified, and a provider whose entry is newer than the suppression period is
 * skipped.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.component.communication.messages.ProtocolProviderNotificationMessage;
import com.mitebex.apex.component.communication.messages.UserServiceProviderNotificationMessage;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.SipServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.ServiceProviderService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceProviderMonitorImpl extends NodeSubcomponentImpl implements ServiceProviderMonitor
{
	/**
	 * Converts the suppression period setting, which the suppression checks treat as minutes, into
	 * milliseconds.
	 */
	private static final long MILLIS_PER_MINUTE = 60000;
	
	private ServiceProviderService serviceProviderService;
	private AuditService auditService;
	private NodeService nodeService;
	private DeviceService deviceService;
	/**
	 * Maps a provider id to System.currentTimeMillis() at its last protocolProviderNotified call;
	 * it is created on first access by its getter, so always read it through that getter rather
	 * than the field.
	 */
	private Map<Long, Long> notifiedProtocolProviders;
	/**
	 * Same layout as the protocol map, filled by userServiceProviderNotified and read only by the
	 * user-provider suppression check.
	 */
	private Map<Long, Long> notifiedUserServiceProviders;
	
	/**
	 * Returns the list empty, without querying anything, when notifications are disabled. Check
	 * period and threshold go straight to the service's failure queries, while the suppression
	 * period is only used locally. Posting a notification message does not itself record a time,
	 * so a provider keeps reappearing on each call until the matching notified method stores one.
	 */
	public List<HealthEvent> checkServiceProviderFailures()
	{
		List<HealthEvent> notifications = new ArrayList<HealthEvent>();
		
		if ( !serviceProviderNotificationseEnabled() ) return notifications;
		
		long failureCheckPeriod = getConfiguredValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD); 
		long failureThreshold = getConfiguredValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_THRESHOLD); 
		long failureSuppressionPeriod = getConfiguredValue(ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD); 
		List<ProtocolServiceProvider> failedProtocolProviders = getServiceProviderService().getFailedProtocolProviders(failureCheckPeriod, failureThreshold);
		
	    for ( ProtocolServiceProvider provider : failedProtocolProviders)
		{
			if ( suppressFailureMessage(provider, failureSuppressionPeriod) ) continue;
			
	    	ProtocolServiceProviderAuditEvent auditEvent = getAuditService().getLastProtocolServiceProviderAuditEvent(provider.getId());
	    	// The node description tells where the failure was recorded and comes from the node id
	    	// on the provider's last audit event.
	    	Node node = getNodeService().getNodeById(auditEvent.getNodeId());
			// A line number on the last audit event selects a line-level event: SIP providers get
			// SIP_PROVIDER_FAILED without the number, other providers get PHONE_PROVIDER_FAILED
			// with it. Without a line number, the audit message is carried instead.
			if ( auditEvent.getLineNumber() != null )
			{
				if ( provider instanceof SipServiceProvider )
				{
					notifications.add(new HealthEvent(HealthNotificationType.SIP_PROVIDER_FAILED, provider.getName(), node.getDescription()));
				}
				else
				{
					notifications.add(new HealthEvent(HealthNotificationType.PHONE_PROVIDER_FAILED, provider.getName(), node.getDescription(), auditEvent.getLineNumber().toString()));
				}
			} 
			else
			{
				notifications.add(new HealthEvent(HealthNotificationType.PROTOCOL_PROVIDER_FAILED, provider.getName(), node.getDescription(), auditEvent.getAuditMessage()));
			}

			getNodeComponentContext().post(new ProtocolProviderNotificationMessage(provider.getId()));
		}	    
		List<UserServiceProvider> userProviders = getServiceProviderService().getFailedUserServiceProviders(failureCheckPeriod, failureThreshold);
		for ( UserServiceProvider provider : userProviders )
		{
			if ( suppressFailureMessage(provider, failureSuppressionPeriod) ) continue;
			UserServiceProviderAuditEvent auditEvent = getAuditService().getLastUserServiceProviderAuditEvent(provider.getId());
			// Device, owner and organization are resolved before the type checks because both
			// event kinds report the organization name.
			Device device = getDeviceService().getDevice(auditEvent.getDeviceId());
			Person owner = device.getOwner();
			Organization org = owner.getOrganization();
			// The two event-type checks are independent; an audit event of any other type adds no
			// HealthEvent, yet the notification message below is still posted.
			if ( auditEvent.getApAuditEventType() == TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY )
			{
				
				notifications.add(new HealthEvent(HealthNotificationType.USER_SERVICE_PROVIDER_EMPTY, provider.getName(), org.getName()));
			}

			if ( auditEvent.getApAuditEventType() == TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED )
			{				
				notifications.add(new HealthEvent(HealthNotificationType.USER_SERVICE_PROVIDER_EXHAUSTED, owner.getDisplayName(), org.getName(),device.getName(), provider.getName()));
			}

			getNodeComponentContext().post(new UserServiceProviderNotificationMessage(provider.getId()));

		}
		
		return notifications;
	}

	public void userServiceProviderNotified(long providerId)
	{
		getNotifiedUserServiceProviders().put(providerId, System.currentTimeMillis());
	}

	public void protocolProviderNotified(long providerId)
	{
		getNotifiedProtocolProviders().put(providerId, System.currentTimeMillis());
	}
	
	/**
	 * Example with a 30-minute period: the cutoff is now minus 1,800,000 ms, so a provider
	 * notified 10 minutes ago is suppressed and one notified 40 minutes ago is not. A provider
	 * never notified is never suppressed. With a period of 0 the cutoff is now, so only a stored
	 * time later than the current clock suppresses.
	 */
	private boolean suppressFailureMessage(ProtocolServiceProvider provider, long failureSuppressionPeriod)
	{
		Long lastNotifiedMillis = getNotifiedProtocolProviders().get(provider.getId());
		if ( lastNotifiedMillis == null ) return false;
		
		return lastNotifiedMillis > System.currentTimeMillis()-(failureSuppressionPeriod*MILLIS_PER_MINUTE);
	}
	
	/**
	 * Same rule as the protocol overload, applied to the user service provider map.
	 */
	private boolean suppressFailureMessage(UserServiceProvider provider, long failureSuppressionPeriod)
	{
		Long lastNotifiedMillis = getNotifiedUserServiceProviders().get(provider.getId());
		if ( lastNotifiedMillis == null ) return false;
		
		return lastNotifiedMillis > System.currentTimeMillis()-(failureSuppressionPeriod*MILLIS_PER_MINUTE);
	}
	
	/**
	 * A missing parameter counts as enabled, so notifications run unless the configuration turns
	 * them off.
	 */
	private boolean serviceProviderNotificationseEnabled()
	{
		ConfigurationParameter value = (ConfigurationParameter) getNodeComponentContext().getConfiguration().get(ConfigurationParameterKey.HM_ENABLE_SERVICE_PROVIDER_NOTIFICATIONS);
		if ( value == null ) return true;
		
		return value.getBooleanValue();
	}
	
	/**
	 * Falls back to the key's own default when the node configuration has no entry for it.
	 */
	private long getConfiguredValue(ConfigurationParameterKey key)
	{
		ConfigurationParameter value = (ConfigurationParameter) getNodeComponentContext().getConfiguration().get(key);
		if ( value == null ) return key.defaultLongValue();
		
		return value.getLongValue();
	}
	
	public ServiceProviderService getServiceProviderService()
	{
		return serviceProviderService;
	}
	public void setServiceProviderService(ServiceProviderService serviceProviderService)
	{
		this.serviceProviderService = serviceProviderService;
	}

	/**
	 * @return the notifiedProtocolProviders
	 */
	private Map<Long, Long> getNotifiedProtocolProviders()
	{
		if ( notifiedProtocolProviders == null ) notifiedProtocolProviders = new ConcurrentHashMap<Long, Long>();
		return notifiedProtocolProviders;
	}

	/**
	 * @return the notifiedUserServiceProviders
	 */
	private Map<Long, Long> getNotifiedUserServiceProviders()
	{
		if ( notifiedUserServiceProviders == null ) notifiedUserServiceProviders = new ConcurrentHashMap<Long, Long>();
		return notifiedUserServiceProviders;
	}

	public AuditService getAuditService()
	{
		return auditService;
	}

	public void setAuditService(AuditService auditService)
	{
		this.auditService = auditService;
	}

	public NodeService getNodeService()
	{
		return nodeService;
	}

	public void setNodeService(NodeService nodeService)
	{
		this.nodeService = nodeService;
	}

	public DeviceService getDeviceService()
	{
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService)
	{
		this.deviceService = deviceService;
	}


}
