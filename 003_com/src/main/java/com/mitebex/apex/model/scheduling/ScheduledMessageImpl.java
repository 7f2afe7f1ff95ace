package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;

import org.quartz.CronTrigger;

public class ScheduledMessageImpl implements ScheduledMessage {

    private EventTemplate eventTemplate;
    private CronTrigger cronTrigger;
    private ScheduledMessageJob job;
    private Date startDate;
    private Date endDate;
    
    private final static String ONETIME;
    private final static String RECURRING;

    static {
        RECURRING = decode("");
        ONETIME = decode("");
    }

    // Reverses the XOR encoding applied to the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

	/**
	 * @return the cronTrigger
	 */
	public CronTrigger getCronTrigger() {
		return cronTrigger;
	}
	/**
	 * @param cronTrigger the cronTrigger to set
	 */
	public void setCronTrigger(CronTrigger cronTrigger) {
		this.cronTrigger = cronTrigger;
	}
	/**
	 * @return the eventTemplate
	 */
	public EventTemplate getEventTemplate() {
		return eventTemplate;
	}
	/**
	 * @param eventTemplate the eventTemplate to set
	 */
	public void setEventTemplate(EventTemplate eventTemplate) {
		this.eventTemplate = eventTemplate;
	}
	/**
	 * @return the job
	 */
	public ScheduledMessageJob getJob() {
		return job;
	}
	/**
	 * @param job the job to set
	 */
	public void setJob(ScheduledMessageJob job) {
		this.job = job;
	}
	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate){
	        this.startDate=startDate;
	        this.cronTrigger.setStartTime(startDate);
	}
	public Date getStartDate(){
	        return startDate;
	}
	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		int count = counter;
		this.endDate =endDate;
		this.cronTrigger.setEndTime(this.endDate);        
		if (TelviRoObject.z) {
			count++;
			counter = count;
		}
	}
	
	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return this.endDate;
	}
	
	public String getFrequency(){
		int count = counter;
		ScheduleFrequency sf = getEventTemplate().getScheduleFrequency();
		switch (sf) {
			case ONETIME:
				return ONETIME;
			default:
				if (count != 0) {
					TelviRoObject.z = !TelviRoObject.z;
				}
				return RECURRING;
		}
	}
	
	
	/**
	 * Get an instance of the comparator class created to compare two base properties
	 * of ScheduledMessage objects.
	 * 
	 * @return
	 */
	public static Comparator<ScheduledMessage> getScheduledMessageNameComparator()
	{
		return new ScheduledMessageNameComparator();
	}
	
	/**
	 * Get an instance of the comparator class created to compare two base properties
	 * of ScheduledMessage objects.
	 * 
	 * @return
	 */
	public static Comparator<ScheduledMessage> getScheduledMessageOwnerComparator()
	{
		return new ScheduledMessageOwnerComparator();
	}
	
	/**
	 * Provides a Comparator class to compare sort two ScheduledMessage objects by name.
	 * 
	 */
	public static class ScheduledMessageNameComparator implements Comparator<ScheduledMessage>
	{
		public int compare(ScheduledMessage first, ScheduledMessage second)
		{
			
			if ((first == null) || (second == null) || (first.getEventTemplate() == null) || (second.getEventTemplate() == null))
			{
				throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
			else
			{
				return first.getEventTemplate().getName().compareToIgnoreCase(second.getEventTemplate().getName());
			}
		}
	}
	
	/**
	 * Provides a Comparator class to compare sort two ScheduledMessage objects by owner.
	 * 
	 */
	public static class ScheduledMessageOwnerComparator implements Comparator<ScheduledMessage>
	{
		public int compare(ScheduledMessage first, ScheduledMessage second)
		{
			
			if ((first == null) || (second == null) || (first.getEventTemplate() == null) || (second.getEventTemplate() == null))
			{
				throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}
			else
			{
				return first.getEventTemplate().getOwner().getDisplayName().compareToIgnoreCase(second.getEventTemplate().getOwner().getDisplayName());
			}
		}
	}	
	public static int counter;

}
