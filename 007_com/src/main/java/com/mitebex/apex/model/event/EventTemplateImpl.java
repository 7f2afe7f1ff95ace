/*
 * Keeps the template fields as plain bean properties, with no checks in any setter.
 * getEventCommodity is overridden to create the data object on first use and link it back to this
 * template. registerMyEquates names the id and the name as the equates, so the schedule fields
 * play no part in them.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.ScheduleFrequency;

import java.util.Date;
import java.util.List;

/**
 * The stored template of a scheduled message.
 */
public class EventTemplateImpl extends AbstractEventImpl implements EventTemplate {

    private String name;
    private Person owner;
    private String cronExpression;
    private ScheduleFrequency scheduleFrequency;
    private Integer scheduleOccurrences;
    private Date lastFireTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Person getOwner() {
        return owner;
    }

    public void setOwner(Person owner) {
        this.owner = owner;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public ScheduleFrequency getScheduleFrequency() {
        return scheduleFrequency;
    }

    public void setScheduleFrequency(ScheduleFrequency scheduleFrequency) {
        this.scheduleFrequency = scheduleFrequency;
    }

    public Integer getScheduleOccurrences() {
        return scheduleOccurrences;
    }

    public void setScheduleOccurrences(Integer scheduleOccurrences) {
        this.scheduleOccurrences = scheduleOccurrences;
    }

    public Date getLastFireTime() {
        return lastFireTime;
    }

    public void setLastFireTime(Date lastFireTime) {
        this.lastFireTime = lastFireTime;
    }

    /**
     * The data of the template, created empty on first use.
     */
    @Override
    public EventCommodity getEventCommodity() {
        // The eventCommodity field is inherited; the first call creates it and links it back with
        // setEventTemplate, and every later call returns that same object.
        if (this.eventCommodity == null) {
            this.eventCommodity = new EventCommodity();
            this.eventCommodity.setEventTemplate(this);
        }
        return this.eventCommodity;
    }

    @Override
    public List<Object> registerMyEquates() {
        // The id is boxed with Long.valueOf because the list holds objects; two templates with the
        // same id and name give the same equates even when their schedules differ.
        return createEquatesList(new Object[] { Long.valueOf(getId()), getName() });
    }
}
