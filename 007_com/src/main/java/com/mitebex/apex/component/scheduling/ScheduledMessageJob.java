package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * This class encapsulates the scheduled messaging job. Each time the job fires, it injects a new event
 * for the event template named in the job data map.
 */
public class ScheduledMessageJob extends TelviRoObject implements StatefulJob {

    /**
     * Encoded texts, decoded when the class is loaded.
     */
    private static final String STRINGS[] = new String[2];

    private ScheduledMessagingService scheduledMessagingService;


    /**
     * @return a reference to an object containing event scheduling supporting business functionality.
     */
    public ScheduledMessagingService getScheduledMessagingService() {
        return scheduledMessagingService;
    }

    /**
     * Sets a reference to an object containing event scheduling supporting business functionality.
     * @param scheduledMessagingService
     */
    public void setScheduledMessagingService(ScheduledMessagingService scheduledMessagingService) {
        this.scheduledMessagingService = scheduledMessagingService;
    }


    /**
     * Executes the scheduled event injection task.
     * @param jobExecutionContext
     * @throws JobExecutionException
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException{
    	int symAPE;
            symAPE = SchedulableAPEJobs.state;
        JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();

        //ensure the event template id has been specified in the job data map
        boolean scheduleHasEventTemplateID = jobDataMap.containsKey(STRINGS[1]);
        if(!scheduleHasEventTemplateID) {
            throw new JobExecutionException(STRINGS[0]);
        }
        long eventTemplateId = jobDataMap.getLong(STRINGS[1]);

        EventTemplate eventTemplate = getScheduledMessagingService().getEventTemplate(eventTemplateId);

        boolean deleteTrigger = false;
        if(eventTemplate.getScheduleOccurrences() != null &&
        			eventTemplate.getScheduleOccurrences() > 0){
        	eventTemplate.setScheduleOccurrences(eventTemplate.getScheduleOccurrences() - 1);
        	getScheduledMessagingService().saveOrUpdate(eventTemplate);
            if(eventTemplate.getScheduleOccurrences() == 0){
            	deleteTrigger = true;
            }
        }

        //on the last firing (no next fire time, or no occurrences left) record the fire time;
        //the trigger is deleted once the occurrences are used up
        if(jobExecutionContext.getTrigger().getNextFireTime() == null || deleteTrigger) {
        	eventTemplate.setLastFireTime(jobExecutionContext.getFireTime());
        	getScheduledMessagingService().saveOrUpdate(eventTemplate);
        	if(deleteTrigger){
        		getScheduledMessagingService().deleteScheduleMessageTrigger(eventTemplateId);
        	}
        }

        getScheduledMessagingService().injectEvent(eventTemplateId);

        if(TelviRoObject.enabled) {
            symAPE++;
            SchedulableAPEJobs.state = symAPE;
        }
    }

    /**
     * Decodes a text stored XOR-encoded with a five character key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Fill the string array.
     */
    static {
        STRINGS[0] = decode("");
        STRINGS[1] = decode("");
    }
}
