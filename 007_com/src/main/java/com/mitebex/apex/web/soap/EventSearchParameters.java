/*
 * Holds event search criteria as strings plus a status list, each behind its own get/set pair.
 */
package com.mitebex.apex.web.soap;

/*
 * [ClassDataStart]
 * 
 * Input
 * EventSearchParameters
 * [
 * startDate           String
 * endDate             String
 * eventStatusList   EventStatusList
 * datasource        String
 * ]
 * 
 * [ClassDataEnd]
 * 
 */
public class EventSearchParameters
{
    /**
     * Every field starts non-null (empty strings and an empty status list), so getters return null
     * only after a setter has been passed null.
     */
    String      incidentIdentifier    = "";
    String      startDate             = "";
    String      endDate               = "";
    /**
     * The status list starts with an empty eventStatus array, not null, so callers can read its
     * length without a check.
     */
    EventStatusList eventStatusList     = new EventStatusList();
    String      datasource            = "";

    /**
     * Leaves all the field defaults in place.
     */
    public EventSearchParameters()
    {
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public EventStatusList getEventStatusList()
    {
        return eventStatusList;
    }

    public void setEventStatusList(EventStatusList eventStatusList)
    {
        this.eventStatusList = eventStatusList;
    }

    public String getIncidentIdentifier()
    {
        return incidentIdentifier;
    }

    public void setIncidentIdentifier(String incidentIdentifier)
    {
        this.incidentIdentifier = incidentIdentifier;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getDatasource()
    {
        return datasource;
    }

    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }
}
