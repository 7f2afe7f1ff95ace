package com.mitebex.apex.component.notification.resolution.engine;

/**
 * The interface NotificationEventHandler is intended to be implemented by any class that has a need to be notified when 
 * events related to the notification resolution engine occur.
 * 
 */
public interface NotificationEventHandler
{

    /**
     * No arguments are passed, so implementations get no event details.
     */
    public void onRecoverNotificationEventsEvent();

    /**
     * The directory is passed as a plain String path.
     */
    public void setGlobalScriptObjectDir(String globalScriptObjectDir);
    
}
