/*
 * Keeps the ids and the time stamp in plain fields and the bags in an ArrayList, in the order they
 * were added, until sortEventData reorders them in place.
 */
package com.mitebex.apex.model.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data page of an event.
 */
public class EventDataPageImpl implements EventDataPage {

    private String eventId;
    private String incidentId;
    private String timeStamp;
    /**
     * Final and created up front, so the list is never null; getEventData returns this same live
     * list, and changes made through it show on the page.
     */
    private final List<EventDataBag> eventData = new ArrayList<EventDataBag>();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public List<EventDataBag> getEventData() {
        return eventData;
    }

    public void addEventDataBag(EventDataBag bag) {
        eventData.add(bag);
    }

    public void sortEventData(boolean ascending) {
        // Collections.sort is stable, so bags the comparator ranks equal keep their added order.
        Collections.sort(eventData, new EventDataBagComparator(ascending));
    }
}
