/*
 * Creates, reads, updates and deletes scheduled messages, each stored as an event template in the
 * template DAO and paired with a cron trigger and job in the persistent Quartz scheduler. Adding
 * or updating saves the template first and then schedules a job whose name is built from the
 * template id; reading rebuilds a ScheduledMessage by looking that trigger and job up again. When
 * a scheduled job runs, injectEvent turns the template into a fresh Event, saves it and hands it
 * to the notification service. Template contents come from createEventTemplate, which packs
 * recipients, text, sender details, tags and free-form data fields into the template's commodity.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.component.communication.CommodityField;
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

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class ScheduledMessagingServiceImpl implements
        ScheduledMessagingService {
	/**
	 * Job and trigger names are built by joining these constants with the template id, and every
	 * add, update, delete and lookup here uses the same joins. Changing either value means jobs
	 * and triggers stored under the old names are no longer found by these methods.
	 */
	public static final String TRIGGER_GROUP_NAME = "";
	public static final String TRIGGER_NAME_PREFIX = "";
	private EventTemplateDAO eventTemplateDAO;
	private NotificationService notificationService;
	private PersistentSchedulerManager persistentScheduleManager;
	private SubscriptionService subscriptionService;
	private EventDAO eventDAO;

	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static {
		// Runs once at class load, so every later use of STRINGS reads already-decoded values.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Decodes by XOR-ing each character with one of five masks, chosen by the character's position
	 * modulo 5. A one-character input is XOR-ed once more before that loop. The result is
	 * interned, so equal decoded values share one String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5b;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 121;
				break;
			case 1:
				mask = 45;
				break;
			case 2:
				mask = 39;
				break;
			case 3:
				mask = 68;
				break;
			default:
				mask = 91;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public EventDAO getEventDAO() {
		return this.eventDAO;
	}

	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	public EventTemplateDAO getEventTemplateDAO() {
		return this.eventTemplateDAO;
	}

	public void setEventTemplateDAO(EventTemplateDAO eventTemplateDAO) {
		this.eventTemplateDAO = eventTemplateDAO;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public PersistentSchedulerManager getPersistentSchedulerManager() {
		return persistentScheduleManager;
	}

	public void setPersistentSchedulerManager(
			PersistentSchedulerManager persistentScheduleManager) {
		this.persistentScheduleManager = persistentScheduleManager;
	}

	/**
	 * Take a newly created scheduledMessage and persist it adding the job and
	 * tigger to the quartz scheduler
	 **/
	public Boolean addScheduledMessage(ScheduledMessage sender) {
		// The template takes its cron expression from the trigger so that the stored record and
		// the scheduler agree on timing.
		EventTemplate eventTemplate = sender.getEventTemplate();
		eventTemplate.setCronExpression(sender.getCronTrigger()
				.getCronExpression());
		// The template is saved before any names are built, because both the job name and the
		// trigger name use its id.
		getEventTemplateDAO().addEventTemplate(eventTemplate);

		JobType job = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		String jobName = job.getName() + TRIGGER_NAME_PREFIX
				+ eventTemplate.getId();

		JobDetail jobDetail = new JobDetail(jobName, job.getGroup(),
				job.getJobClass());
		// The job carries the template id in its data map so that the running job can find the
		// template it belongs to.
		jobDetail.getJobDataMap().put(STRINGS[14], eventTemplate.getId());
		jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(),
				job.getBeanName());

		try {
			// A new TriggerFilter is registered with the scheduler manager on every add, before
			// the trigger names it by listener name.
			getPersistentSchedulerManager().addTriggerListener(new TriggerFilter());
			String triggerName = TRIGGER_NAME_PREFIX + eventTemplate.getId();
			CronTrigger trigger = sender.getCronTrigger();
			trigger.addTriggerListener(STRINGS[12]);
			trigger.setGroup(TRIGGER_GROUP_NAME);
			trigger.setName(triggerName);
			// The stale-trigger strategy stored here is read by the trigger filter under the same
			// key.
			trigger.getJobDataMap().put(
					STRINGS[13],
					TriggerFilterStrategy.STALE_TRIGGER);

			// A trigger whose end time has already passed is rejected by throwing
			// SchedulerException on purpose. It then takes the same path as a real scheduling
			// failure.
			if (trigger.getEndTime() != null
					&& trigger.getEndTime().before(Calendar.getInstance().getTime()))
				throw new SchedulerException();

			getPersistentSchedulerManager().scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			// Any failure removes the template saved above and any job under its name, so no
			// template is left without a schedule; the caller gets false.
			deleteScheduledMessage(eventTemplate.getId());
			return false;
		}
		return true;

	}

	/**
	 * Does nothing when no template has this id. Otherwise the template is deleted first; if
	 * deleting the job then fails, the error is only printed and the template stays deleted.
	 */
	public void deleteScheduledMessage(long jobId) {
		EventTemplate eventTemplate = getEventTemplateDAO()
				.getEventTemplateById(jobId);
		if (eventTemplate != null) {
			getEventTemplateDAO().deleteEventTemplate(eventTemplate);
			JobType job = SchedulableAPEJobs.SCHEDULED_MESSAGE;
			String jobName = job.getName() + TRIGGER_NAME_PREFIX + jobId;

			try {
				getPersistentSchedulerManager().deleteJob(jobName,
						job.getGroup());
			} catch (SchedulerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes only the scheduler job for this template id and leaves the stored template in place.
	 */
	public void deleteScheduleMessageTrigger(long jobId) {
		JobType job = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		String jobName = job.getName() + TRIGGER_NAME_PREFIX + jobId;

		try {
			getPersistentSchedulerManager().deleteJob(jobName, job.getGroup());
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every template owned by the person, each through the id-based delete so that its job
	 * goes too.
	 */
	public void deleteScheduledMessage(Person person) {
		for (EventTemplate eventTemplate : eventTemplateDAO
				.getEventTemplatesByOwner(person)) {
			deleteScheduledMessage(eventTemplate.getId());
		}
	}

	/**
	 * Take a newly created scheduledMessage and persist it replacing the old
	 * one in the quartz scheduler
	 **/
	public Boolean updateScheduledMessage(ScheduledMessage sender) {
		EventTemplate eventTemplate = sender.getEventTemplate();
		eventTemplate.setCronExpression(sender.getCronTrigger()
				.getCronExpression());
		// The template is saved before the end-time check, so it stays saved even when this method
		// returns false.
		getEventTemplateDAO().addEventTemplate(eventTemplate);

		CronTrigger trigger = sender.getCronTrigger();

		JobType job = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		String jobName = job.getName() + TRIGGER_NAME_PREFIX
				+ eventTemplate.getId();

		JobDetail jobDetail = new JobDetail(jobName, job.getGroup(),
				job.getJobClass());
		jobDetail.getJobDataMap().put(STRINGS[14], eventTemplate.getId());
		jobDetail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(),
				job.getBeanName());

		try {
			if (trigger.getEndTime() != null
					&& trigger.getEndTime().before(Calendar.getInstance().getTime()))
				throw new SchedulerException();

			// The old job is deleted before the new one is scheduled under the same name and
			// group, which replaces it.
			getPersistentSchedulerManager().deleteJob(jobName, job.getGroup());
			getPersistentSchedulerManager().scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			// Both a trigger that has already ended and a scheduler failure come back as false,
			// with no rollback of the template save.
			return false;
		}

		return true;

	}

	/**
	 * Get all scheduledMessages for a user
	 * 
	 * @param person
	 */
	public List<ScheduledMessage> getScheduledMessages(Person person) {
		// Each template is turned into a message through the private createScheduledMessage. That
		// method returns null on a scheduler or reflection error, so the list can contain null
		// entries.
		List<EventTemplate> eventTemplates = getEventTemplateDAO()
				.getEventTemplatesByOwner(person);
		List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>();
		for (EventTemplate eventTemplate : eventTemplates) {
			ScheduledMessage scheduledMessage = createScheduledMessage(eventTemplate);
			scheduledMessages.add(scheduledMessage);
		}

		return scheduledMessages;
	}

	/**
	 * 
	 * Get all scheduledMessages
	 */
	public List<ScheduledMessage> getScheduledMessages() {
		// Same conversion as the per-person version, applied to every template the DAO returns.
		List<EventTemplate> eventTemplates = getEventTemplateDAO()
				.getEventTemplates();
		List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>();
		for (EventTemplate eventTemplate : eventTemplates) {
			ScheduledMessage scheduledMessage = createScheduledMessage(eventTemplate);
			scheduledMessages.add(scheduledMessage);
		}

		return scheduledMessages;
	}

	public ScheduledMessage getScheduledMessage(Long id) {
		EventTemplate eventTemplate = this.getEventTemplateDAO()
				.getEventTemplateById(id);
		return createScheduledMessage(eventTemplate);
	}

	/**
	 * Builds the event, saves it through the event DAO, and only then passes it to the
	 * notification service.
	 */
	public void injectEvent(long eventTemplateId) {
		EventTemplate eventTemplate = this.getEventTemplateDAO()
				.getEventTemplateById(eventTemplateId);
		Event event = createEvent(eventTemplate);
		getEventDAO().saveOrUpdateEvent(event);
		getNotificationService().injectEventMessage(event);
	}

	private ScheduledMessage createScheduledMessage(EventTemplate eventTemplate) {
		JobType job = SchedulableAPEJobs.SCHEDULED_MESSAGE;
		ScheduledMessage scheduledMessage = new ScheduledMessageImpl();
		try {
			String triggerName = TRIGGER_NAME_PREFIX + eventTemplate.getId();
			// Looks the trigger up under the same name addScheduledMessage gave it. The cast
			// requires the stored trigger to be a CronTrigger.
			CronTrigger trigger = (CronTrigger) getPersistentSchedulerManager()
					.getTrigger(triggerName, TRIGGER_GROUP_NAME);
			// With no trigger, the message still carries its template but has no trigger, dates or
			// job.
			if (trigger != null) {
				String jobName = job.getName() + TRIGGER_NAME_PREFIX
						+ eventTemplate.getId();
				JobDetail jobDetail = getPersistentSchedulerManager().getJobDetail(
						jobName, job.getGroup());
				Class<?> aJob = (Class<?>) jobDetail.getJobClass();
				scheduledMessage.setCronTrigger(trigger);
				scheduledMessage.setStartDate(trigger.getStartTime());
				scheduledMessage.setEndDate(trigger.getEndTime());
				// A new job instance is made by reflection from the stored job class. This needs
				// an accessible no-argument constructor, and the class must implement
				// ScheduledMessageJob.
				scheduledMessage
						.setJob((ScheduledMessageJob) aJob.newInstance());
			}
			scheduledMessage.setEventTemplate(eventTemplate);
			return scheduledMessage;
		} catch (SchedulerException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions, so callers must handle a null result.
		return null;
	}

	@Override
	public Event createEvent(EventTemplate eventTemplate) {

		Event event = new EventImpl();
		// Each commodity field of the template is cloned into the event's commodity, one field at
		// a time.
		for (Iterator<CommodityField> iterValues = eventTemplate
				.getEventCommodity().getFieldIterator(); iterValues.hasNext();) {
			CommodityField field = iterValues.next();
			event.getEventCommodity().addData(field.clone());
		}

		event.setDomain(eventTemplate.getDomain());
		event.setDomainName(eventTemplate.getDomain().getName());
		event.setCreationDate(eventTemplate.getCreationDate());
		event.setEnhancedMessageId(eventTemplate.getEnhancedMessageId());
		event.setScriptPackageVersion(eventTemplate.getScriptPackageVersion());
		event.setSender(eventTemplate.getSender());
		event.setStatus(eventTemplate.getStatus());
		// The template's domain and that domain's organization must both be non-null, or these
		// calls fail.
		event.setCompanyName(eventTemplate.getDomain().getOrganization()
				.getName());
		event.setCompanyId(eventTemplate.getDomain().getOrganization().getId());
		// Each event gets a new incident id from the notification service, so repeated injections
		// of one template are kept apart.
		event.setIncidentId(getNotificationService()
				.getNewScheduledMessageIncidentId());
		return event;
	}

	@Override
	public ScheduledMessage createScheduledMessage(CronTrigger trigger,
			String templateName, Integer recipientNumber,
			ScheduleFrequency frequency, Person person,
			Collection<String> destinations, String subject, String body,
			Collection<String> tags, String channel, String sourceName,
			Map<String, String> dataRecord, String domainName,
			Collection<String> aggregateFieldNames) {
		ScheduledMessage msg = new ScheduledMessageImpl();
		msg.setCronTrigger(trigger);
		// The template's cron expression is taken from the trigger, the same value
		// addScheduledMessage writes again before saving.
		EventTemplate eventTemplate = createEventTemplate(person, destinations,
				subject, body, tags, channel, sourceName, dataRecord,
				domainName, templateName, trigger.getCronExpression(),
				recipientNumber, frequency, aggregateFieldNames);
		msg.setEventTemplate(eventTemplate);

		return msg;
	}

	@Override
	public EventTemplate createEventTemplate(Person person,
			Collection<String> destinations, String subject, String body,
			Collection<String> tags, String channel, String sourceName,
			Map<String, String> dataRecord, String domainName,
			String templateName, String cronExpression,
			Integer recipientNumber, ScheduleFrequency frequency,
			Collection<String> aggregateFieldNames) {
		EventTemplate eventTemplate = new EventTemplateImpl();
		eventTemplate.setCreationDate(new Date());
		eventTemplate.setStatus(EventStatus.ACTIVE);
		eventTemplate.setName(templateName);
		eventTemplate.setCronExpression(cronExpression);
		eventTemplate.setScheduleOccurrences(recipientNumber);
		eventTemplate.setScheduleFrequency(frequency);

		String domain = domainName;
		// A missing domain name falls back to a fixed default domain, which is resolved for this
		// person.
		if (domain == null)
			domain = STRINGS[4];
		EventDomain domainObj = getSubscriptionService().getEventDomainByName(
				domain, person);
		eventTemplate.setDomain(domainObj);
		eventTemplate.setDomainName(domainObj.getName());

		List<String> recipients = new ArrayList<String>();
		// The destinations must not be null. They are copied into a new list before being stored
		// as one multi-valued field.
		for (String recipient : destinations) {
			recipients.add(recipient);
		}
		eventTemplate.getEventCommodity().addData(
				STRINGS[10], recipients);

		// Subject and body are stored only when StringUtility reports them non-empty.
		if (!StringUtility.isEmptyString(subject))
			eventTemplate.getEventCommodity().addData(
					STRINGS[11],
					subject);

		if (!StringUtility.isEmptyString(body))
			eventTemplate.getEventCommodity().addData(
					STRINGS[2], body);

		// Without a person, the template gets no sender, owner or name and organization fields.
		if (person != null) {
			eventTemplate.getEventCommodity().addData(
					STRINGS[3],
					person.getTargetName());
			eventTemplate.setSender(person.getTargetName());
			eventTemplate.setOwner(person);
			if (person.getOrganization() != null)
				eventTemplate.getEventCommodity().addData(
						STRINGS[1],
						person.getOrganization().getName());
			if (person.getFirstName() != null)
				eventTemplate.getEventCommodity().addData(
						STRINGS[0],
						person.getFirstName());
			if (person.getLastName() != null)
				eventTemplate.getEventCommodity().addData(
						STRINGS[7],
						person.getLastName());
		}
		if (sourceName != null)
			eventTemplate.getEventCommodity().addData(
					STRINGS[6],
					sourceName);

		// Tags and aggregate field names are stored only when the collection is non-null and has
		// at least one entry.
		if (tags != null && tags.size() > 0) {
			List<String> tagValues = new ArrayList<String>();
			for (String tag : tags) {
				tagValues.add(tag);
			}
			eventTemplate.getEventCommodity().addData(
					STRINGS[9], tagValues);
		}

		if (aggregateFieldNames != null && aggregateFieldNames.size() > 0) {
			List<String> aggregateFieldValues = new ArrayList<String>();
			for (String aggregateFieldName : aggregateFieldNames) {
				aggregateFieldValues.add(aggregateFieldName);
			}
			eventTemplate.getEventCommodity().addData(
					STRINGS[8],
					aggregateFieldValues);
		}

		if (dataRecord != null) {
			// prefixed keys carry the token delimiter for the field named by the rest of the key
			Map<String, String> dataFieldNames = new HashMap<String, String>();
			// First pass: every key that starts with the prefix maps the lower-cased rest of the
			// key to a token delimiter. For example, the prefix followed by phones, with value
			// ";", stores ";" under phones.
			for (String key : dataRecord.keySet()) {
				if (key.startsWith(STRINGS[5])) {
					dataFieldNames
							.put(key.substring(STRINGS[5]
									.length()).toLowerCase(), dataRecord
									.get(key));
				}
			}
			// put the rest of the fields into commodity
			for (String key : dataRecord.keySet()) {
				// Second pass: prefixed keys were used up in the first pass and are not stored as
				// fields.
				if (key.startsWith(STRINGS[5])) {
					continue;
				}
				String keyValue = dataRecord.get(key);
				// The delimiter is looked up with the key as given, while the first pass stored
				// lower-cased names. A delimiter therefore applies only to keys that are already
				// lower case.
				String tokenDelimiter = dataFieldNames
						.get(key);
				if (tokenDelimiter != null && keyValue.contains(tokenDelimiter)) {
					// String.split treats the delimiter as a regular expression. Continuing the
					// example, phones with value "a;b" becomes the list [a, b].
					String[] tokens = keyValue.split(tokenDelimiter);
					eventTemplate.getEventCommodity().addData(
							key.toLowerCase(), Arrays.asList(tokens));
					continue;
				}
				// Keys with no delimiter, or whose value does not contain it, are stored as single
				// values under the lower-cased key.
				eventTemplate.getEventCommodity().addData(key.toLowerCase(),
						keyValue);
			}
		}
		return eventTemplate;
	}

	public SubscriptionService getSubscriptionService() {
		return this.subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	@Override
	public ScheduledMessagesPage getPageOfScheduledMessages(Person person,
			PaginationSettings paginationSettings, long totalItemsOld) {
		// The DAO returns a page of templates, and the loop below converts each of them into a
		// message.
		ScheduledMessagesPage scheduledMessagePage = getEventTemplateDAO().getPageOfScheduledMessages(person,
				paginationSettings, totalItemsOld);
		List<ScheduledMessage> scheduledMessages = new ArrayList<ScheduledMessage>(
				scheduledMessagePage.getEventTemplates().size());
		for (EventTemplate eventTemplate : scheduledMessagePage
				.getEventTemplates()) {
			ScheduledMessage scheduledMessage = createScheduledMessage(eventTemplate);
			scheduledMessages.add(scheduledMessage);
		}
		// The page's template list is cleared after conversion, so callers read the page only
		// through its scheduled messages.
		scheduledMessagePage.getEventTemplates().clear();
		scheduledMessagePage.setScheduledMessages(scheduledMessages);
		return scheduledMessagePage;
	}

	@Override
	public boolean checkIfTemplateNameExists(String name, Long id,
			Long organizationId) {
		// Delegates directly to the DAO; the meaning of the id and organization arguments comes
		// from its query.
		return getEventTemplateDAO().checkIfTemplateNameExists(name, id,
				organizationId);
	}

	@Override
	public EventTemplate getEventTemplate(Long id) {
		return getEventTemplateDAO().getEventTemplateById(id);
	}

	@Override
	public void saveOrUpdate(EventTemplate eventTemplate) {
		// Saves the template only, without touching its scheduler job or trigger.
		getEventTemplateDAO().saveOrUpdate(eventTemplate);
	}

}
