package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Quartz scheduled message broadcast job.
 * 
 */
public class ScheduledMessageJob extends TelviRoObject implements StatefulJob {
    // Encoded strings: [0] missing key message, [1] job data key
    private static final String[] STRINGS = { decode(""), decode("") };

    private ScheduledMessagingService scheduledMessagingService;

    /**
     * Reverses the XOR encoding applied to the string constants of this class.
     */
    private static String decode(String encoded) {
        final int[] key = {121, 120, 26, 112, 102};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    /* (non-Javadoc)
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Get the job details
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        if (!jobDataMap.containsKey(STRINGS[1])) {
            throw new JobExecutionException(STRINGS[0]);
        }
        long eventTemplateId = jobDataMap.getLong(STRINGS[1]);
        
        // Look up the event template
        EventTemplate eventTemplate = getScheduledMessagingService().getEventTemplate(eventTemplateId);
        
        // Get the number of occurrences and decrement by one
        boolean scheduleComplete = false;
        if (eventTemplate.getScheduleOccurrences() != null && eventTemplate.getScheduleOccurrences() > 0) {
            eventTemplate.setScheduleOccurrences(eventTemplate.getScheduleOccurrences() - 1);
            getScheduledMessagingService().saveOrUpdate(eventTemplate);
            if (eventTemplate.getScheduleOccurrences() == 0) {
                scheduleComplete = true;
            }
        }
        
        // Check if this is the last occurrence of the trigger (update the last fire time and delete the trigger)
        if ((context.getTrigger().getNextFireTime() == null) || (scheduleComplete)) {
            eventTemplate.setLastFireTime(context.getFireTime());
            getScheduledMessagingService().saveOrUpdate(eventTemplate);
            if (scheduleComplete) {
                getScheduledMessagingService().deleteScheduleMessageTrigger(eventTemplateId);
            }
        }

        // Inject the event
        getScheduledMessagingService().injectEvent(eventTemplateId);
    }

    /**
     * @return the scheduledMessagingService
     */
    public ScheduledMessagingService getScheduledMessagingService() {
        return scheduledMessagingService;
    }

    /**
     * @param scheduledMessagingService the scheduledMessagingService to set
     */
    public void setScheduledMessagingService(ScheduledMessagingService scheduledMessagingService) {
        this.scheduledMessagingService = scheduledMessagingService;
    }
}
