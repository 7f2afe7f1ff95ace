/*
 * Models a subscription. It is a named rule tied to a SubscriptionDomain, which supplies the
 * predicates, the managed and permission checks, and the defaults for three device-override flags.
 * The subscription also holds its own predicate values, recipient/subscriber pairs, managers,
 * device name overrides and a timeframe. Collection fields are created lazily by their getters, so
 * methods here reach them through those getters and never see a null set. Reads that depend on the
 * domain fall back to 0, "", null or an empty set when no domain is attached. Deletion is tracked
 * in deletedId, where -1 means live; marking a subscription deleted copies its id there and
 * empties every owned collection and the timeframe.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.time.SubscriptionTimeframe;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriptionImpl extends TelviRoModelObject implements Subscription
{
	/**
	 * Upper bound passed to checkLength for the name and the escalation override, and the width
	 * budget for getShortManagersString.
	 */
	private static final int		MAX_BRIEF_RECIPIENT_LENGTH	= 100;

	private long												id;
	private String											name;
	private boolean											overrideDeviceTimeframes;
	private boolean											ignoreDeviceDelays;
	private boolean											overrideDeviceSeverities;
	private long												notificationDelay;
	private SubscriptionTimeframe				timeFrame;
	private String											escalationOverride;
	private SubscriptionDomain					subscriptionDomain;
	private Set<PredicateValue>					predicateValues;
	private Set<SubscriptionRecipient>	recipients;
	private Set<Person>									managers;
	private Long												webUpdated;


	/**
	 * Orders subscriptions by domain name using case-sensitive String.compareTo, so each
	 * subscription needs a domain with a non-null name. A null argument raises ClassCastException
	 * carrying a logged message rather than NullPointerException.
	 */
	public static class SubscriptionDomainComparator implements Comparator<Subscription>
	{
		public int compare(final Subscription sub1, final Subscription sub2)
		{
			if (sub1 == null || sub2 == null)
			{
				throw new ClassCastException(new LogProxy(SubscriptionDomainComparator.class)
					.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
			}
			else
			{
				return sub1.getSubscriptionDomain().getName().compareTo((sub2.getSubscriptionDomain().getName()));
			}
		}
	}

	/**
	 * Orders by event domain name. For SubscriptionImpl instances a missing domain or event domain
	 * yields "", which sorts before any named one.
	 */
	public static class SubscriptionEventComparator implements Comparator<Subscription>
	{
		public int compare(final Subscription sub1, final Subscription sub2)
		{
			if (sub1 == null || sub2 == null)
			{
				throw new ClassCastException(new LogProxy(SubscriptionNameComparator.class)
					.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
			}
			else
			{
				return sub1.getEventDomainName().compareTo((sub2.getEventDomainName()));
			}
		}
	}

	/**
	 * Orders by subscription name, case-sensitively; both names must be non-null.
	 */
	public static class SubscriptionNameComparator implements Comparator<Subscription>
	{
		public int compare(final Subscription sub1, final Subscription sub2)
		{
			if (sub1 == null || sub2 == null)
			{
				throw new ClassCastException(new LogProxy(SubscriptionNameComparator.class)
					.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
			}
			else
			{
				return sub1.getName().compareTo((sub2.getName()));
			}
		}
	}

	/**
	 * -1 marks a live subscription. setIsDeleted(true) stores the subscription id here, and
	 * getIsDeleted compares against -1.
	 */
	private Long																	deletedId					= Long.valueOf(-1);
	private Set<OrgDeviceName>										deviceNameOverrides;

	public SubscriptionImpl()
	{
		super();
	}

	/**
	 * Requires a non-null domain: its three defaults are read right after it is attached, so a
	 * null domain throws NullPointerException.
	 */
	public SubscriptionImpl(final SubscriptionDomain subDomain)
	{
		super();
		setSubscriptionDomain(subDomain);
		setOverrideDeviceTimeframes(subDomain.getOverrideTimeframeDefault());
		setIgnoreDeviceDelays(subDomain.getIgnoreDeviceDelaysDefault());
		setOverrideDeviceSeverities(subDomain.getOverrideDeviceSeverityDefault());
	}

	public SubscriptionImpl(final SubscriptionDomain parentSubDomain
		, final SubscriptionTimeframe parentDefaultTimeframe)
	{
		// Runs the domain constructor first, so the flag defaults are in place before the
		// timeframe is set.
		this(parentSubDomain);
		setTimeFrame(parentDefaultTimeframe);
	}

	public long getId()
	{
		return id;
	}

	public void setId(final long id)
	{
		this.id = id;
	}

	/**
	 * An id of 0, the field default, means no id has been assigned yet.
	 */
	public boolean isNew()
	{
		return getId() == 0;
	}

	public void setName(final String name)
	{
		// Rejects names longer than MAX_BRIEF_RECIPIENT_LENGTH before the field changes; the exact
		// rule lives in checkLength.
		checkLength("Name", name, null, MAX_BRIEF_RECIPIENT_LENGTH);
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean isOverrideDeviceTimeframes()
	{
		return overrideDeviceTimeframes;
	}

	public void setOverrideDeviceTimeframes(final boolean overrideDeviceTimeframes)
	{
		this.overrideDeviceTimeframes = overrideDeviceTimeframes;
	}

	public boolean isIgnoreDeviceDelays()
	{
		return ignoreDeviceDelays;
	}

	public void setIgnoreDeviceDelays(final boolean ignoreDeviceDelays)
	{
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}

	public boolean isOverrideDeviceSeverities()
	{
		return overrideDeviceSeverities;
	}

	public void setOverrideDeviceSeverities(final boolean overrideDeviceSeverities)
	{
		this.overrideDeviceSeverities = overrideDeviceSeverities;
	}

	public long getNotificationDelay()
	{
		return notificationDelay;
	}

	public void setNotificationDelay(final long notificationDelay)
	{
		this.notificationDelay = notificationDelay;
	}

	public SubscriptionDomain getSubscriptionDomain()
	{
		return subscriptionDomain;
	}

	public boolean hasManagedSubscriptionDomain()
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().isManaged();
		}
		else
		{
			return false;
		}
	}

	public boolean hasSubscriptionDomainPredicates()
	{
		if (getSubscriptionDomain() != null)
		{
			return (getSubscriptionDomain().hasPredicates());
		}
		else
		{
			return false;
		}
	}

	public long getSubscriptionDomainId()
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().getId();
		}
		else
		{
			return 0;
		}
	}

	public String getSubscriptionDomainName()
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().getName();
		}
		else
		{
			return "";
		}
	}

	public EventDomain getEventDomain()
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().getEventDomain();
		}
		else
		{
			return null;
		}
	}

	public String getEventDomainName()
	{
		if (getEventDomain() != null)
		{
			return getEventDomain().getName();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Linear scan of the pairs using equals on the recipient. Returns the first match's subscriber
	 * cast to GroupableRecipient, or null when no pair matches.
	 */
	public GroupableRecipient getSubscriberForRecipient(final GroupableRecipient subscribee)
	{
		for (SubscriptionRecipient subscriptionRecipient : getRecipients())
		{			
			if (subscriptionRecipient.getRecipient().equals(subscribee))
			{
				return (GroupableRecipient)subscriptionRecipient.getSubscriber();
			}
		}
		return null;
	}

	public String getSubscriberNameForRecipient(final GroupableRecipient subscribee)
	{
		GroupableRecipient subscriber = getSubscriberForRecipient(subscribee);
		if (subscriber != null)
		{
			return subscriber.getDisplayName();
		}
		else
		{
			return "";
		}
	}

	public void setSubscriptionDomain(final SubscriptionDomain subscriptionDomain)
	{
		this.subscriptionDomain = subscriptionDomain;
	}

	/**
	 * @return empty set not null
	 */
	public Set<PredicateValue> getPredicateValues()
	{
		// A null passed to setPredicateValues is replaced with a new HashSet on the next access.
		// This lets addPredicateValue, clone and setIsDeleted use the set without null checks.
		if (predicateValues == null)
		{
			predicateValues = new HashSet<PredicateValue>();
		}
		return predicateValues;
	}

	public Iterator<PredicateValue> getPredicateValueIterator()
	{
		return getPredicateValues().iterator();
	}

	/**
	 * @return the subscription domain's predicates, or an empty set if there is no subscription domain
	 */
	public Collection<Predicate> getPredicates()
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().getPredicates();
		}
		else
		{
			return new HashSet<Predicate>();
		}
	}

	/**
	 * @param id of predicate
	 * @return null or predicate found
	 */
	public Predicate getPredicate(final long id)
	{
		if (getSubscriptionDomain() != null)
		{
			return getSubscriptionDomain().getPredicate(id);
		}
		else
		{
			return null;
		}
	}

	public void setPredicateValues(final Set<PredicateValue> predicateValues)
	{
		this.predicateValues = predicateValues;
	}

	public void addPredicateValue(final PredicateValue predicateValue)
	{
		// Keeps one value per predicate. When a value already exists, its values and operator type
		// are overwritten in place and the argument is discarded, so only a newly added value gets
		// its subscription back-reference.
		PredicateValue existingPredicateValue = getPredicateValue(predicateValue.getPredicate());
		if (existingPredicateValue != null)
		{
			existingPredicateValue.getValues().clear();
			existingPredicateValue.getValues().addAll(predicateValue.getValues());
			existingPredicateValue.setOperatorType(predicateValue.getOperatorType());
		}
		else
		{
			getPredicateValues().add(predicateValue);
			predicateValue.setSubscription(this);
		}
	}

	/**
	 * Matches with Predicate.equals, so every stored PredicateValue must have a non-null
	 * predicate.
	 */
	public PredicateValue getPredicateValue(final Predicate predicate)
	{
		for (PredicateValue value : getPredicateValues())
		{
			if (value.getPredicate().equals(predicate))
			{
				return value;
			}
		}
		return null;
	}

	public String getPredicateStringValue(final Predicate predicate)
	{
		PredicateValue predValue = getPredicateValue(predicate);
		if (predValue != null)
		{
			return predValue.getValue();
		}
		else
		{
			return "";
		}
	}

	////////////////////////////////////////////////////////////////////////
	//	Recipient Iterators
	////////////////////////////////////////////////////////////////////////
	public void addRecipient(final SubscriptionRecipient subscriptionRecipient)
	{
		getRecipients().add(subscriptionRecipient);
	}

	public void setRecipients(final Set<SubscriptionRecipient> recipients)
	{
		this.recipients = recipients;
	}

	public Iterator<SubscriptionRecipient> getRecipientIterator()
	{
		return getRecipients().iterator();
	}

	/**
	 * @return empty set if no recipients
	 */
	public Set<SubscriptionRecipient> getRecipients()
	{
		// Same lazy pattern as the predicate values, but installed through setRecipients.
		if (recipients == null)
		{
			setRecipients(new HashSet<SubscriptionRecipient>());
		}
		return recipients;
	}

	/**
	 * @return a collection of recipients if any exists otherwise a empty Collection
	 */
	public Collection<GroupableRecipient> getRecipientsForCategory(final RecipientCategory category)
	{
		Collection<GroupableRecipient> categoryRecipients = new HashSet<GroupableRecipient>();
		for (SubscriptionRecipient subscriptionRecipient : getRecipients())
		{
			// Calls equals on each pair's category, so every pair must report a non-null category
			// or this throws NullPointerException.
			if (subscriptionRecipient.getRecipientCategory().equals(category))
			{
				categoryRecipients.add((GroupableRecipient)subscriptionRecipient.getRecipient());
			}
		}
		return categoryRecipients;
	}

	////////////////////////////////////////////////////////////////////////
	//	Association Methods
	////////////////////////////////////////////////////////////////////////
	public void purgeSubscribersOfCategory(final RecipientCategory category)
	{
		// Removes through the iterator so the set can change during the scan without
		// ConcurrentModificationException.
		Iterator<SubscriptionRecipient> iter = getRecipientIterator();
		while (iter.hasNext())
		{
			SubscriptionRecipient subscriptionRecipient = iter.next();
			if (subscriptionRecipient.getRecipientCategory().equals(category))
			{
				iter.remove();
			}
		}
	}

	public void purgeAllSubscribers()
	{
		// Empties the recipient set in place, keeping the same set instance instead of replacing
		// it.
		Iterator<SubscriptionRecipient> iter = getRecipientIterator();
		while (iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
	}

	public void removeRecipients(final Collection<String> selectedIds)
	{
		for (String id : selectedIds)
		{
			// Each id is parsed as a decimal long. A non-numeric entry throws
			// NumberFormatException after the earlier ids have already been removed.
			removeRecipient(Long.parseLong(id));
		}
	}

	public void removeRecipient(final long id)
	{
		Iterator<SubscriptionRecipient> iter = getRecipients().iterator();
		while (iter.hasNext())
		{
			SubscriptionRecipient subscriptionRecipient = iter.next();
			// Removes every pair with that recipient id, not just the first; pairs with no
			// recipient report id 0.
			if (subscriptionRecipient.getRecipientId() == id)
			{
				iter.remove();
			}
		}
	}

	/**
	 * @param availableRecipients
	 *					the set of users and groups available to subscribe
	 * @param recipientIds
	 *					the ids of the selected recipients
	 */
	public void selectRecipients(final Collection<GroupableRecipient> availableRecipients
		, final Collection<String> recipientIds, final Person subscriber)
	{
		for (GroupableRecipient recipient : availableRecipients)
		{
			// Ids are matched as decimal strings, so recipient 42 is selected by "42" but not by
			// "042".
			if (recipientIds.contains(Long.toString(recipient.getId())))
			{
				getRecipients().add(new SubscriptionRecipientImpl(recipient, subscriber));
			}
		}
	}

	public Collection<GroupableRecipient> getAvailableRecipients(final Collection<GroupableRecipient> availableRecipients)
	{
		// Set difference: with available {A,B,C} and subscribed {B}, the result is {A,C}.
		HashSet<GroupableRecipient> availables = new HashSet<GroupableRecipient>();
		availables.addAll(availableRecipients);
		availables.removeAll(getSubscribedRecipients());
		return availables;
	}

	public Set<GroupableRecipient> getSelectedRecipients(final Collection<GroupableRecipient> availableRecipients)
	{
		// Set intersection: subscribed {B,D} and available {A,B,C} give {B}, so subscribed
		// recipients outside the offered list are left out.
		HashSet<GroupableRecipient> availables = new HashSet<GroupableRecipient>();
		availables.addAll(getSubscribedRecipients());
		availables.retainAll(availableRecipients);
		return availables;
	}

	/**
	 * Builds a fresh set of the recipient side of every pair, dropping the subscribers; duplicates
	 * collapse by equals/hashCode.
	 */
	private Collection<GroupableRecipient> getSubscribedRecipients()
	{
		HashSet<GroupableRecipient> availables = new HashSet<GroupableRecipient>();
		for (SubscriptionRecipient subscribedRecipient : getRecipients())
		{
			availables.add((GroupableRecipient)subscribedRecipient.getRecipient());
		}
		return availables;
	}

	public String getEscalationOverride()
	{
		return escalationOverride;
	}

	public void setEscalationOverride(final String escalationOverride)
	{
		// The length check runs before normalisation. Any value that StringUtility.isEmptyString
		// reports as empty is stored as null, so "no override" is always null.
		checkLength("Escalation Override", escalationOverride, null, MAX_BRIEF_RECIPIENT_LENGTH);
		if (StringUtility.isEmptyString(escalationOverride))
		{
			this.escalationOverride = null;
		}
		else
		{
			this.escalationOverride = escalationOverride;
		}
	}

	public SubscriptionTimeframe getTimeFrame()
	{
		return timeFrame;
	}

	public boolean hasTimeFrame()
	{
		if (getTimeFrame() != null)
		{
			return true;
		}
		return false;
	}

	public String getTimeframeXML()
	{
		if (getTimeFrame() != null)
		{
			return getTimeFrame().toXML();
		}
		// Returns an empty string rather than null when there is no timeframe.
		return "";
	}

	public void setTimeFrame(final SubscriptionTimeframe timeFrame)
	{
		this.timeFrame = timeFrame;
	}

	public void createEmptyPredicateValueList()
	{
		SubscriptionDomain subscriptionDomain = getSubscriptionDomain();
		if (subscriptionDomain != null)
		{
			// Adds one fresh value per domain predicate straight into the set, without the
			// per-predicate merge that addPredicateValue performs. Nothing is added when there is
			// no domain.
			for (Predicate predicate : subscriptionDomain.getPredicates())
			{
				PredicateValue predicateValue = new PredicateValueImpl(predicate);
				predicateValue.setSubscription(this);
				getPredicateValues().add(predicateValue);
			}
		}
	}

	/**
	 * @param person
	 *					the person to check
	 * @return <code>true</code> if the recipients collection contains the given person, else <code>false</code>
	 */
	public boolean includesRecipient(final Person person)
	{
		// Looks the person up among the recipient side of all pairs, relying on Person equality
		// with the GroupableRecipient entries.
		return getSubscribedRecipients().contains(person);
	}

	public boolean visibleToRecipient(final Person person)
	{
		if (includesRecipient(person))
		{
			return true;
		}
		else
		{
			// Falls back to the domain's permission check, which needs a non-null domain.
			return getSubscriptionDomain().hasManageSubscriptionPermission(person);
		}
	}

	public boolean isRelated(final Event event)
	{
		return isRelated(event, new Date());
	}

	public boolean isRelated(final Event event, final Date activeCheckDate)
	{
		// The result comes only from whether the timeframe is active at the given date, and a
		// missing timeframe throws NullPointerException. The one-argument overload checks against
		// the current time.
		return getTimeFrame().isActive(activeCheckDate);
	}

	public List<Object> registerMyEquates()
	{
		// Equality rests on name, domain and recipients, while registerRequired demands name,
		// domain and timeframe.
		return createEquatesList(new Object[] { getName(), getSubscriptionDomain(), getRecipients() });
	}

	public List<Object> registerRequired()
	{
		return createRequiredList(new Object[] { getName(), getSubscriptionDomain(), getTimeFrame() });
	}

	public int compareTo(final Object o)
	{
		// Assumes the argument is a SubscriptionImpl and that this object's name is non-null; any
		// other type throws ClassCastException.
		return getName().compareTo(((SubscriptionImpl)o).getName());
	}

	/**
	 * Copies this subscription with a cloned timeframe named TIMEFRAME-COPY-FROM-subscriptionName.<br/>
	 * Device name overrides are shared with the copy; predicate values are copied.
	 * 
	 * @return a clone of this subscription with cloned timeframe
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Built with the default constructor, so the copy has no id, name, domain, recipients,
		// managers or notification delay. It gets only the fields set below.
		SubscriptionImpl clone = new SubscriptionImpl();
		// Requires a timeframe. The copy's timeframe is renamed, e.g. subscription "Nightly" gives
		// "TIMEFRAME-COPY-FROM-Nightly".
		clone.setTimeFrame((SubscriptionTimeframe)this.getTimeFrame().clone());
		clone.getTimeFrame().setName("TIMEFRAME-COPY-FROM-" + this.getName());
		// we don't clone the name. the clone is normally used to
		// copy one subscription to another.
		clone.setEscalationOverride(this.getEscalationOverride());
		for (OrgDeviceName deviceName : getDeviceNameOverrides())
		{
			clone.addDeviceNameOverride(deviceName);
		}
		for (PredicateValue predicateValue : getPredicateValues())
		{
			// Each predicate value is rebuilt as a new PredicateValueImpl, whereas the device
			// names above are added as the same instances.
			clone.addPredicateValue(new PredicateValueImpl(predicateValue));
		}
		clone.setIgnoreDeviceDelays(this.isIgnoreDeviceDelays());
		clone.setOverrideDeviceSeverities(this.isOverrideDeviceSeverities());
		clone.setOverrideDeviceTimeframes(this.isOverrideDeviceTimeframes());
		return clone;
	}

	public Long getWebUpdated()
	{
		return webUpdated;
	}

	public void setWebUpdated(final Long webUpdated)
	{
		this.webUpdated = webUpdated;
	}

	public boolean getIsDeleted()
	{
		// Any value other than the -1 sentinel counts as deleted.
		if (getDeletedId().longValue() != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void setIsDeleted(final boolean isDeleted)
	{
		if (isDeleted)
		{
			// The id is autoboxed into deletedId, then the timeframe is dropped and all four owned
			// collections are emptied in place. Undeleting restores -1 but not the cleared data.
			setDeletedId(id);
			setTimeFrame(null);
			getPredicateValues().clear();
			getDeviceNameOverrides().clear();
			getRecipients().clear();
			getManagers().clear();
		}
		else
		{
			setDeletedId(-1L);
		}
	}

	public Long getDeletedId()
	{
		return deletedId;
	}

	public void setDeletedId(final Long deletedId)
	{
		this.deletedId = deletedId;
	}

	/**
	 * @return empty set not null
	 */
	public Set<Person> getManagers()
	{
		if (managers == null)
		{
			managers = new HashSet<Person>();
		}
		return managers;
	}

	public void setManagers(final Set<Person> managers)
	{
		this.managers = managers;
	}

	public void addManager(final Person person)
	{
		getManagers().add(person);
	}

	public boolean hasManager(final Person person)
	{
		return getManagers().contains(person);
	}

	public void setManagerList(final Collection<Person> people)
	{
		// retainAll followed by addAll makes the manager set equal to the given people. With
		// managers {A,B} and people {B,C}, A is dropped, B is kept as the existing instance and C
		// is added.
		getManagers().retainAll(people);
		getManagers().addAll(people);
	}

	public void removeManagers(final Collection<String> identifiers)
	{
		// Matches are collected first and removed afterwards so the managers set is not modified
		// while it is being iterated.
		Collection<Person> remove = new ArrayList<Person>();
		for (Person person : getManagers())
		{
			if (identifiers.contains(String.valueOf(person.getId())))
			{
				remove.add(person);
			}
		}
		getManagers().removeAll(remove);
	}

	public String getShortManagersString()
	{
		// Joins display names with ", " and stops adding names once the text passes 97 characters.
		StringBuffer managersString = new StringBuffer();
		for (Person person : getManagers())
		{
			if (managersString.length() > 0)
			{
				managersString.append(", ");
			}
			managersString.append(person.getDisplayName());
			if (managersString.length() > (MAX_BRIEF_RECIPIENT_LENGTH - 3))
			{
				break;
			}
		}
		String result;
		// Longer text is cut to 97 characters plus "...", so the result is at most 100 characters;
		// e.g. a 120-character buffer becomes its first 97 characters followed by "...".
		if (managersString.length() > (MAX_BRIEF_RECIPIENT_LENGTH - 3))
		{
			result = managersString.substring(0, (MAX_BRIEF_RECIPIENT_LENGTH - 3)) + "...";
		}
		else
		{
			result = managersString.toString();
		}
		return result;
	}

	public static Comparator<Subscription> getSubscriptionNameComparator()
	{
		return new SubscriptionNameComparator();
	}

	public static Comparator<Subscription> getSubscriptionEventComparator()
	{
		return new SubscriptionEventComparator();
	}

	public static Comparator<Subscription> getSubscriptionDomainComparator()
	{
		return new SubscriptionDomainComparator();
	}

	/**
	 * @return the deviceNameOverrides
	 */
	public Set<OrgDeviceName> getDeviceNameOverrides()
	{
		// Installs an empty HashSet through the setter on first access, so callers can add to or
		// clear the returned set directly.
		setDeviceNameOverrides(deviceNameOverrides == null ? new HashSet<OrgDeviceName>() : deviceNameOverrides);
		return deviceNameOverrides;
	}

	public void purgeDeviceNameOverrides()
	{
		getDeviceNameOverrides().clear();
	}

	/**
	 * @param deviceNameOverrides
	 *					the deviceNameOverrides to set
	 */
	public void setDeviceNameOverrides(final Set<OrgDeviceName> deviceNameOverrides)
	{
		this.deviceNameOverrides = deviceNameOverrides;
	}

	public void addDeviceNameOverride(final OrgDeviceName deviceNameOverride)
	{
		// Null overrides are ignored rather than stored.
		if (deviceNameOverride != null)
		{
			getDeviceNameOverrides().add(deviceNameOverride);
		}
	}
}
