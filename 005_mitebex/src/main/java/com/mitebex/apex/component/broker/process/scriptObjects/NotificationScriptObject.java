/*
 * Declares what a script can do with one notification. It can read and change the recipient lists
 * (stakeholders, linked, delinked, delivered) and set content, scripts, delays, device, priority
 * and escalation options. It can then perform, requeue or terminate the notification. Most
 * recipient operations come in a list form and a single-recipient form, and four constants fix the
 * object name and three reserved variable names as plain strings.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.List;

public interface NotificationScriptObject extends TelviRoScriptObject
{
    /**
     * Object name and reserved variable names are exact lowercase strings.
     */
    public static final String OBJECT_NAME                  = "notification";
    public static final String RESERVED_VARIABLE_ID         = "id";
    public static final String RESERVED_VARIABLE_ACTIVE     = "active";
    public static final String RESERVED_VARIABLE_TERMINATED = "terminated";

    List<String> getStakeHolders();
    List<String> getLinked();
    List<String> getDelinked();
    List<String> getDelivered();
    void link(List<String> recipients);
    void link(String recipient);
    /**
     * The delink and delivered calls return booleans, while link returns nothing.
     */
    boolean delink(List<String> recipients);
    boolean delink(String recipient);
    boolean delinkAll();
    boolean delivered(List<String> recipients);
    boolean delivered(String recipient);
    boolean deliveredAll();

    /**
     * Both script setters report success as a boolean, unlike the void setters in
     * AdvancedMessageScriptObject.
     */
    boolean setPresentationScript(String presentationScript);
    boolean setHandlerScript(String handlerScript);

    ContentScriptObject content();
    void setContent(ContentScriptObject content);
    /**
     * Overload that adds an offset string to the content.
     */
    void setContent(ContentScriptObject content, String offset);
    void setDelay(long delay);
    /**
     * Delay may be given as a long or as a string.
     */
    void setDelay(String delay);
    void setTimeOverride(boolean override);
    void setEmergencyDeviceUsage(boolean usage);
    void setDeviceFilter(String deviceType, boolean filter);

    /**
     * Pass ALL, Group name, or DefaultLogicDevOutOfCoverage.
     * @param deviceFilter
     */
    void setEscalationOverride(String deviceFilter);

    void performNotification();
    void terminate();

    void setHandleDeliveryEvents(boolean handleDeliveryEvents);
    void setAllowDuplicated(boolean allowDuplicated);
    void setEventPriority(String priority);
    /**
     * Frequency and timeout are plain ints; the signature fixes no unit for them.
     */
    void setPollParameter(int frequency, int timeout);
    void setIgnoreDeviceDelays(boolean ignore);
    SourceNotification getSourceNotification();
    void setSourceNotification(SourceNotification notification);
    void requeue(long delay);
    /**
     * Requeue takes a delay as a long, optionally preceded by an offset string.
     */
    void requeue(String offset, long delay);
    void setAllowOutOfCoverageNotifications(boolean isAllowed);
    void delinkAllExcept(List<String> exceptedRecipients);
    /**
     * Returns a String rather than a boolean.
     */
    String notifyNext();
    void setDeviceNameFilters(List<String> deviceNameFilters);

}
