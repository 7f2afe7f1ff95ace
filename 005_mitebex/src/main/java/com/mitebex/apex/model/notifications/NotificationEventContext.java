/*
 * Gives notification processing one place to reach its collaborators: the notification, device,
 * provider, contact-session, node-component, dynamic-team and alert-reporting services, the script
 * interpreter and script object factories, user strings and settings. It also accepts events
 * through offer and handleNotificationEvent, and can refresh a notification. Most members come as
 * getter and setter pairs, so an implementation is wired through its setters before use.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.node.NodeComponentContext;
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

/**
 * Defines the Notification Event Context object. The object provides objects
 * and values to provide to the NotificationProcessor.
 * 
 */
public interface NotificationEventContext {

    public NotificationService getNotificationService();

    public void setNotificationService(NotificationService notificationService);

    public ScriptInterpreterFactory getScriptFactory();

    public void setScriptFactory(ScriptInterpreterFactory scriptFactory);

    public ScriptObjectManualService getScriptManualService();

    public void setScriptManualService(ScriptObjectManualService scriptManualService);

    public DeviceService getDeviceService();

    public void setDeviceService(DeviceService deviceService);

    public ServiceProviderService getProtocolProviderService();

    public void setProtocolProviderService(ServiceProviderService protocolProviderService);

    public ContactSessionService getContactSessionService();

    public void setContactSessionService(ContactSessionService contactSessionService);

    public NotificationFactory getNotificationFactory();

    public void setNotificationFactory(NotificationFactory notificationFactory);

    /**
     * This interface declares no setter for this service or for getUserStrings, so both are
     * read-only through it.
     */
    public DynamicTeamDomainService getDynamicTeamDomainService();

    public NodeComponentContext getNodeComponentContext();

    public void setNodeComponentContext(NodeComponentContext nodeComponentContext);

    public NodeComponentService getNodeComponentService();

    public void setNodeComponentService(NodeComponentService nodeComponentService);

    public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory();

    public void setTelviRoScriptObjectFactory(TelviRoScriptObjectFactory telviRoScriptObjectFactory);

    /**
     * A PropertyResourceBundle looks up strings by key from a properties source.
     */
    public PropertyResourceBundle getUserStrings();

    public String getGlobalScriptObjectDir();

    /**
     * @param globalScriptObjectDir
     */
    public void setGlobalScriptObjectDir(String globalScriptObjectDir);

    /**
     * @param notification
     */
    public void refreshNotification(Notification notification);

    /**
     * offer and handleNotificationEvent both receive a NotificationEvent; this declaration fixes
     * no order or threading between the two.
     */
    public void offer(NotificationEvent event);

    public void handleNotificationEvent(NotificationEvent event);

    public AlertReportingService getAlertReportingService();

    public void setAlertReportingService(AlertReportingService alertReportingService);

    /**
     * @return true when the content of live notifications is sent compressed
     */
    public boolean isCompressLiveNotifications();

    /**
     * Pairs with isCompressLiveNotifications; true means the content of live notifications is sent
     * compressed.
     */
    public void setCompressLiveNotifications(boolean compressLiveNotifications);
}
