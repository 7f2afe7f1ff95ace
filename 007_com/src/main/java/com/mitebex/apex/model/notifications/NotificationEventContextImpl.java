/*
 * Holds the services a notification event needs while it is handled, each set through a setter,
 * and handles events handed to offer. Delayed events are only saved through NotificationService;
 * others go to handleNotificationEvent. That method sets the NodeLogManager context from the
 * target notification, drops or warns on events whose Event is already terminated, attaches itself
 * to the event as its context and has NotificationService process it. A false result from that
 * service becomes a TelviRoNotFoundException whose message is built from the fragments in the
 * static array.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.component.notification.resolution.engine.LogMessages;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.NodeComponentService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.web.services.AlertReportingService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectManualService;

import java.util.PropertyResourceBundle;

public class NotificationEventContextImpl extends TelviRoObject implements NotificationEventContext
{
    private NotificationService notificationService;
    private ContactSessionService contactSessionService;
    private NotificationFactory notificationFactory;
    private DynamicTeamDomainService dynamicTeamDomainService;
    private ServiceProviderService protocolProviderService;
    private NodeComponentContext nodeComponentContext;
    private TelviRoScriptObjectFactory telviRoScriptObjectFactory;
    private DeviceService deviceService;
    private NodeComponentService nodeComponentService;
    private ScriptInterpreterFactory scriptFactory;
    private ScriptObjectManualService scriptManualService;
    private AlertReportingService alertReportingService;
    /**
     * Only stored and returned by this class.
     */
    private boolean compressLiveNotifications;

    private PropertyResourceBundle userStrings;
    private String globalScriptObjectDir;
    
    /**
     * Three message fragments filled once by the static block below; the not-found message at the
     * end of handleNotificationEvent uses them in the order 2, 0, 1.
     */
    private static final String[] strings;
    // Decodes the message fragments by XOR with a repeating five-value key
    static {
    	String[] decoded = new String[3];
        // Both names refer to the same array, so writes through data land in decoded.
        String[] data = decoded;
        // Starting at -1 makes the first pass take the default branch of each switch below.
        int index = -1;
    	
    	x: while (true){
    		String encoded;
    		
    	    // Picks the input for the current pass; the default branch serves the first pass,
    	    // where index is still -1.
    	    switch (index){
	    	    default: encoded = ""; break;
	    	    case 0: encoded = ""; break;
	    	    case 1: encoded = ""; break;
    	    }
    	    
    		char[] local = encoded.toCharArray();	   			    
    		int position = -1;
    		
    		// Pre-increment makes position run from 0 to length - 1 and stops at once on an empty
    		// input.
    		while (local.length > ++position){
    			int key;
    			
    		    // The key repeats every five characters: position 7 gives 7 % 5 = 2, so that
    		    // character is XORed with 108.
    		    switch (position % 5){
    			    case 0: key = 84; break;
    			    case 1: key = 37; break;
    			    case 2: key = 108; break;
    			    case 3: key = 12; break;
    			    default: key = 5; break;
    		    }
    		    
    		    local[position] = (char)(local[position] ^ key);
    		}

    		// Interned so equal fragments share one String instance.
    		String str = new String(local).intern();

            // Steps through three passes: index -1 stores into slot 0 and moves to 0, index 0
            // stores into slot 1 and moves to 1, and index 1 stores into slot 2 and leaves the
            // labelled loop x.
            switch (index){
        	    default: data[0] = str; data = decoded; index = 0; break;
        	    case 0: data[1] = str; data = decoded; index = 1; break;
        	    case 1: data[2] = str; break x;		
    	    }
    	}
        
        strings = decoded;
    }

    public PropertyResourceBundle getUserStrings()
    {
        return userStrings;
    }

    public void setUserStrings(PropertyResourceBundle userStrings)
    {
        this.userStrings = userStrings;
    }

    public ScriptInterpreterFactory getScriptFactory()
    {
        return scriptFactory;
    }

    public void setScriptFactory(ScriptInterpreterFactory scriptFactory)
    {
        this.scriptFactory = scriptFactory;
    }

    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }

    public ScriptObjectManualService getScriptManualService()
    {
        return scriptManualService;
    }

    public void setScriptManualService(ScriptObjectManualService scriptManualService)
    {
        this.scriptManualService = scriptManualService;
    }

    public DeviceService getDeviceService()
    {
        return deviceService;
    }

    public void setDeviceService(DeviceService deviceService)
    {
        this.deviceService = deviceService;
    }

    public ContactSessionService getContactSessionService()
    {
        return contactSessionService;
    }

    public void setContactSessionService(ContactSessionService contactSessionService)
    {
        this.contactSessionService = contactSessionService;
    }

    public NotificationFactory getNotificationFactory()
    {
        return notificationFactory;
    }

    public void setNotificationFactory(NotificationFactory notificationFactory)
    {
        this.notificationFactory = notificationFactory;
    }

    public DynamicTeamDomainService getDynamicTeamDomainService()
    {
        return dynamicTeamDomainService;
    }

    public void setDynamicTeamDomainService(DynamicTeamDomainService dynamicTeamDomainService)
    {
        this.dynamicTeamDomainService = dynamicTeamDomainService;
    }

    public ServiceProviderService getProtocolProviderService()
    {
        return protocolProviderService;
    }

    public void setProtocolProviderService(ServiceProviderService protocolProviderService)
    {
        this.protocolProviderService = protocolProviderService;
    }

    public NodeComponentContext getNodeComponentContext()
    {
        return nodeComponentContext;
    }

    public void setNodeComponentContext(NodeComponentContext nodeComponentContext)
    {
        this.nodeComponentContext = nodeComponentContext;
    }

    public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory()
    {
        return telviRoScriptObjectFactory;
    }

    public void setTelviRoScriptObjectFactory(TelviRoScriptObjectFactory telviRoScriptObjectFactory)
    {
        this.telviRoScriptObjectFactory = telviRoScriptObjectFactory;
    }

    /**
     * Unlike the other accessors, this pair is synchronized, so a directory set on one thread is
     * seen by a later get on another.
     */
    public synchronized String getGlobalScriptObjectDir()
    {
        return globalScriptObjectDir;
    }

    public synchronized void setGlobalScriptObjectDir(String globalScriptObjectDir)
    {
        this.globalScriptObjectDir = globalScriptObjectDir;
    }

    /**
     * Calls the field directly, so notificationService must be set before this is used.
     */
    public void refreshNotification(Notification notification)
    {
        notificationService.refreshNotification(notification);
    }

    public AlertReportingService getAlertReportingService()
    {
        return alertReportingService;
    }

    public void setAlertReportingService(AlertReportingService alertReportingService)
    {
        this.alertReportingService = alertReportingService;
    }

    public boolean isCompressLiveNotifications()
    {
        return compressLiveNotifications;
    }

    public void setCompressLiveNotifications(boolean compressLiveNotifications)
    {
        this.compressLiveNotifications = compressLiveNotifications;
    }

    public NodeComponentService getNodeComponentService()
    {
        return nodeComponentService;
    }

    public void setNodeComponentService(NodeComponentService nodeComponentService)
    {
        this.nodeComponentService = nodeComponentService;
    }
    
    /**
     * Entry point for new events: a delayed event is persisted for later and is not handled now.
     */
    public void offer(NotificationEvent event)
    {
        if (event.isDelayed())
        {
            getNotificationService().saveOrUpdateNotificationEvent(event);
            return;
        }
        handleNotificationEvent(event);
    }

    /**
     * Must be given an event whose target notification is set, or it only logs a warning and
     * returns.
     */
    public void handleNotificationEvent(NotificationEvent event)
    {
        Notification targetNotification = event.getTargetNotification();
        if (targetNotification == null)
        {
            logWarn(LogMessages.PROCESSING_EVENT_FAILED_NO_TARGET, new Object[] { event.getEventId() });
            return;
        }

        // Sets the logging context to the target's event id and notification id before the status
        // messages below are logged.
        NodeLogManager.configureEvent(targetNotification.getEventId());
        NodeLogManager.configureNotification(targetNotification.getId());

        // The event that owns the target notification, which decides whether this notification
        // event may still be processed.
        Event event2 = targetNotification.getEvent();
        // DELINKED events skip this check, so they are processed even when the owning event has
        // terminated.
        if (event2.isTerminated() && !(event.getStatus() == NotificationEventStatus.DELINKED))
        {
            // A received response or a provider delivery on a LIVE or DEVICE notification only
            // logs a warning and falls through to processing; for example, PROVIDER_DELIVERED on a
            // DEVICE notification is still processed, while the same status on any other category
            // ends in the else branch.
            if ((event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) && ((targetNotification.getCategory() == NotificationCategory.LIVE || targetNotification.getCategory() == NotificationCategory.DEVICE)))
            {
                logWarn(LogMessages.PROCESSING_NOTIFICATION_EVENT_TERMINATED_ERROR_RESPONSE, new Object[] { event2.getId() });
            }
            else if ((event.getStatus() == NotificationEventStatus.PROVIDER_DELIVERED) && ((targetNotification.getCategory() == NotificationCategory.LIVE || targetNotification.getCategory() == NotificationCategory.DEVICE)))
            {
                logWarn(LogMessages.PROCESSING_NOTIFICATION_EVENT_TERMINATED_PROVIDER_DELIVERED, new Object[] { event2.getId() });
            }
            else
            {
                // Any other status on a terminated event stops processing here and closes the
                // target notification.
                logWarn(LogMessages.PROCESSING_NOTIFICATION_EVENT_FAILED_EVENT_TERMINATED, new Object[] { event.getEventId(), event2.getId() });

                // Guards against terminating a notification that is already terminated.
                if (!targetNotification.isTerminated())
                    targetNotification.terminate();
                return;
            }
        }
        logInfo(LogMessages.PROCESSING_EVENT_STATUS, new Object[] { targetNotification.getId(), event.getStatus() });
        // Attaches this context to the event before the service processes it.
        event.setContext(this);
        // A false result means the service did not process the event; the exception message wraps
        // the target id and the status between the fragments in the order 2, 0, 1.
        if (!getNotificationService().processNotificationEvent(event))
        {
            throw new TelviRoNotFoundException(strings[2] + targetNotification.getId() + strings[0] + event.getStatus() + strings[1]);
        }

        // Clears the logging context set at the start, once processing has succeeded.
        NodeLogManager.resetEvent();
        NodeLogManager.resetNotification();
    }
}
