/*
 * Declares the operations for messages sent on a schedule: adding, updating, listing, paging and
 * deleting ScheduledMessage records, building one from a Quartz CronTrigger plus its message
 * details, and turning an EventTemplate into an Event. The getter and setter pairs expose four
 * collaborators, an EventTemplateDAO, a PersistentSchedulerManager, an EventDAO and a
 * NotificationService, so they can be supplied from outside the implementation.
 */
package com.mitebex.apex.services.scheduling;

import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.ScheduledMessagesPage;
import com.mitebex.apex.dao.hibernate.EventTemplateDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.scheduling.ScheduledMessage;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.services.node.NotificationService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.quartz.CronTrigger;

public interface ScheduledMessagingService {

    public EventTemplateDAO getEventTemplateDAO();

    public void setEventTemplateDAO(EventTemplateDAO eventTemplateDAO);

    public PersistentSchedulerManager getPersistentSchedulerManager();

    public void setPersistentSchedulerManager(PersistentSchedulerManager persistentSchedulerManager);

    public EventDAO getEventDAO();

    public void setEventDAO(EventDAO eventDAO);
    
    public NotificationService getNotificationService();

    public void setNotificationService(NotificationService notificationService);

    /**
     * Reports the outcome as a Boolean; updateScheduledMessage uses the same return type for
     * changes to an existing message.
     */
    public Boolean addScheduledMessage(ScheduledMessage scheduledMessage);

    public void deleteScheduledMessage(long scheduledMessageId);

    /**
     * Overload of the id-based delete that takes a Person instead of a single message id.
     */
    public void deleteScheduledMessage(Person person);

    public Boolean updateScheduledMessage(ScheduledMessage scheduledMessage);

    public List<ScheduledMessage> getScheduledMessages(Person person);

    public List<ScheduledMessage> getScheduledMessages();

    /**
     * Takes only a template id, while createEvent starts from an EventTemplate the caller already
     * holds.
     */
    public void injectEvent(long templateId);

    public Event createEvent(EventTemplate template);

    /**
     * The CronTrigger carries the timing; the rest gives the content, the group names and email
     * addresses to send to, the sender device, the policy, the constants map and the creator.
     */
    public ScheduledMessage createScheduledMessage(CronTrigger trigger, String creatorName, Integer eventDuration,
            ScheduleFrequency recurringness, Person creatorPerson, Collection<String> toGroups, String subject, String body,
            Collection<String> customAttachments, String senderDevice, String policy, Map<String, String> constants,
            String comment, Collection<String> emailAddresses);

    /**
     * toGroups is a single String here but a Collection in createScheduledMessage, so a caller
     * building both must convert between the two forms.
     */
    public EventTemplate createEventTemplate(Person creatorPerson, Collection<String> deviceParams, String templateName,
            String toGroups, Collection<String> customAttachments, String subject, String body, Map<String, String> constants,
            String senderDevice, String policy, String comment, Integer eventDuration, ScheduleFrequency recurringness, Collection<String> emailAddresses);

    /**
     * Returns one page chosen by the PaginationSettings, limited to the given person and tenant
     * id.
     */
    public ScheduledMessagesPage getPageOfScheduledMessages(Person person, PaginationSettings paginationSettings,
            long tenantId);

    public ScheduledMessage getScheduledMessage(Long scheduledMessageId);

    public boolean checkIfTemplateNameExists(String templateName, Long templateId, Long organizationId);

    public EventTemplate getEventTemplate(Long eventTemplateId);

    public void saveOrUpdate(EventTemplate eventTemplate);

    /**
     * Acts only on the trigger of the message with this id, apart from deleteScheduledMessage.
     */
    public void deleteScheduleMessageTrigger(long scheduledMessageId);
}
