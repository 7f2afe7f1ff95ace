package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateContainer;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract for a message with its organization, scenario, launcher, text, domain, priority and
 * delivery flags. Three collections, recipients, responses and monitors, each have add, remove and
 * has methods for single items, plus a set method and a separate setModified method. isComplete
 * and getTotalFillCount are read-only, with no matching setters. The interface also extends
 * PredicateContainer and Comparable.
 */
public interface EnhancedMessage 
	extends PredicateContainer, Comparable
{
	/**
	 * The id can only be read through this interface; no setter is declared.
	 */
	public long getId();
	public long getEventId();
	public void setEventId(long eventId);
	public Scenario getScenario();
	public void setScenario(Scenario scenario);
	public Organization getOrganization();
	public void setOrganization(Organization organization);
	public String getName();
	public void setName(String name);
	public String getDescription();
	public void setDescription(String description);
	public Person getLauncher();
	public void setLauncher(Person launcher);
	public int getAdditionalFillCount();
	public void setAdditionalFillCount(int additionalFillCount);
	public MessageDomain getMessageDomain();
	public void setMessageDomain(MessageDomain messageDomain);
	public String getMessage();
	public void setMessage(String message);
	public boolean isOverrideDeviceHandling();
	public void setOverrideDeviceHandling(boolean overrideDeviceHandling);
	public boolean isNotifyInitiation();
	public void setNotifyInitiation(boolean notifyInitiation);
	public boolean isNotifyConclusion();
	public void setNotifyConclusion(boolean notifyConclusion);
	/**
	 * Unlike the other boolean flags, test mode uses getIs and setIs naming, and escalation
	 * override below uses get rather than is.
	 */
	public boolean getIsTestMode();
	public void setIsTestMode(boolean isTestMode);
	public boolean isUniqueRecipients();
	public void setUniqueRecipients(boolean uniqueRecipients);
	public int getDuration();
	public void setDuration(int duration);
	/**
	 * DurationDisplayType supplies the unit's name and its seconds multiplier, from 60 for MINUTES
	 * to 86400 for DAYS.
	 */
	public DurationDisplayType getDurationDisplay();
	public void setDurationDisplay(DurationDisplayType durationDisplay);
	public NotificationPriority getPriority();
	public void setPriority(NotificationPriority priority);
	public void addRecipient(Recipient recipient);
	/**
	 * Overload that also takes a notification order for the recipient.
	 */
	public void addRecipient(Recipient recipient, int notificationOrder);
	public void addRecipients(Collection<Recipient> recipients);
	public void removeRecipient(Recipient recipient);
	public void removeRecipients(Collection<Recipient> recipients);
	public boolean hasRecipient(Recipient recipient);
	/**
	 * Recipients are held as EnhancedMessageRecipient entries, while the add, remove and has
	 * methods take plain Recipient values.
	 */
	public Set<EnhancedMessageRecipient> getRecipients();
	public List<Recipient> getRecipientsOfType(RecipientCategory category);
	public void setRecipients(Set<EnhancedMessageRecipient> recipients);
	/**
	 * Same parameter type as setRecipients; the two are separate methods that implementers must
	 * each provide.
	 */
	public void setModifiedRecipients(Set<EnhancedMessageRecipient> recipients);
	public void addResponse(EnhancedMessageResponse response);
	public void removeResponse(EnhancedMessageResponse response);
	public boolean hasResponse(EnhancedMessageResponse response);
	/**
	 * Responses are kept in a map with String keys.
	 */
	public Map<String, EnhancedMessageResponse> getResponses();
	public Collection<EnhancedMessageResponse> getOnlyResponses();
	public void setResponses(Map<String, EnhancedMessageResponse> responses);
	public void setModifiedResponses(Map<String, EnhancedMessageResponse> modifiedResponses);
	public void addMonitor(EnhancedMessageMonitor monitor);
	public void removeMonitor(EnhancedMessageMonitor monitor);
	public boolean hasMonitor(EnhancedMessageMonitor monitor);
	public Set<EnhancedMessageMonitor> getMonitors();
	public void setMonitors(Set<EnhancedMessageMonitor> monitors);
	public void setModifiedMonitors(Set<EnhancedMessageMonitor> monitors);
	public SourceNotification getNotification();
	public void setNotification(SourceNotification notification);
	public Person getHalter();
	public void setHalter(Person halter);
	public String getLastActionUser();
	public void setLastActionUser(String lastActionUser);
	public EnhancedMessageCompletionStatus getCompletionStatus();
	public void setCompletionStatus(EnhancedMessageCompletionStatus completionStatus);
	public Date getCompletionTime();
	public void setCompletionTime(Date completionTime);
	public Date getCreationTime();
	public void setCreationTime(Date creationTime);
	/**
	 * The incident id is a String, unlike the long id and event id.
	 */
	public void setIncidentId(String incidentId);
	public String getIncidentId();
	public int getTotalFillCount();
	public boolean isComplete();
	public boolean getEscalationOverride();
	public void setEscalationOverride(boolean escalationOverride);
	/**
	 * Response notification ids are a set of Long, and response counts map each Long key to an
	 * Integer.
	 */
	public void setResponseNotificationIds(Set<Long> responseNotificationIds);
	public Set<Long> getResponseNotificationIds();
	public void setResponseCounts(Map<Long, Integer> responseCounts);
	public Map<Long, Integer> getResponseCounts();
	public boolean isBypassOutboundAuthentication();
	public void setBypassOutboundAuthentication(boolean bypassOutboundAuthentication);
	public Set<OrgDeviceName> getDeviceFilters();
	public void setDeviceFilters(Set<OrgDeviceName> deviceFilters);
}
