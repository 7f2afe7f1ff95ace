package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public class ScheduledMessageJob extends TelviRoObject implements StatefulJob
{
    private ScheduledMessagingService scheduledMessagingService;

    public ScheduledMessagingService getScheduledMessagingService()
    {
        return scheduledMessagingService;
    }

    public void setScheduledMessagingService(ScheduledMessagingService schedMesgServ)
    {
        scheduledMessagingService = schedMesgServ;
    }

    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // the Job will have a job data map containing the Id for the
        // EventTemplate object
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        // A missing id fails the run with JobExecutionException before any template lookup or
        // update.
        if (!jobDataMap.containsKey("EventTemplateId"))
        {
            throw new JobExecutionException("Couldn't find event template id");
        }

        long eventTemplateId = jobDataMap.getLong("EventTemplateId");

        // set when no occurrences are left after this execution
        boolean removeTemplate = false;

        EventTemplate template = getScheduledMessagingService().getEventTemplate(eventTemplateId);

        // A null or zero count skips the decrement, so such templates end only when the trigger
        // has no next fire time. Example: a count of 3 becomes 2; a count of 1 becomes 0 and marks
        // the template for removal.
        if (template.getScheduleOccurrences() != null && template.getScheduleOccurrences() > 0)
        {
            int numOccurrences = template.getScheduleOccurrences();
            template.setScheduleOccurrences(--numOccurrences);
            getScheduledMessagingService().saveOrUpdate(template);

            // If we have no repeats left, get rid of the trigger
            if (template.getScheduleOccurrences() == 0)
            {
                removeTemplate = true;
            }
        }
        // if this the last execution, set the last fire time of the template
        if ((context.getTrigger().getNextFireTime() == null) || removeTemplate)
        {
            // Records the last fire time when the trigger has no next fire time or the count
            // reached zero. The template may be saved twice in one run.
            template.setLastFireTime(context.getFireTime());
            getScheduledMessagingService().saveOrUpdate(template);

            if (removeTemplate)
            {
                // The trigger is deleted before injectEvent, so the final occurrence still injects
                // its event.
                getScheduledMessagingService().deleteScheduleMessageTrigger(eventTemplateId);
            }
        }

        // Runs on every execution after the bookkeeping saves. If injection throws, the
        // decremented count is already stored.
        getScheduledMessagingService().injectEvent(eventTemplateId);
    }
}
