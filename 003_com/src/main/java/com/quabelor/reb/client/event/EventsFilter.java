package com.quabelor.reb.client.event;

import com.quabelor.reb.client.reporting.ReportDateRange;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents the filter for an events report.
 */
public class EventsFilter implements Serializable
{
    private static final long serialVersionUID = 7565000146160433380L;

    private Map<EventAttribute, String> eventAttributes;

    private Map<String, String> eventPropertyFields;

    private ReportDateRange dateRange;

    private boolean includeCompletedEvents;

    private Set<Long> recipientIds;

    /**
     * Creates a new EventsFilter
     */
    public EventsFilter()
    {
        // Both maps and the id set start empty rather than null, so callers can add entries
        // straight through the getters.
        eventAttributes = new HashMap<EventAttribute, String>();
        eventPropertyFields = new HashMap<String, String>();
        // Completed events are included unless a caller turns this off. The date range stays null
        // until it is set.
        includeCompletedEvents = true;
        recipientIds = new HashSet<Long>();
    }

    /**
     * Gets the event attributes used
     * 
     * @return The attributes used in this report
     */
    public Map<EventAttribute, String> getEventAttributes()
    {
        // Returns the live map, so changes made by the caller alter this filter.
        return eventAttributes;
    }

    /**
     * Sets the event attributes used
     * 
     * @param eventAttributes The event attributes
     */
    public void setEventAttributes(Map<EventAttribute, String> eventAttributes)
    {
        // Stores the given map as is. Passing null makes later calls to getEventAttributes return
        // null.
        this.eventAttributes = eventAttributes;
    }

    /**
     * Gets the event properties
     * 
     * @return The desired event properties
     */
    public Map<String, String> getEventPropertyFields()
    {
        return eventPropertyFields;
    }

    /**
     * Sets the event properties
     * 
     * @param eventProperties The desired event properties
     */
    public void setEventPropertyFields(Map<String, String> eventProperties)
    {
        // Stores the given map as is, without copying it.
        this.eventPropertyFields = eventProperties;
    }

    /**
     * Sets the date range of the report
     * 
     * @param dateRange The date range of the report
     */
    public void setDateRange(ReportDateRange dateRange)
    {
        this.dateRange = dateRange;
    }

    /**
     * Gets the date range of the report
     * 
     * @return The date range of the report
     */
    public ReportDateRange getDateRange()
    {
        return dateRange;
    }

    /**
     * Whether or not to include completed events
     * 
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isIncludeCompletedEvents()
    {
        return includeCompletedEvents;
    }

    /**
     * Whether or not to include completed events
     * 
     * @param includeCompletedEvents <code>true</code> or <code>false</code>
     */
    public void setIncludeCompletedEvents(boolean includeCompletedEvents)
    {
        this.includeCompletedEvents = includeCompletedEvents;
    }

    /**
     * The recipient Ids for this report
     * 
     * @return The ids
     */
    public Set<Long> getRecipientIds()
    {
        // Returns the live set, so adding or removing ids here changes the filter.
        return recipientIds;
    }

    /**
     * The recipient Ids for this report
     * 
     * @param eventRecipients The ids
     */
    public void setRecipientIds(Set<Long> eventRecipients)
    {
        this.recipientIds = eventRecipients;
    }
}
