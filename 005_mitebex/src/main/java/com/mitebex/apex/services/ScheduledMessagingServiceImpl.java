/*
 * Keeps scheduled messages as stored event templates, each paired with a cron-triggered job in the
 * persistent scheduler. Both the job and its trigger are named from the template id. Adding or
 * updating first saves the template, then builds a job detail carrying the template id and bean
 * name. It then attaches a TriggerFilter listener with the stale-trigger strategy and schedules
 * the job. Reads rebuild a ScheduledMessage by looking up the trigger and job detail under those
 * same names. injectEvent turns a stored template into a fresh event, saves it and hands it to the
 * notification service.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.JobType;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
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
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class ScheduledMessagingServiceImpl implements ScheduledMessagingService {
	/**
	 * Every trigger for a template goes into this group. Add and update use it to name the
	 * trigger, and createScheduledMessage uses it to look the trigger up.
	 */
	public static final String TRIGGER_GROUP_NAME = "ScheduledMessageTriggers";
	/**
	 * Trigger names are this prefix plus the template id, so template 42 gets
	 * "ScheduledMessageTrigger-42" in TRIGGER_GROUP_NAME.
	 */
	public static final String TRIGGER_NAME_PREFIX = "ScheduledMessageTrigger-";
	private EventTemplateDAO eventTemplateDAO;
	private NotificationService notificationService;
	private PersistentSchedulerManager persistentScheduleManager;
	private SubscriptionService subscriptionService;
	private EventDAO eventDAO;
	
	@Override
	public EventDAO getEventDAO() {
		return eventDAO;
	}

	@Override
	public void setEventDAO(EventDAO theDAO) {
		this.eventDAO = theDAO;
	}

	@Override
	public EventTemplateDAO getEventTemplateDAO() {
		return eventTemplateDAO;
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
	public PersistentSchedulerManager getPersistentSchedulerManager() {
		return this.persistentScheduleManager;
	}
	
	@Override
	public void setPersistentSchedulerManager(PersistentSchedulerManager scheduleManager) {
		this.persistentScheduleManager = scheduleManager;
	}
	
	@Override
	public Boolean addScheduledMessage(ScheduledMessage scheduledMessage) {
		EventTemplate theTemplate = scheduledMessage.getEventTemplate();
		// The template takes the trigger's cron expression so the stored template records the same
		// schedule the scheduler will run.
		theTemplate.setCronExpression(scheduledMessage.getCronTrigger().getCronExpression());
		
		// The template is saved before its id is read, because the job name, trigger name and job
		// data below all use that id.
		this.getEventTemplateDAO().addEventTemplate(theTemplate);
		JobType schMesgJobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		// Job names follow the pattern "<job type name>-<template id>". The delete methods and
		// createScheduledMessage rebuild this exact string to find the job again.
		String jobName = schMesgJobType.getName() + "-" + theTemplate.getId();
		JobDetail scheduledMessageJob = new JobDetail(jobName,schMesgJobType.getGroup(), schMesgJobType.getJobClass());
		// The job data map carries the template id under "EventTemplateId" and the bean name under
		// the BEAN_NAME key.
		scheduledMessageJob.getJobDataMap().put("EventTemplateId", theTemplate.getId());
		scheduledMessageJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), schMesgJobType.getBeanName());
		
		try {
			// A new TriggerFilter is registered with the manager on every add. The trigger then
			// refers to it by the listener name "TriggerFilter".
			getPersistentSchedulerManager().addTriggerListener(new TriggerFilter());
			
			String triggerName = TRIGGER_NAME_PREFIX + theTemplate.getId();
			
			CronTrigger cronTrigger = scheduledMessage.getCronTrigger();
			cronTrigger.addTriggerListener("TriggerFilter");
			cronTrigger.setGroup(TRIGGER_GROUP_NAME);
			cronTrigger.setName(triggerName);
			// let the trigger filter use the stale-trigger strategy
			cronTrigger.getJobDataMap().put("filter.strategy", TriggerFilterStrategy.STALE_TRIGGER);

			// An end time already in the past is treated as a scheduling failure. Throwing here
			// reuses the catch path, which removes the template that was just saved.
			if(cronTrigger.getEndTime() != null && cronTrigger.getEndTime().before(Calendar.getInstance().getTime()))
				throw new SchedulerException();
			
			getPersistentSchedulerManager().scheduleJob(scheduledMessageJob, cronTrigger);
			
		} catch (SchedulerException e) {
			 //delete the event template;
			 this.deleteScheduledMessage(theTemplate.getId());
			 // deleteScheduledMessage removes the saved template and tries to delete the job, so a
			 // failed add leaves no orphan template behind. The caller gets false.
			 return false;
		}
		return true;
	}
	
	@Override
	public void deleteScheduledMessage(long eventTemplateId) {
		// If no template has this id, nothing happens, and no job deletion is attempted either. A
		// job-deletion failure is only printed, after the template has already been deleted.
		EventTemplate eTemp = this.getEventTemplateDAO().getEventTemplateById(eventTemplateId);
		
		if (eTemp != null){
			getEventTemplateDAO().deleteEventTemplate(eTemp);
			
			JobType schMesgJobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
			String jobName = schMesgJobType.getName() + "-" + eventTemplateId; 
			
			try{
				getPersistentSchedulerManager().deleteJob(jobName, schMesgJobType.getGroup());
			}catch(SchedulerException e){
				e.printStackTrace();
			}
		} 
	}
	@Override
	public void deleteScheduleMessageTrigger(long eventTemplateId){
		JobType schMesgJobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		String jobName = schMesgJobType.getName() + "-" + eventTemplateId;
		try{
			getPersistentSchedulerManager().deleteJob(jobName, schMesgJobType.getGroup());
		}catch(SchedulerException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void deleteScheduledMessage(Person owner) {
		// Each owned template goes through the single-id delete, so each gets both its template
		// and its job removed.
		List<EventTemplate> eventTemplates = eventTemplateDAO.getEventTemplatesByOwner(owner);
		for (EventTemplate e : eventTemplates) {
			this.deleteScheduledMessage(e.getId());
		}
	}
	
	@Override
	public Boolean updateScheduledMessage(ScheduledMessage scheduleMessage) {
		EventTemplate theTemplate = scheduleMessage.getEventTemplate();
		theTemplate.setCronExpression(scheduleMessage.getCronTrigger().getCronExpression());
		// The template is saved again with the same DAO call that add uses. This happens before
		// the trigger is checked, so a later failure still leaves the template changes stored.
		this.getEventTemplateDAO().addEventTemplate(theTemplate);
		CronTrigger cronTrigger = scheduleMessage.getCronTrigger();
		
		JobType schMesgJobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		String jobName = schMesgJobType.getName() + "-" + theTemplate.getId();
		JobDetail scheduledMessageJob = new JobDetail(jobName,schMesgJobType.getGroup(), schMesgJobType.getJobClass());
		scheduledMessageJob.getJobDataMap().put("EventTemplateId", theTemplate.getId());
		scheduledMessageJob.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), schMesgJobType.getBeanName());
		
		//done processing the event template data, now to process the trigger
		try {
			// The expiry check comes before any scheduler change. An expired end time returns
			// false and leaves the existing job untouched.
			if(cronTrigger.getEndTime() != null && cronTrigger.getEndTime().before(Calendar.getInstance().getTime()))
				throw new SchedulerException();
			
			getPersistentSchedulerManager().addTriggerListener(new TriggerFilter());
			// a stored trigger already names the listener, and Quartz refuses to add it twice
			cronTrigger.removeTriggerListener("TriggerFilter");
			cronTrigger.addTriggerListener("TriggerFilter");
			cronTrigger.setGroup(TRIGGER_GROUP_NAME);
			cronTrigger.setName(TRIGGER_NAME_PREFIX + theTemplate.getId());
			cronTrigger.getJobDataMap().put("filter.strategy", TriggerFilterStrategy.STALE_TRIGGER);
			
			// The old job is deleted before the replacement is scheduled under the same name. If
			// scheduleJob then fails, the old job is already gone and false is returned.
			getPersistentSchedulerManager().deleteJob(jobName, schMesgJobType.getGroup());
			getPersistentSchedulerManager().scheduleJob(scheduledMessageJob, cronTrigger);	
		} catch (SchedulerException e) {
			 return false;
		}
		return true;
	}
	
	@Override
	public List<ScheduledMessage> getScheduledMessages(Person owner) {
		// Each template is converted through createScheduledMessage. That method returns null on
		// scheduler or instantiation errors, so the list can contain null entries.
		List<EventTemplate> eventTemplateList =  this.getEventTemplateDAO().getEventTemplatesByOwner(owner);
		List<ScheduledMessage> scheduleMessageList = new ArrayList<ScheduledMessage>();
		for(EventTemplate evTemp : eventTemplateList){
			scheduleMessageList.add(createScheduledMessage(evTemp));
		}
		
		return scheduleMessageList;
	}

	@Override
	public List<ScheduledMessage> getScheduledMessages() {
		List<EventTemplate> eventTemplateList = this.getEventTemplateDAO().getEventTemplates();
		List<ScheduledMessage> scheduleMessageList = new ArrayList<ScheduledMessage>();
		for(EventTemplate evTemp : eventTemplateList){
			scheduleMessageList.add(createScheduledMessage(evTemp));
		}
		
		return scheduleMessageList;
	}
	
	@Override
	public ScheduledMessage getScheduledMessage(Long eventTemplateId) {
		return createScheduledMessage( this.getEventTemplateDAO().getEventTemplateById(eventTemplateId));
	}
	
	@Override
	public void injectEvent(long eventTemplateId) {
		// The event is saved before it is handed to the notification service, so it is stored by
		// the time it is injected.
		EventTemplate theEventTemplate = this.getEventTemplateDAO().getEventTemplateById(eventTemplateId);
		Event theEvent = createEvent(theEventTemplate);
		getEventDAO().saveOrUpdateEvent(theEvent);
		getNotificationService().injectEventMessage(theEvent);
	}
	
	/**
	 * When no trigger is stored for the template, the result carries only the template, with no
	 * trigger, dates or job. On a scheduler, instantiation or access error, the trace is printed
	 * and null is returned.
	 */
	private ScheduledMessage createScheduledMessage(EventTemplate evTemp) {
		JobType schMesgJobType = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		ScheduledMessage schedMesg = new ScheduledMessageImpl();
		try {
			
			String triggerName = TRIGGER_NAME_PREFIX + evTemp.getId();
			CronTrigger cronTrigger = (CronTrigger)getPersistentSchedulerManager().getTrigger(triggerName, TRIGGER_GROUP_NAME);
			
			if(cronTrigger != null)
			{
				// the job class is taken from the stored job detail
				String jobName =  schMesgJobType.getName() + "-" + evTemp.getId(); 
				// The job detail is fetched by the same job name that add and update build, and
				// its class is used to create the job instance.
				JobDetail theJobDetail = getPersistentSchedulerManager().getJobDetail(jobName, schMesgJobType.getGroup());
				Class jobClass = theJobDetail.getJobClass();
	
				schedMesg.setCronTrigger(cronTrigger);
				schedMesg.setStartDate(cronTrigger.getStartTime());
				schedMesg.setEndDate(cronTrigger.getEndTime());
				
				// A fresh job instance is created from the stored job class and cast to
				// ScheduledMessageJob. It is not the instance the scheduler runs.
				schedMesg.setJob((ScheduledMessageJob)jobClass.newInstance());
			}
			schedMesg.setEventTemplate(evTemp);
			return schedMesg;
			
		} catch (SchedulerException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public Event createEvent(EventTemplate aTemplate) {
		// The result is built from the template without being saved. injectEvent does the saving.
		Event theEvent = new EventImpl();
		EventCommodity commodity = aTemplate.getEventCommodity();
		
		Iterator<CommodityField> fieldIter = commodity.getFieldIterator();
		while (fieldIter.hasNext()) {
			// Each commodity field is cloned, so changes to the event's data do not reach the
			// template's field objects.
			theEvent.getEventCommodity().addData(fieldIter.next().clone());
		}

		theEvent.setDomain(aTemplate.getDomain());
		theEvent.setDomainName(aTemplate.getDomain().getName());
		// The event keeps the template's creation date rather than the time of injection.
		theEvent.setCreationDate(aTemplate.getCreationDate());
		theEvent.setEnhancedMessageId(aTemplate.getEnhancedMessageId());
		theEvent.setScriptPackageVersion(aTemplate.getScriptPackageVersion());
		theEvent.setSender(aTemplate.getSender());
		theEvent.setStatus(aTemplate.getStatus());
		// The company name and id come from the template domain's organization, so the domain and
		// its organization must both be set.
		theEvent.setCompanyName(aTemplate.getDomain().getOrganization().getName());
		theEvent.setCompanyId(aTemplate.getDomain().getOrganization().getId());
		// Each created event gets a new incident id from the notification service.
		theEvent.setIncidentId(getNotificationService().getNewScheduledMessageIncidentId());

		return theEvent;
	}
	
	@Override
	public ScheduledMessage createScheduledMessage(CronTrigger cronTrigger, String eventTemplateName, Integer scheduleOccurrences, ScheduleFrequency frequency, final Person sender,
			Collection<String> recipientTargetNames, final String subject,
			final String messageText, Collection<String> filterDeviceTypes, String incidentId,
			String customPanel, Map<String, String> predicateMap, String domainName, Collection<String> filterDeviceNames) {
		
		// Only builds the message in memory. Nothing is saved or scheduled until it is passed to
		// addScheduledMessage.
		ScheduledMessage scheduledMessage = new ScheduledMessageImpl();
		scheduledMessage.setCronTrigger(cronTrigger);
		// The template gets the trigger's cron expression, so the trigger must be non-null here.
		scheduledMessage.setEventTemplate(createEventTemplate(sender, recipientTargetNames, subject, messageText, filterDeviceTypes, incidentId,
					customPanel, predicateMap, domainName, eventTemplateName, cronTrigger.getCronExpression(), scheduleOccurrences,
					frequency, filterDeviceNames));
		
		return scheduledMessage;
	}
	
	@Override
	public EventTemplate createEventTemplate(final Person sender,
			Collection<String> recipientTargetNames, final String subject,
			final String messageText, Collection<String> filterDeviceTypes, String incidentId,
			String customPanel, Map<String, String> predicateMap, String domainName, String eventTemplateName,
			String cronExpression, Integer scheduleOccurrences, ScheduleFrequency frequency, Collection<String> filterDeviceNames) {
		
		EventTemplate event = new EventTemplateImpl();
		// A new template starts ACTIVE and is dated now.
		event.setCreationDate(new Date());
		event.setStatus(EventStatus.ACTIVE);
		event.setName(eventTemplateName);
		event.setCronExpression(cronExpression);
		event.setScheduleOccurrences(scheduleOccurrences);
		event.setScheduleFrequency(frequency);
		
		// Without a domain name, "messaging" is used. The looked-up domain is dereferenced at
		// once, so the lookup must find one.
		if (domainName == null)
			domainName = "messaging";
		EventDomain eventDomain = getSubscriptionService().getEventDomainByName(domainName, sender);
		event.setDomain(eventDomain);
		event.setDomainName(eventDomain.getName());
		
		// Add relevant commodities.
		List<Object> recipients = new ArrayList<Object>();
		// recipientTargetNames must be non-null. An empty collection still adds an empty
		// "recipients" list.
		for (String name : recipientTargetNames) {
			recipients.add((Object)name);
		}
		event.getEventCommodity().addData("recipients", recipients);
			
		// Subject and payload are added only when StringUtility does not report them empty.
		if (!StringUtility.isEmptyString(subject))
			event.getEventCommodity().addData("subject", subject);
		if (!StringUtility.isEmptyString(messageText))
			event.getEventCommodity().addData("payload", messageText);
		// Without a sender, the template gets no sender, owner or name fields. Organization, first
		// name and last name are added only when present.
		if (sender != null) {
			event.getEventCommodity().addData("sender", (Object)sender.getTargetName());
			event.setSender(sender.getTargetName());
			event.setOwner(sender);
			if(sender.getOrganization() != null)
				event.getEventCommodity().addData("organization", (Object)sender.getOrganization().getName());
			if(sender.getFirstName() != null)
				event.getEventCommodity().addData("firstName", (Object)sender.getFirstName());
			if(sender.getLastName() != null)
				event.getEventCommodity().addData("lastName", (Object)sender.getLastName());
		}
		if (customPanel != null)
			event.getEventCommodity().addData("customPanel",  customPanel);
		// Device-type and device-name filters are added only for non-empty collections. A null or
		// empty one adds no key at all.
		if (filterDeviceTypes != null && filterDeviceTypes.size() > 0) {
			List<Object> deviceTypes = new ArrayList<Object>();
			for (String deviceType : filterDeviceTypes) {
				deviceTypes.add((Object)deviceType);
			}
			event.getEventCommodity().addData("devicefilter", deviceTypes);
		}

		if (filterDeviceNames != null && filterDeviceNames.size() > 0) {
			List<Object> deviceFilters = new ArrayList<Object>();
			for (String deviceType : filterDeviceNames) {
				deviceFilters.add((Object)deviceType);
			}
			event.getEventCommodity().addData("deviceNamefilter", deviceFilters);
		}

		// Two passes are needed because delimiters may appear in any key order. For
		// {"predicate_delimiter_Color": ",", "Color": "red,blue", "size": "L"}, the first pass
		// gives {"color": ","}. The second pass then adds "color" as the list [red, blue] and
		// "size" as "L". Delimiter entries themselves are never added.
		if (predicateMap != null) {
			String predicateName, predicateValue, delimiter;
			
			// Find all the delimiters in the predicate map first
			Map<String,String> delimiterMap = new HashMap<String, String>();
			for (String predicateKey : predicateMap.keySet()) {
				if (!predicateKey.startsWith("predicate_delimiter_"))
					continue;
				// The predicate name is lowercased so it matches the lowercased key looked up in
				// the second pass, whatever the case of either key.
				predicateName = predicateKey.substring("predicate_delimiter_".length()).toLowerCase();
				predicateValue = predicateMap.get(predicateKey);
				delimiterMap.put(predicateName, predicateValue);
			}
			
			for (String predicateKey : predicateMap.keySet()) {
				if (predicateKey.startsWith("predicate_delimiter_"))
					continue;
				predicateValue = predicateMap.get(predicateKey);
				delimiter = delimiterMap.get(predicateKey.toLowerCase());
				// A value that does not contain its delimiter is stored as a single value, not as
				// a one-element list.
				if (delimiter != null && predicateValue.contains(delimiter)) {
					// It's a list of values
					String listPredicateValues[] = predicateValue.split(Pattern.quote(delimiter));
					// Every predicate key is lowercased before it is stored as a commodity field.
					event.getEventCommodity().addData(predicateKey.toLowerCase(), Arrays.asList((Object[])listPredicateValues));
				} else {
					// It's a single predicate value
					event.getEventCommodity().addData(predicateKey.toLowerCase(), predicateValue);
				}
			}
		}
		
		return event;
	}
	
	public SubscriptionService getSubscriptionService() {
	    return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
	    this.subscriptionService = subscriptionService;
	}

	@Override
	public ScheduledMessagesPage getPageOfScheduledMessages(Person owner, PaginationSettings paginationSettings, long orgId) {
		// The DAO returns a page filled with templates, which are replaced here by scheduled
		// messages.
		ScheduledMessagesPage page = getEventTemplateDAO().getPageOfScheduledMessages(owner, paginationSettings, orgId);
		List<ScheduledMessage> eventTemplates = new ArrayList<ScheduledMessage>(page.getEventTemplates().size());
		for(EventTemplate evTemplate:page.getEventTemplates()){
			eventTemplates.add(createScheduledMessage(evTemplate));
		}
		// The template list is cleared only after the loop has converted it, leaving the page
		// holding just the scheduled messages.
		page.getEventTemplates().clear();
		page.setScheduledMessages(eventTemplates);
		return page;
	}

	@Override
	public boolean checkIfTemplateNameExists(String input, Long eventId, Long ownerId) {
		// Delegates the name check to the DAO.
		return getEventTemplateDAO().checkIfTemplateNameExists(input, eventId, ownerId);
	}
	
	@Override
	public EventTemplate getEventTemplate(Long id) {
		return getEventTemplateDAO().getEventTemplateById(id);
	}
	
	@Override
	public void saveOrUpdate(EventTemplate eventTemplate) {
		// Saves the template only. No job or trigger is created or changed.
		getEventTemplateDAO().saveOrUpdate(eventTemplate);
	}
}
