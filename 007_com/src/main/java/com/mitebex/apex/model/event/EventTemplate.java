/*
 * Declares the schedule properties of a message template on top of the event data that
 * AbstractEvent gives: a name and an owner, a cron expression with a frequency, a count of
 * occurrences left and the last fire time. It holds accessors only, with no behaviour of its own.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.time.ScheduleFrequency;

import java.util.Date;

/**
 * The template of a scheduled message: the event data every event created from it gets, and the
 * schedule (cron expression, frequency and number of occurrences left) it is created on.
 */
public interface EventTemplate extends AbstractEvent {

    String getName();

    void setName(String name);

    Person getOwner();

    void setOwner(Person owner);

    /**
     * The expression is handed over as a plain string; nothing in this interface parses or checks
     * it.
     */
    String getCronExpression();

    void setCronExpression(String cronExpression);

    ScheduleFrequency getScheduleFrequency();

    void setScheduleFrequency(ScheduleFrequency scheduleFrequency);

    /**
     * @return the number of events still to be created, or null for no limit
     */
    Integer getScheduleOccurrences();

    void setScheduleOccurrences(Integer scheduleOccurrences);

    /**
     * @return the time an event was last created from this template, or null if none was
     */
    Date getLastFireTime();

    void setLastFireTime(Date lastFireTime);
}
