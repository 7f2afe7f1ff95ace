/*
 * Ties an event template to a Quartz CronTrigger, start and end dates and a ScheduledMessageJob;
 * only the template and the trigger have getters.
 */
package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.model.event.EventTemplate;
import java.util.Date;
import org.quartz.CronTrigger;

public interface ScheduledMessage {
    EventTemplate getEventTemplate();
    CronTrigger getCronTrigger();
    void setCronTrigger(CronTrigger cronTrigger);
    void setStartDate(Date startDate);
    void setEndDate(Date endDate);
    void setJob(ScheduledMessageJob job);
    void setEventTemplate(EventTemplate eventTemplate);
}
