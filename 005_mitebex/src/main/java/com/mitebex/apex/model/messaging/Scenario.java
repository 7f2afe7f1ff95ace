/*
 * Declares what a scenario exposes: an organization and message domain, message text, delivery
 * flags, duration, priority, and five member sets (recipients, responses, supervisors, observers
 * and fast-access uses). Each member set has add, remove, has, get, set and setModified methods,
 * so callers can edit one entry at a time or replace the whole set. The interface extends
 * PredicateContainer and raw Comparable, so an implementation also holds predicates and must order
 * scenarios through compareTo(Object). The allowed and selected predicate queries return
 * ScenarioPredicate views rather than plain predicates.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateContainer;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationPriority;

import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;

/**
 * Comparable has no type argument, so implementations get compareTo(Object) and must check the
 * argument's type themselves.
 */
public interface Scenario extends PredicateContainer, Comparable
{
	/**
	 * Only a getter is declared for the id, so code that depends on this interface alone cannot
	 * assign it.
	 */
	public long getId();
	
	public Organization getOrganization();
	
	public void setOrganization(Organization organization);
	
	public String getName();
	
	public void setName(String name);
	
	public String getDescription();
	
	public void setDescription(String description);
	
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
	
	public boolean isUniqueRecipients();
	
	public void setUniqueRecipients(boolean uniqueRecipients);
	
	public int getDuration();
	
	public void setDuration(int duration);
	
	public DurationDisplayType getDurationDisplay();
	
	public void setDurationDisplay(DurationDisplayType durationDisplay);
	
	public NotificationPriority getPriority();
	
	public void setPriority(NotificationPriority priority);
	
	public boolean isComplete();
	
	public void addRecipient(Recipient recipient);
	
	/**
	 * Unlike the one-argument overload, this overload passes an explicit ranking number along with
	 * the recipient.
	 */
	public void addRecipient(Recipient recipient,int ranking);
	
	/**
	 * Bulk forms of add and remove take a whole Collection of Recipient, while the stored entries
	 * are ScenarioRecipient objects.
	 */
	public void addRecipients(Collection<Recipient> recipients);
	
	public void removeRecipient(Recipient recipient);
	
	public void removeRecipients(Collection<Recipient> recipients);
	
	public boolean hasRecipient(Recipient recipient);
	
	public Set<ScenarioRecipient> getRecipients();
	
	/**
	 * Returns ScenarioRecipient entries like getRecipients, but typed as a SortedSet, so callers
	 * can rely on an ordering.
	 */
	public SortedSet<ScenarioRecipient> getSortedRecipients();
	
	public void setRecipients(Set<ScenarioRecipient> recipients);
	
	/**
	 * Takes the same Set<ScenarioRecipient> as setRecipients; the same pairing of set and
	 * setModified repeats for responses, supervisors, observers and fast-access uses.
	 */
	public void setModifiedRecipients(Set<ScenarioRecipient> recipients);
	
	public void addResponse(ScenarioResponse response);
	
	public void removeResponse(ScenarioResponse response);
	
	public boolean hasResponse(ScenarioResponse response);
	
	public Set<ScenarioResponse> getResponses();
	
	public void setResponses(Set<ScenarioResponse> responses);
	
	public void setModifiedResponses(Set<ScenarioResponse> responses);
	
	public void addSupervisor(Person supervisor);
	
	public void removeSupervisor(Person supervisor);
	
	public boolean hasSupervisor(Person supervisor);
	
	public Set<Person> getSupervisors();
	
	public void setSupervisors(Set<Person> supervisors);
	
	public void setModifiedSupervisors(Set<Person> supervisors);
	
	public void addObserver(ScenarioObserver observer);
	
	public void removeObserver(ScenarioObserver observer);
	
	public boolean hasObserver(ScenarioObserver observer);
	
	public Set<ScenarioObserver> getObservers();
	
	public void setObservers(Set<ScenarioObserver> observers);
	
	public void setModifiedObservers(Set<ScenarioObserver> observers);
	
	public void addFastAccessUse(FastAccessScenario fastAccessScenario);
	
	/**
	 * A fast-access use can be added either as a ready FastAccessScenario or as a person plus an
	 * index.
	 */
	public void addFastAccessUse(Person person, int index);
	
	public void removeFastAccessUse(FastAccessScenario fastAccessScenario);
	
	public boolean hasFastAccessUse(FastAccessScenario fastAccessScenario);
	
	/**
	 * The has-checks come in three forms: by FastAccessScenario, by person and index together, or
	 * by person alone for any index.
	 */
	public boolean hasFastAccessUse(Person person, int index);
	
	public boolean hasFastAccessUse(Person person);
	
	public Set<FastAccessScenario> getFastAccessUses();
	
	public void setFastAccessUses(Set<FastAccessScenario> fastAccessUses);
	
	public void setModifiedFastAccessUses(Set<FastAccessScenario> fastAccessUses);
	
	public boolean isVisible();
	
	public void setVisible(boolean visible);
	
	public Set<ScenarioPredicate> getAllowedScenarioPredicates();
	
	/**
	 * Text and list variants split the allowed ScenarioPredicate set by kind, and the by-name
	 * lookup returns a single predicate rather than a set.
	 */
	public Set<ScenarioPredicate> getAllowedTextScenarioPredicates();
	
	public Set<ScenarioPredicate> getAllowedListScenarioPredicates();
	
	public ScenarioPredicate getAllowedScenarioPredicatebyName(String name);
	
	public Set<ScenarioPredicate> getSelectedScenarioPredicates();
	
	/**
	 * Initiation rights are checked for one Person at a time.
	 */
	public boolean canInitiate(Person person);
	
	public boolean getEscalationOverride();
	
	public void setEscalationOverride(boolean escalationOverride);

	/**
	 * Returns the voice message for the Scenario. Can be null if there is no voice message defined yet
	 * @return the voice message
	 */
	public VoiceMessage getVoiceMessage();
	
	/**
	 * Sets the voice message for the Scenario. Can be null if there is no voice message defined.
	 */
	public void setVoiceMessage(VoiceMessage voiceMessage);
	
	/**
	 * Returns the flag that indicates whether the Scenario should bypass out bound authentication
	 * @return bypass flag
	 */
	public boolean isBypassOutboundAuthentication();
	
	/**
	 * Sets the flag that indicates whether the Scenario should bypass out bound authentication
	 * @param bypassOutboundAuthentication bypassOutboundAuthentication flag
	 */
	public void setBypassOutboundAuthentication(boolean bypassOutboundAuthentication);
	
	/**
	 * Return the organization device names that have been filtered out
	 */
	public Set<OrgDeviceName> getDeviceFilters();
	
	/**
	 * Set the organization device names to be filtered out
	 */
	public void setDeviceFilters(Set<OrgDeviceName> orgDeviceNames);
}
