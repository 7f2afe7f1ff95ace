/*
 * Holds an array of EventToken values behind a get/set pair; the array is null until set.
 */
package com.mitebex.apex.web.soap;

public class EventTokens
{
    EventToken[] eventToken;
    
    public EventTokens () { }
    
    public void setEventToken(EventToken[] eventToken )
    {
        this.eventToken = eventToken;
    }
    
    public EventToken[] getEventToken()
    {
        return eventToken;
    }


}
