/*
 * Turns failed service providers into health events while holding back repeat alerts.
 * checkServiceProviderFailures reads configured limits, asks the service provider service for
 * failed protocol providers and failed user service providers, and skips any provider notified
 * within the suppression window. For each remaining provider it builds an event from that
 * provider's last audit event and posts a notification message on the node bus. Suppression relies
 * on two in-memory maps of provider id to notification time. Only protocolProviderNotified and
 * userServiceProviderNotified write to those maps; the failure check itself only reads them.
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceProviderMonitorImpl extends NodeSubcomponentImpl
    implements ServiceProviderMonitor
{
    /**
     * Converts the suppression period, which is configured in minutes, to milliseconds so it can
     * be compared with System.currentTimeMillis timestamps.
     */
    private static final long MILLIS_PER_MINUTE = 60000;

    private ServiceProviderService serviceProviderService;
    private AuditService auditService;
    private NodeService nodeService;
    private DeviceService deviceService;
    /**
     * Maps a protocol provider id to the wall-clock time in milliseconds when that provider was
     * last reported as notified; suppressFailureMessage reads it.
     */
    private Map<Long, Long> notifiedProtocolProviders;
    /**
     * Holds the same provider-id-to-time stamps, but for user service providers, kept apart from
     * the protocol map.
     */
    private Map<Long, Long> notifiedUserServiceProviders;

    @Override
    public List<HealthEvent> checkServiceProviderFailures() {
        List<HealthEvent> events = new ArrayList<HealthEvent>();

        // When notifications are disabled, the method returns an empty list and makes no lookups
        // or posts.
        if(!serviceProviderNotificationseEnabled()) {
            return events;
        }

        // Check period and threshold go to the service's failure queries unchanged; only the
        // suppression period is interpreted here, as minutes.
        long checkPeriod = getConfiguredValue(
            ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_CHECK_PERIOD);
        long threshold = getConfiguredValue(
            ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_THRESHOLD);
        long suppressionPeriod = getConfiguredValue(
            ConfigurationParameterKey.HM_SERVICE_PROVIDER_FAILURE_SUPPRESSION_PERIOD);

    	Collection<ProtocolServiceProvider> providers =
    	    getServiceProviderService().getFailedProtocolProviders(checkPeriod, threshold);

    	for(ProtocolServiceProvider provider : providers) {
    	    // Skips providers already reported inside the suppression window, so a provider that
    	    // keeps failing is not announced again until the window has passed.
    	    if (suppressFailureMessage(provider, suppressionPeriod)) {
    	        continue;
    	    }
    	    
            ProtocolServiceProviderAuditEvent auditEvent =
                getAuditService().getLastProtocolServiceProviderAuditEvent(provider.getId());
            Node node = getNodeService().getNodeById(auditEvent.getNodeId());

            // A line number on the last audit event selects a SIP or phone failure event; without
            // one, the generic protocol failure event carries the audit message as its detail.
            if (auditEvent.getLineNumber() != null)
            {
                if (provider instanceof SipServiceProvider)
                {
                    events.add(new HealthEvent(HealthNotificationType.SIP_PROVIDER_FAILED,
                        provider.getName(),
                        node.getDescription()));
                }
                else
                {
                    // The phone event also names the failing line, as text.
                    events.add(new HealthEvent(HealthNotificationType.PHONE_PROVIDER_FAILED,
                        provider.getName(),
                        node.getDescription(),
                        (auditEvent.getLineNumber().toString())));
                }
            }
            else
            {
                events.add(new HealthEvent(
                    HealthNotificationType.PROTOCOL_PROVIDER_FAILED,
                    provider.getName(),
                    node.getDescription(),
                    auditEvent.getAuditMessage()));
            }

            // This message is posted for every provider that was not suppressed, whatever event
            // was added; no timestamp is recorded here.
            getNodeComponentContext().post(new ProtocolProviderNotificationMessage(provider.getId()));
    	}

    	Collection<UserServiceProvider> userProviders =
    	    getServiceProviderService().getFailedUserServiceProviders(checkPeriod, threshold);

        for(UserServiceProvider provider : userProviders) {
            if (suppressFailureMessage(provider, suppressionPeriod)) {
                continue;
            }

            UserServiceProviderAuditEvent auditEvent =
                getAuditService().getLastUserServiceProviderAuditEvent(provider.getId());
            // The organization named in the events below comes from the owner of the device
            // recorded in the last audit event.
            Device device = getDeviceService().getDevice(auditEvent.getDeviceId());
            Person person = device.getOwner();
            Organization organization = person.getOrganization();

            // Only the EMPTY and EXHAUSTED audit types add an event; any other type adds none, but
            // the notification message below is still posted.
            if (auditEvent.getApAuditEventType() ==
                TelviRoAuditEventType.USER_SERVICE_PROVIDER_EMPTY)
            {
                events.add(new HealthEvent(HealthNotificationType.USER_SERVICE_PROVIDER_EMPTY,
                    provider.getName(),
                    organization.getName()));
            }
            if (auditEvent.getApAuditEventType() ==
                TelviRoAuditEventType.USER_SERVICE_PROVIDER_EXHAUSTED)
            {
                events.add(new HealthEvent(HealthNotificationType.USER_SERVICE_PROVIDER_EXHAUSTED,
                    person.getDisplayName(),
                    organization.getName(),
                    device.getName(),
                    provider.getName()));
            }

            getNodeComponentContext().post(
                new UserServiceProviderNotificationMessage(provider.getId()));
        }

        return events;
    }

    @Override
    public void userServiceProviderNotified(long userServiceProviderId) {
        // Stamps the current time so later checks suppress this user service provider until the
        // suppression period passes; calling again moves the stamp forward.
        getNotifiedUserServiceProviders().put(userServiceProviderId, System.currentTimeMillis());
    }

    @Override
    public void protocolProviderNotified(long protocolServiceProviderId) {
        // Does the same as userServiceProviderNotified, but in the protocol provider map.
        getNotifiedProtocolProviders().put(protocolServiceProviderId, System.currentTimeMillis());
    }

    private boolean suppressFailureMessage(
        ProtocolServiceProvider provider,
        long suppressionPeriod)
    {
        Long time = getNotifiedProtocolProviders().get(provider.getId());
        if(time==null) {
            return false;
        }
        // A provider is suppressed when its stamp is newer than now minus the period: with 30
        // minutes, the window is 1,800,000 ms, so a stamp 10 minutes old returns true and one 40
        // minutes old returns false.
        if(time>(System.currentTimeMillis()-(MILLIS_PER_MINUTE*suppressionPeriod))) {
            return true;
        }

        return false;
    }

    private boolean suppressFailureMessage(
        UserServiceProvider provider,
        long suppressionPeriod)
    {
        // Applies the same window rule as the protocol overload, read from the user service
        // provider stamps.
        Long time = getNotifiedUserServiceProviders().get(provider.getId());
        if(time==null) {
            return false;
        }
        if(time>(System.currentTimeMillis()-(MILLIS_PER_MINUTE*suppressionPeriod))) {
            return true;
        }

        return false;
    }
    
    private boolean serviceProviderNotificationseEnabled() {
        ConfigurationParameter param = getNodeComponentContext().getConfiguration()
            .get(ConfigurationParameterKey.HM_ENABLE_SERVICE_PROVIDER_NOTIFICATIONS);
        // An absent parameter leaves service provider notifications on.
        if(param==null) {
            return true;
        }
        return param.getBooleanValue();
    }

    private long getConfiguredValue(ConfigurationParameterKey key) {
        ConfigurationParameter param = getNodeComponentContext().getConfiguration().get(key);
        // An absent parameter falls back to the key's own default, so the check still runs without
        // explicit configuration.
        if(param==null) {
            return key.defaultLongValue();
        }
        return param.getLongValue();
    }

    public ServiceProviderService getServiceProviderService() {
        return serviceProviderService;
    }

    public void setServiceProviderService(ServiceProviderService serviceProviderService) {
        this.serviceProviderService = serviceProviderService;
    }

    private Map<Long, Long> getNotifiedProtocolProviders() {
        // Created on first use; the stamps are held only in this object.
        if(notifiedProtocolProviders==null) {
            notifiedProtocolProviders = new ConcurrentHashMap<Long, Long>();
        }
        return notifiedProtocolProviders;
    }

    private Map<Long, Long> getNotifiedUserServiceProviders() {
        if(notifiedUserServiceProviders==null) {
            notifiedUserServiceProviders = new ConcurrentHashMap<Long, Long>();
        }
        return notifiedUserServiceProviders;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public NodeService getNodeService() {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }
}
