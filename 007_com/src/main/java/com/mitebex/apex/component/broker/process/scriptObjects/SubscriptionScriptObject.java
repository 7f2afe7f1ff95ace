package com.mitebex.apex.component.broker.process.scriptObjects;

import java.util.List;

/**
 * Script view of a subscription of an event.
 */
public interface SubscriptionScriptObject extends TelviRoScriptObject
{
    /**
     * @return a notification script object for the subscribers
     */
    NotificationScriptObject notification();

    /**
     * @return a new content script object
     */
    ContentScriptObject content();

    /**
     * @return the names of the subscription's recipients
     */
    List<String> getRecipients();
}
