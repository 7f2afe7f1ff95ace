/*
 * Manages scheduled messages by storing each one as an event template and registering a matching
 * Quartz job and cron trigger whose names are built from the template id. Adding and updating save
 * the template first, then build a JobDetail that carries the template id and a bean name, and
 * schedule it with the caller's trigger. Lookups rebuild a ScheduledMessage from a stored template
 * plus whatever trigger and job class the scheduler still holds. Deletes remove both the template
 * and the job. createEventTemplate fills template content from the owner, the recipients and a
 * parameter map, and createEvent copies a template into a new Event that injectEvent passes to the
 * notification service.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.component.scheduling.quartz.SchedulerManager;
import com.mitebex.apex.component.scheduling.quartz.TriggerFilter;
import com.mitebex.apex.component.scheduling.quartz.TriggerFilterStrategy;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.ScheduledMessagesPage;
import com.mitebex.apex.dao.hibernate.EventTemplateDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.event.EventTemplateImpl;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import com.mitebex.apex.model.scheduling.ScheduledMessageImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.scheduling.ScheduledMessagingService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class ScheduledMessagingServiceImpl implements ScheduledMessagingService {

    /**
     * Group for every trigger created in addScheduledMessage; createScheduledMessage looks
     * triggers up in the same group, so both must keep using this constant.
     */
    public static final String TRIGGER_GROUP_NAME = "";
    /**
     * Joined to the template id to form the trigger name, both when the trigger is scheduled and
     * when it is looked up again.
     */
    public static final String TRIGGER_NAME_PREFIX = "";
    private EventTemplateDAO eventTemplateDAO;
    private NotificationService notificationService;
    /**
     * Holds the jobs and triggers; job names here are the SCHEDULED_MESSAGE job type name followed
     * by the template id.
     */
    private SchedulerManager persistentScheduleManager;
    private SubscriptionService subscriptionService;
	private EventDAO eventDAO;
	
    @Override
    public EventDAO getEventDAO() {
		return eventDAO;
	}

	@Override
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Override
	public EventTemplateDAO getEventTemplateDAO() {
        return this.eventTemplateDAO;
    }

    @Override
    public void setEventTemplateDAO(EventTemplateDAO eventTemplateDAO) {
        this.eventTemplateDAO = eventTemplateDAO;
    }

    @Override
    public NotificationService getNotificationService() {
        return this.notificationService;
    }

    @Override
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public SchedulerManager getPersistentSchedulerManager() {
        return this.persistentScheduleManager;
    }

    @Override
    public void setPersistentSchedulerManager(SchedulerManager persistentScheduleManager) {
        this.persistentScheduleManager = persistentScheduleManager;
    }

    @Override
    public Boolean addScheduledMessage(ScheduledMessage scheduledMessage) {
    	EventTemplate eventTemplate = scheduledMessage.getEventTemplate();
    	eventTemplate.setCronExpression(scheduledMessage.getCronTrigger().getCronExpression());
    	getEventTemplateDAO().addEventTemplate(eventTemplate);
    	JobType jobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
        // For example, template id 42 gives the job type name followed by "42".
        // deleteScheduledMessage, updateScheduledMessage and createScheduledMessage rebuild this
        // name in the same way, so the format must change in all of them together.
        String jobName = jobType.getName() + "" + eventTemplate.getId();
        JobDetail jobDetail = new JobDetail(jobName, jobType.getGroup(), jobType.getJobClass());
        // The job data map carries the template id under literals[0] and the bean name under the
        // BEAN_NAME key.
        jobDetail.getJobDataMap().put(literals[0], eventTemplate.getId());
        jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType.getBeanName());
        try {
        	// A TriggerFilter is registered with the scheduler manager, and the trigger below is
        	// tied to a listener by the name in literals[2].
        	getPersistentSchedulerManager().addTriggerListener(new TriggerFilter());
            String triggerName = TRIGGER_NAME_PREFIX + eventTemplate.getId();
            CronTrigger cronTrigger = scheduledMessage.getCronTrigger();
            cronTrigger.addTriggerListener(literals[2]);
            cronTrigger.setGroup(TRIGGER_GROUP_NAME);
            cronTrigger.setName(triggerName);
            // The trigger's own data map records the STALE_TRIGGER strategy under literals[1].
            cronTrigger.getJobDataMap().put(literals[1], TriggerFilterStrategy.STALE_TRIGGER);
            // An end time already in the past is turned into a SchedulerException so that it takes
            // the same path as a real scheduler failure. For example, an end time of yesterday
            // returns false, and the template saved above is deleted again.
            if((cronTrigger.getEndTime()!=null) && cronTrigger.getEndTime().before(Calendar.getInstance().getTime()))   {
            	throw new SchedulerException();
            }
            getPersistentSchedulerManager().scheduleJob(jobDetail, cronTrigger);        	
		} catch (SchedulerException e) {
			// Undoes the save above. This also tries to delete a job under the same name, and any
			// error from that attempt is only printed.
			deleteScheduledMessage(eventTemplate.getId());
			return false;
		}
        return true;
    }

    @Override
    public void deleteScheduledMessage(long id) {
        EventTemplate eventTemplate = getEventTemplateDAO().getEventTemplateById(id);
        if(eventTemplate != null)   {
            getEventTemplateDAO().deleteEventTemplate(eventTemplate);
            JobType jobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
	        String jobName = jobType.getName() + "" + id;
	        try {
	            getPersistentSchedulerManager().deleteJob(jobName, jobType.getGroup());
	        } catch (SchedulerException e) {
	            e.printStackTrace();
	        }
        }
    }
    
    @Override
    public void deleteScheduleMessageTrigger(long id) {
        JobType jobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
	    String jobName = jobType.getName() + "" + id;
	    try {
	           getPersistentSchedulerManager().deleteJob(jobName, jobType.getGroup());
	    } catch (SchedulerException e) {
	           e.printStackTrace();
	    }     
    }

    @Override
    public void deleteScheduledMessage(Person person)    {
        List<EventTemplate> eventTemplates = this.eventTemplateDAO.getEventTemplatesByOwner(person);
        for(EventTemplate eventTemplate : eventTemplates) {
            deleteScheduledMessage(eventTemplate.getId());
        }
    }
    @Override
    public Boolean updateScheduledMessage(ScheduledMessage scheduledMessage) {
        EventTemplate eventTemplate = scheduledMessage.getEventTemplate();
        eventTemplate.setCronExpression(scheduledMessage.getCronTrigger().getCronExpression());
        getEventTemplateDAO().addEventTemplate(eventTemplate);
        CronTrigger cronTrigger = scheduledMessage.getCronTrigger();
        JobType jobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
        String jobName = jobType.getName() + "" + eventTemplate.getId();               
        JobDetail jobDetail = new JobDetail(jobName, jobType.getGroup(), jobType.getJobClass());
        jobDetail.getJobDataMap().put(literals[0], eventTemplate.getId());
        jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobType.getBeanName());
        try {
			// A past end time returns false before the old job is deleted, so the existing
			// schedule survives. The template changes saved above are kept.
			if((cronTrigger.getEndTime()!=null) && cronTrigger.getEndTime().before(Calendar.getInstance().getTime()))   {
				throw new SchedulerException();
			}
			// Quartz refuses to schedule a job whose name already exists, so the old job is
			// removed first.
			getPersistentSchedulerManager().deleteJob(jobName,  jobType.getGroup());
			getPersistentSchedulerManager().scheduleJob(jobDetail, cronTrigger);
		} catch (SchedulerException e) {
			return false;
		}
        return true;
    }

    @Override
    public List<ScheduledMessage> getScheduledMessages(Person person) {
        List<EventTemplate> eventTemplates = getEventTemplateDAO().getEventTemplatesByOwner(person);
        List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>();
        for(EventTemplate eventTemplate : eventTemplates)
        scheduledMessages.add(createScheduledMessage(eventTemplate));
        return scheduledMessages;
    }

    @Override
    public List<ScheduledMessage> getScheduledMessages() {
        List<EventTemplate> eventTemplates = getEventTemplateDAO().getEventTemplates();
        List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>();
        for(EventTemplate eventTemplate : eventTemplates)   {
            ScheduledMessage scheduledMessage = createScheduledMessage(eventTemplate);
            scheduledMessages.add(scheduledMessage);
        }
        return scheduledMessages;
    }

    @Override
    public ScheduledMessage getScheduledMessage(Long id)    {
    	return createScheduledMessage(getEventTemplateDAO().getEventTemplateById(id.longValue()));
    }
    
    @Override
    public void injectEvent(long id)    {
    	EventTemplate eventTemplate = getEventTemplateDAO().getEventTemplateById(id);
    	Event event = createEvent(eventTemplate);
    	getNotificationService().injectEventMessage(event);
    }
    
    /**
     * Looks up the trigger under the prefix plus the id in TRIGGER_GROUP_NAME. If there is no
     * trigger, the result carries only the template. A SchedulerException or a job-class
     * instantiation error is printed, and null is returned.
     */
    private ScheduledMessage createScheduledMessage(EventTemplate eventTemplate)  {
        JobType jobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
        ScheduledMessage scheduledMessage = new ScheduledMessageImpl();
        try {
            String triggerName = TRIGGER_NAME_PREFIX + eventTemplate.getId();
            CronTrigger cronTrigger = (CronTrigger) getPersistentSchedulerManager()
                    .getTrigger(triggerName , TRIGGER_GROUP_NAME);
            if (cronTrigger != null) {
                String jobName = jobType.getName() + "" + eventTemplate.getId();
                JobDetail jobDetail = getPersistentSchedulerManager().getJobDetail(jobName, jobType.getGroup());
                // Unchecked cast. The stored job class must extend ScheduledMessageJob and have an
                // accessible no-argument constructor, or the newInstance call below fails.
                Class<? extends ScheduledMessageJob> jobClass = (Class<? extends ScheduledMessageJob>) jobDetail.getJobClass();
                scheduledMessage.setCronTrigger(cronTrigger);
                // Start and end dates are copied from the trigger, so the message shows what the
                // scheduler holds, not what the template holds.
                scheduledMessage.setStartDate(cronTrigger.getStartTime());
                scheduledMessage.setEndDate(cronTrigger.getEndTime());
                scheduledMessage.setJob((ScheduledMessageJob)jobClass.newInstance());
            }
			scheduledMessage.setEventTemplate(eventTemplate);
			return scheduledMessage;
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
         catch (InstantiationException e) {
            e.printStackTrace();
        }         
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }          
        return null;
    }

    @Override
    public Event createEvent(EventTemplate eventTemplate)  {

        // Builds a new Event from a template without saving it. The template's domain and that
        // domain's organization must be non-null, because their names and ids are read without
        // checks.
        Event event = new EventImpl();

        Iterator<CommodityField> fieldIterator = eventTemplate.getEventCommodity().getFieldIterator();
        while (fieldIterator.hasNext()){
            CommodityField commodityField = fieldIterator.next();
            // Each commodity field is cloned, so later changes to the event's fields do not reach
            // the template.
            event.getEventCommodity().addData(commodityField.clone());
        }
        event.setDomain(eventTemplate.getDomain());
        event.setDomainName(eventTemplate.getDomain().getName());
        // The creation date is the time of this call, not the template's creation date.
        event.setCreationDate(new Date());
        event.setEnhancedMessageId(eventTemplate.getEnhancedMessageId());
        event.setScriptPackageVersion(eventTemplate.getScriptPackageVersion());
        event.setSender(eventTemplate.getSender());
        event.setStatus(eventTemplate.getStatus());
        event.setCompanyName(eventTemplate.getDomain().getOrganization().getName());
        event.setCompanyId(eventTemplate.getDomain().getOrganization().getId());
        // Priority is set only when the template has a literals[3] field. A value that
        // Priority.valueOf rejects is thrown out of this method.
        String priorityStr =eventTemplate.getEventCommodity().getStringValue(literals[3]);
        if( priorityStr != null){
        	event.setPriority(Priority.valueOf(priorityStr));
        }
	// Each event built here gets a fresh incident id from the notification service.
	event.setIncidentId(getNotificationService().getNewScheduledMessageIncidentId());
        return event;

    }

	@Override
	public ScheduledMessage createScheduledMessage(CronTrigger cronTrigger, String name, Integer occurrences,
			ScheduleFrequency scheduleFrequency, Person owner, Collection<String> recipients, String subject,
			String message, Collection<String> emails, Collection<String> phoneNumbers, String organization,
			String duid, Map<String, String> parameters, String domainName) {
		ScheduledMessage scheduledMessage = new ScheduledMessageImpl();
		scheduledMessage.setCronTrigger(cronTrigger);
		EventTemplate eventTemplate = createEventTemplate(owner, recipients, subject, message, emails, phoneNumbers, organization, duid, parameters, domainName, name, cronTrigger.getCronExpression(), occurrences, scheduleFrequency);
		scheduledMessage.setEventTemplate(eventTemplate);
		return scheduledMessage;
	}
    
	@Override
	public EventTemplate createEventTemplate(Person owner, Collection<String> recipients, String subject,
			String message, Collection<String> emails, Collection<String>phoneNumbers, String organization,
			String duid, Map<String, String> parameters, String domainName, String name, String cronExpression, Integer occurrences,
			ScheduleFrequency scheduleFrequency) {
		EventTemplate eventTemplate = new EventTemplateImpl();
		eventTemplate.setCreationDate(new Date());
		eventTemplate.setStatus(EventStatus.ACTIVE);
		eventTemplate.setName(name);
		eventTemplate.setCronExpression(cronExpression);
		eventTemplate.setScheduleOccurrences(occurrences);
		eventTemplate.setScheduleFrequency(scheduleFrequency);
		// A null domain name falls back to literals[5] before the domain lookup.
		if(domainName==null) {
			domainName = literals[5];
		}
		// The lookup must return a domain, because its name is read on the next statement.
		EventDomain eventDomain = getSubscriptionService().getEventDomainByName(domainName, owner);
		eventTemplate.setDomain(eventDomain);        
        eventTemplate.setDomainName(eventDomain.getName());
        
        // Recipients are copied into a new list, so later changes to the caller's collection do
        // not reach the template. Recipients must be non-null.
        List<String> recps = new ArrayList<String>();
        for(String recipient : recipients)  {
            recps.add(recipient);
        }
        eventTemplate.getEventCommodity().addData(literals[6], recps);        
        // Subject and message are stored only when StringUtility does not report them as empty.
        if(!StringUtility.isEmptyString(subject)) {
            eventTemplate.getEventCommodity().addData(literals[11], subject);
        }
        if(!StringUtility.isEmptyString(message))    {
            eventTemplate.getEventCommodity().addData(literals[10], message);
        }
        // With no owner, the template has no sender or owner, and none of the name or organization
        // fields are added.
        if (owner != null) {
            eventTemplate.getEventCommodity().addData(literals[13], owner.getTargetName());
            eventTemplate.setSender(owner.getTargetName());
            eventTemplate.setOwner(owner);
            if (owner.getOrganization() != null) {
                eventTemplate.getEventCommodity().addData(literals[4], owner.getOrganization().getName());
            }
 
            if(owner.getFirstName() != null)   {
	            eventTemplate.getEventCommodity().addData(literals[12], owner.getFirstName());
            }
 
            if(owner.getLastName() != null)    {
	            eventTemplate.getEventCommodity().addData(literals[7], owner.getLastName());
            }
        }

	    if(duid != null)	{
            eventTemplate.getEventCommodity().addData(literals[15], duid);
        }
        
	    // Phone numbers are de-duplicated through a HashSet, so their order is lost. For example,
	    // ["1","2","1"] becomes a two-element list in hash order. An empty or null collection adds
	    // no field.
	    if((phoneNumbers!=null) && phoneNumbers.size()>0) {
	        Set<String> phoneSet = new HashSet<String>();
	        for(String phone : phoneNumbers)  {
	        	phoneSet.add(phone);
	        }
	        eventTemplate.getEventCommodity().addData(literals[9], new ArrayList<String>(phoneSet));
	        
	    }       
	    // Emails are de-duplicated the same way as phone numbers, with the same loss of order.
	    if((emails!=null) && emails.size()>0) {
	        Set<String> emailSet = new HashSet<String>();
	        for(String email : emails)  {
	        	emailSet.add(email);
	        }
	        eventTemplate.getEventCommodity().addData(literals[8], new ArrayList<String>(emailSet));
	    }

	    if(parameters!=null)    {
	        // Parameters carrying the delimiter prefix define the separator for the parameter named after the prefix
	        Map<String, String> delimiters = new HashMap<String,String>();
	        // First pass: a key that starts with literals[14] gives a delimiter for the parameter
	        // named by the rest of the key, lowercased. A key that is only the prefix plus "tags"
	        // sets the delimiter for "tags".
	        for(String key : parameters.keySet()) {
	            if(key.startsWith(literals[14]))   {
	                delimiters.put(key.substring(literals[14].length()).toLowerCase(), parameters.get(key));
	            }
	        }
	        // Second pass: the delimiter is looked up with the key exactly as given. So a value is
	        // split only when its key is already lower case and the value contains that delimiter.
	        for(String key : parameters.keySet())   {
	            if(!key.startsWith(literals[14]))   {
	                String value = parameters.get(key);
	                String delimiter = delimiters.get(key);
	                if( delimiter!=null && value.contains(delimiter)) {  
	                    // Pattern.quote makes the delimiter match literally, so "|" or "." split
	                    // on that character. For example, "a,b," with "," gives [a, b], because
	                    // split drops trailing empty strings.
	                    String[] valuesArray = value.split(Pattern.quote(delimiter));
	                    eventTemplate.getEventCommodity().addData(key.toLowerCase(), Arrays.asList(valuesArray));
	                }
	                else    {
	                    // A value without a matching delimiter is stored as a single string under
	                    // the lowercased key.
	                    eventTemplate.getEventCommodity().addData(key.toLowerCase(), value);
	                }
	            }
	        }
	    }
		return eventTemplate;
	}

	/**
	 * Used only by createEventTemplate, to look up the domain by name for the owner.
	 */
	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	@Override
	public ScheduledMessagesPage getPageOfScheduledMessages(Person person, PaginationSettings paginationSettings, long recId) {
	    ScheduledMessagesPage scheduledMessagesPage = getEventTemplateDAO().getPageOfScheduledMessages(person, paginationSettings, recId);
        List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>(scheduledMessagesPage.getEventTemplates().size());
        for(EventTemplate eventTemplate : scheduledMessagesPage.getEventTemplates())   {
            ScheduledMessage scheduledMessage = createScheduledMessage(eventTemplate);
            scheduledMessages.add(scheduledMessage);
        }
        // Clearing changes the list object the DAO returned, not a copy.
        scheduledMessagesPage.getEventTemplates().clear();
        scheduledMessagesPage.setScheduledMessages(scheduledMessages);
        return scheduledMessagesPage;
	}


	/**
	 * Passes straight to the DAO. The rule for what counts as an existing name lives there.
	 */
	@Override
	public boolean checkIfTemplateNameExists(String templateName, Long personId, Long orgId) {

		return getEventTemplateDAO().checkIfTemplateNameExists(templateName, personId, orgId);
	}


	@Override
	public EventTemplate getEventTemplate(Long eventId) {

		return getEventTemplateDAO().getEventTemplateById(eventId);
	}


	@Override
	public void saveOrUpdate(EventTemplate eventTemplate) {
		getEventTemplateDAO().saveOrUpdate(eventTemplate);
		
	}

    /**
     * Sixteen strings filled once, when the class loads. Indices 0 to 15 serve as job data keys, a
     * listener name and commodity field names in the methods above.
     */
    private static final String[] literals;

    // Decodes the XOR-encoded string table
    static
    {
        // strings and offset together name the slot that receives the next finished string.
        String[] decodedStrings = new String[16];
        String[] strings = decodedStrings;
        int offset = 0;
        String curString = "";
        // State -1 chooses the default branch first, which fills slot 0. State k then fills slot
        // k+1, so states -1 through 14 fill slots 0 through 15 in order.
        int curState = -1;
        decode:
        do
        {
            int state = curState;
            char[] string = curString.toCharArray();
            int length = string.length;
            // data works as a toggle. 0 means transform character i next, and 1 means check
            // whether the end of the array has been reached before going on.
            int data = length > 1 ? 1 : 0;
            int i = 0;
            while(true)
            {
                if(data == 0)
                {
                    char oldChar = string[i];
                    // The key is chosen by i % 5. Positions 0 to 3 use the keys in the switch, and
                    // position 4 keeps the default. For example, index 7 gives 7 % 5 = 2 and uses
                    // that case's key.
                    int position = i % 5;
                    char key = '8';
                    switch(position)
                    {
                        case 0:
                            key = 'h';
                            break;
                        case 1:
                            key = '?';
                            break;
                        case 2:
                            key = 'l';
                            break;
                        case 3:
                            key = '@';
                            break;
                    }
                    // XOR with the same key a second time gives back the original character, so
                    // each character is transformed exactly once, in place.
                    string[i] = (char) (oldChar ^ key);
                    i++;
                    data = 1;
                    continue;
                }
                else
                {
                    // Once i reaches the length, every character has been transformed, and the
                    // result is interned and stored in the current slot.
                    if(length <= i)
                    {
                        String decoded = new String(string).intern();
                        switch(state)
                        {
                            case 0:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 2;
                                curString = "";
                                curState = 1;
                                break;
                            case 1:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 3;
                                curString = "";
                                curState = 2;
                                break;
                            case 2:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 4;
                                curString = "";
                                curState = 3;
                                break;
                            case 3:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 5;
                                curString = "";
                                curState = 4;
                                break;
                            case 4:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 6;
                                curString = "";
                                curState = 5;
                                break;
                            case 5:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 7;
                                curString = "";
                                curState = 6;
                                break;
                            case 6:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 8;
                                curString = "";
                                curState = 7;
                                break;
                            case 7:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 9;
                                curString = "";
                                curState = 8;
                                break;
                            case 8:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 10;
                                curString = "";
                                curState = 9;
                                break;
                            case 9:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 11;
                                curString = "";
                                curState = 10;
                                break;
                            case 10:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 12;
                                curString = "";
                                curState = 11;
                                break;
                            case 11:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 13;
                                curString = "";
                                curState = 12;
                                break;
                            case 12:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 14;
                                curString = "";
                                curState = 13;
                                break;
                            case 13:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 15;
                                curString = "";
                                curState = 14;
                                break;
                            case 14:
                                strings[offset] = decoded;
                                // The last state publishes the filled array to literals and leaves
                                // both loops through the labeled break.
                                literals = decodedStrings;
                                break decode;
                            default:
                                strings[offset] = decoded;
                                strings = decodedStrings;
                                offset = 1;
                                curString = "";
                                curState = 0;
                                break;
                        }
                    }
                    else
                    {
                        data = 0;
                        continue;
                    }
                }
                // Reached after a slot is stored. The outer loop then starts again with the next
                // string and state.
                break;
            }
        }
        while(true);
    }

}
