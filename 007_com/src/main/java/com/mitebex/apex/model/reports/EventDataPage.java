/*
 * Implementations hold the ids and a time stamp kept as a string, and build the bag list one bag
 * at a time through addEventDataBag before sortEventData orders it.
 */
package com.mitebex.apex.model.reports;

import java.util.List;

/**
 * The data page of an event (or of the template of a scheduled message): the event, incident and
 * creation time, and the data fields of the event as key/values bags.
 */
public interface EventDataPage {
    String getEventId();
    void setEventId(String eventId);
    String getIncidentId();
    void setIncidentId(String incidentId);
    String getTimeStamp();
    void setTimeStamp(String timeStamp);
    List<EventDataBag> getEventData();
    void addEventDataBag(EventDataBag bag);

    /**
     * Sorts the data bags by key.
     */
    void sortEventData(boolean ascending);
}
