package com.mitebex.apex.web.soap;

/*
 * [ClassDataStart]
 * 
 * Supplimentary Class To EventSearchParameters
 * EventStatusList
 * [
 * eventStatus String
 * ]
 * 
 * [ClassDataEnd]
 */
public class EventStatusList
{
    /**
     * Starts as a zero-length array so callers can iterate without a null check. A setter can
     * still store null.
     */
    String eventStatus[] = new String [0];

    public EventStatusList()
    {
    }

    public String[] getEventStatus()
    {
        return eventStatus;
    }

    public void setEventStatus(String[] eventStatus)
    {
        // Keeps the caller's array itself, so later changes to it show here.
        this.eventStatus = eventStatus;
    }

}
