package com.mitebex.apex.model;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.time.SubscriptionTimeframe;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.mitebex.foundation.log.LogProxy;

public class SubscriptionImpl extends TelviRoModelObject implements Subscription
{

   private long id;
   private String name;
   private boolean overrideDeviceTimeframes;
   private boolean ignoreDeviceDelays;
   private boolean overrideDeviceSeverities;
   private long notificationDelay;
   private SubscriptionDomain subscriptionDomain;
   private Set<PredicateValue> predicateValues;
   private Set<SubscriptionRecipient> recipients;
   private String escalationOverride;
   private SubscriptionTimeframe timeFrame;
   private Set<Person> managers;
   private static final int MAX_BRIEF_RECIPIENT_LENGTH = 100;
   private Long webUpdated;
   private Set<OrgDeviceName> deviceNameOverrides;

   private Long deletedId = -1L;

   // Text kept in encoded form and decoded once when the class is loaded
   private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode("")
   };

   /**
    * Decodes the given text by XOR-ing each character with a repeating five value key.
    *
    * @param inEncoded The encoded text.
    * @return The decoded, interned text.
    */
   private static String decode(String inEncoded)
   {
      char[] chars = inEncoded.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
         int key;
         switch (index % 5)
         {
            case 0:
               key = 75;
               break;
            case 1:
               key = 118;
               break;
            case 2:
               key = 109;
               break;
            case 3:
               key = 20;
               break;
            default:
               key = 63;
               break;
         }
         chars[index] = (char)(chars[index] ^ key);
      }
      return new String(chars).intern();
   }	/* end "decode" method */


   /**
    * Default constructor.
    */
   public SubscriptionImpl()
   {
   }

   /**
    * Constructor that sets the subscription domain and takes the override defaults from it.
    *
    * @param inDomain The SubscriptionDomain to whom this Subscription applies.
    */
   public SubscriptionImpl(SubscriptionDomain inDomain)
   {
      super();
      setSubscriptionDomain(inDomain);
      setOverrideDeviceTimeframes(inDomain.getOverrideTimeframeDefault());
      setIgnoreDeviceDelays(inDomain.getIgnoreDeviceDelaysDefault());
      setOverrideDeviceSeverities(inDomain.getOverrideDeviceSeverityDefault());
   }	/* end "SubscriptionImpl" method */

   /**
    * Constructor that sets the subscription domain and timeframe.
    *
    * @param inDomain The SubscriptionDomain to whom this Subscription applies.
    * @param inTimeFrame The timeframe during which this subscription is enabled.
    */
   public SubscriptionImpl(SubscriptionDomain inDomain, SubscriptionTimeframe inTimeFrame)
   {
      this(inDomain);
      setTimeFrame(inTimeFrame);
   }	/* end "SubscriptionImpl" method */

   /**
    * Retrieves the unique Id for this Subscription object type.
    *
    * @return The Id of this object.
    */
   public long getId()
   {
      return id;
   }

   /**
    * Sets the unique Id for this Subscription object type.
    *
    * @param inId The new unique Id for this object.
    */
   public void setId(long inId)
   {
      id = inId;
   }

   /**
    * Returns a boolean value indicating if this object is new.
    *
    * @return True if this object is new, false otherwise.
    */
   public boolean isNew()
   {
      if (getId() == 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }	/* end "isNew" method */

   /**
    * Sets the given String value as the subscription name.
    *
    * @param inName The name of this subscription.
    */
   public void setName(String inName)
   {
      checkLength(STRINGS[3], inName, null, 100);
      name = inName;
   }	/* end "setName" method */

   /**
    * Returns the name of this subscription.
    *
    * @return The subscription name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns a boolean value indicating if the timeframes in this subscription override the
    * timeframes from the device.
    *
    * @return True if the timeframes in this subscription override the devices, false otherwise.
    */
   public boolean isOverrideDeviceTimeframes()
   {
      return overrideDeviceTimeframes;
   }

   /**
    * Sets the given boolean value as the flag that indicates if this timeframes in this subscription
    * should override the timeframes from the device.
    *
    * @param inOverideDeviceTimeframes True if the timeframes in this subscription override the
    *  timeframes from the device, false otherwise.
    */
   public void setOverrideDeviceTimeframes(boolean inOverideDeviceTimeframes)
   {
      overrideDeviceTimeframes = inOverideDeviceTimeframes;
   }

   /**
    * Returns a boolean value indicating if delays in this subscription should override the delays
    * from the device.
    *
    * @return True if the delays in this subscription should override the delays from the device,
    *  false otherwise.
    */
   public boolean isIgnoreDeviceDelays()
   {
      return ignoreDeviceDelays;
   }

   /**
    * Sets the given boolean value as the flag that indicates if this delays in this subscription
    * should override the delays from the device.
    *
    * @param inIgnoreDeviceDelays True if the delays in this subscription should override the
    *  delays from the device, false otherwise.
    */
   public void setIgnoreDeviceDelays(boolean inIgnoreDeviceDelays)
   {
      ignoreDeviceDelays = inIgnoreDeviceDelays;
   }

   /**
    * Returns a boolean value indicating if severities in this subscription should override the
    * severities from the device.
    *
    * @return True if the severities in this subscription should override the severities from
    *  the device, false otherwise.
    */
   public boolean isOverrideDeviceSeverities()
   {
      return overrideDeviceSeverities;
   }

   /**
    * Sets the given boolean value as the flag that indicates if this severities in this subscription
    * should override the severities from the device.
    *
    * @param inOverrideDeviceSeverities True if the severities in this subscription should override
    *  the severities from the device, false otherwise.
    */
   public void setOverrideDeviceSeverities(boolean inOverrideDeviceSeverities)
   {
      overrideDeviceSeverities = inOverrideDeviceSeverities;
   }

   /**
    * Returns the notification delay for this subscription.
    *
    * @return The notification delay for this subscription.
    */
   public long getNotificationDelay()
   {
      return notificationDelay;
   }

   /**
    * Sets the given delay as the notification delay for this subscription.
    *
    * @param inNotificationDelay The notification delay for this subscription.
    */
   public void setNotificationDelay(long inNotificationDelay)
   {
      notificationDelay = inNotificationDelay;
   }

   /**
    * Returns the SubscriptionDomain that owns this Subscription.
    *
    * @return The SubscriptionDomain associated with this Subscription.
    */
   public SubscriptionDomain getSubscriptionDomain()
   {
      return subscriptionDomain;
   }

   /**
    * Returns a boolean value indicating whether this Subscription has a managed
    * SubscriptionDomain.
    *
    * @return True if this Subscription has a managed SubscriptionDomain,
    *         false otherwise.
    */
   public boolean hasManagedSubscriptionDomain()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().isManaged();
      }
      return false;
   }	/* end "hasManagedSubscriptionDomain" method */

   /**
    * Returns a boolean value indicating whether this Subscription has predicates.
    *
    * @return True if this Subscription's SubscriptionDomain has predicates,
    *         false otherwise.
    */
   public boolean hasSubscriptionDomainPredicates()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().hasPredicates();
      }
      return false;
   }	/* end "hasSubscriptionDomainPredicates" method */

   /**
    * Returns the Id associated with the SubscriptionDomain that owns this Subscription.
    *
    * @return The Id associated with this Subscription's Subscription Domain.
    */
   public long getSubscriptionDomainId()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().getId();
      }
      return 0;
   }	/* end "getSubscriptionDomainId" method */

   /**
    * Returns the name of the SubscriptionDomain that owns this Subscription.
    *
    * @return The name associated with this Subscription's Subscription Domain.
    */
   public String getSubscriptionDomainName()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().getName();
      }
      return "";
   }	/* end "getSubscriptionDomainName" method */

   /**
    * Returns the EventDomain associated with this subscription via the associated SubscriptionDomain.
    *
    * @return The EventDomain answered by this subscription.
    */
   public EventDomain getEventDomain()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().getEventDomain();
      }
      return null;
   }	/* end "getEventDomain" method */

   /**
    * Returns the name of the EventDomain associated with this subscription via the associated
    * SubscriptionDomain.
    *
    * @return The name of the EventDomain answered by this subscription.
    */
   public String getEventDomainName()
   {
      if (getEventDomain() != null)
      {
         return getEventDomain().getName();
      }
      return "";
   }	/* end "getEventDomainName" method */

   /**
    * Returns the subscriber associated with the given GroupableRecipient within the Subscription.
    * Note that this method will return null if there is no association between the specified
    * recipient in the subscription.
    *
    * @param inRecipient The GroupableRecipient whose Subscriber is being requested.
    * @return The Subscriber associated with the given GroupableRecipient in the Subscription or
    *  null if none is associated within the Subscription.
    */
   public GroupableRecipient getSubscriberForRecipient(GroupableRecipient inRecipient)
   {
      // Set up the Iterator of SubRecipients for this Subscription
      Iterator subRecipientIterator = getRecipients().iterator();
      // Search the subRecipients for one whose associated Recipient is equal to the
      // given Recipient
      while (subRecipientIterator.hasNext())
      {
         SubscriptionRecipient subscriberRecipient = (SubscriptionRecipient)
                 subRecipientIterator.next();
         if (subscriberRecipient.getRecipient().equals(inRecipient))
         {
            // The subRecipient associated with the given Recipient has been found,
            // return the subscriber
            return (GroupableRecipient)subscriberRecipient.getSubscriber();
         }	/* end if found match for Subscription Recipient array */
      }	/* end while searching for subRecipients */
      // Couldn't find a match
      return null;
   }	/* end "getSubscriberForRecipient" method */

   /**
    * This method is to be used to retrieve the name of the subscriber associated with the
    * given recipient.
    *
    * @param inRecipient The subscribed Recipient whose subscriber name is being requested.
    * @return The name of the subscriber associated with the given recipient or an empty
    *  string if the recipient isn't associated with one.
    */
   public String getSubscriberNameForRecipient(GroupableRecipient inRecipient)
   {
      // Pull the subscriber for the recipient
      GroupableRecipient subscriber = getSubscriberForRecipient(inRecipient);
      // If there is a subscriber associated with the given recipient, return its name
      if (subscriber != null)
      {
         return subscriber.getDisplayName();
      }
      // Otherwise, return an empty string as there weren't any subscribers associated with the
      // specified recipient for this subscription.
      return "";
   }	/* end "getSubscriberNameForRecipient" method */

   /**
    * Sets the given SubscriptionDomain association.
    *
    * @param inSubscriptionDomain The SubscriptionDomain to be set.
    */
   public void setSubscriptionDomain(SubscriptionDomain inSubscriptionDomain)
   {
      subscriptionDomain = inSubscriptionDomain;
   }

   /**
    * Returns the Set of PredicateValues to be associated with this Subscription. Note this method
    * will always answer a valid Set in the event that the predicateValues was never set.
    *
    * @return The Set of PredicateValues associated with this Subscription.
    */
   public Set<PredicateValue> getPredicateValues()
   {
      // Check to ensure the grouping Set of PredicateValues was instantiated properly in the
      // event it was never set
      if (predicateValues == null)
      {
         predicateValues = new HashSet<PredicateValue>();
      }
      return predicateValues;
   }

   /**
    * Returns an Iterator representing all of the PredicateValues associated with this Subscription.
    *
    * @return The Iterator of all of the PredicateValues associated with this Subscription.
    */
   public Iterator<PredicateValue> getPredicateValueIterator()
   {
      return getPredicateValues().iterator();
   }	/* end "getPredicateValueIterator" method */

   /**
    * Returns the Collection of Predicates that are associated with this Subscription's
    * SubscriptionDomain.
    *
    * @return The Collection of Predicates associated with this Subscription's SubscriptionDomain.
    */
   public Collection<Predicate> getPredicates()
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().getPredicates();
      }
      return new HashSet<Predicate>();
   }	/* end "getPredicates" method */

   /**
    * Returns the Predicate associated with the given Identifier from the list of Predicates used
    * by this subscription.
    *
    * @param inPredicateId The Identifier of the Predicate being requested.
    * @return The Predicate associated with the given Identifier from the Predicate used
    *  by this subscription.
    */
   public Predicate getPredicate(long inPredicateId)
   {
      if (getSubscriptionDomain() != null)
      {
         return getSubscriptionDomain().getPredicate(inPredicateId);
      }
      return null;
   }	/* end "getPredicate" method */

   /**
    * Sets the grouping Set of PredicateValues to be associated with this Subscription.
    *
    * @param inPredicateValues The grouping Set of PredicateValues associated with this Subscription.
    */
   public void setPredicateValues(Set<PredicateValue> inPredicateValues)
   {
      predicateValues = inPredicateValues;
   }

   /**
    * Adds the given PredicateValue to the grouping Set of Subscription PredicateValues.
    *
    * @param inPredicateValue The PredicateValue to be added to the grouping Set of
    *    PredicateValues for this Subscription.
    */
   public void addPredicateValue(PredicateValue inPredicateValue)
   {
      // Determine if this PreidcateValue has already been set by checking for an existing
      // predicateValue having the same predicate as the one incoming
      PredicateValue temp = getPredicateValue(inPredicateValue.getPredicate());
      if (temp != null)
      {
         // A corresponding predicateValue was found, update it with the given
         // PredicateValue values
         temp.getValues().clear();
         temp.getValues().addAll(inPredicateValue.getValues());
         temp.setOperatorType(inPredicateValue.getOperatorType());
      } else {
         // This is a newly set PredicateValue, add it to the Set
         getPredicateValues().add(inPredicateValue);
         inPredicateValue.setSubscription(this);
      }	/* end if found predicate value for incoming predicate */
   }	/* end "addPredicateValue" method */

   /**
    * Returns the PredicateValue associated with the given Predicate. This will be null if no
    * values were set to do with this Predicate in the event a never set PredicateValue condition
    * needs to be recognized.
    *
    * @param inPredicate The Predicate whose PredicateValue is being requested.
    * @return The PredicateValue associated with the given Predicate or null if the
    *  given Predicate was never set with values.
    */
   public PredicateValue getPredicateValue(Predicate inPredicate)
   {
      // Iterate through each PredicateValue looking for a match on the given Predicate
      Iterator predicateValueIterator = getPredicateValues().iterator();
      while (predicateValueIterator.hasNext())
      {
         PredicateValue temp = (PredicateValue)predicateValueIterator.next();
         if (temp.getPredicate().equals(inPredicate))
         {
            // A match has been found
            return temp;
         }	/* end if found corresponding PredicateValue */
      }	/* end while searching for appropriate PredicateValue for the given Predicate */
      // No match was found, answer null
      return null;
   }	/* end "getPredicateValue" method */

   /**
    * Returns the String value of the PredicateValue associated with the given Predicate.
    *
    * @param inPredicate The Predicate whose value is being requested.
    * @return The String value assigned to the given Predicate within this Subscription.
    */
   public String getPredicateStringValue(Predicate inPredicate)
   {
      // Retrieve the PredicateValue associated with the given Predicate
      PredicateValue temp = getPredicateValue(inPredicate);
      // A valid PredicateValue object was found, return the string representation of its values
      if (temp != null)
      {
         return temp.getValue();
      } else {
         // The value of the Predicate is null, return an empty String
         return "";
      }	/* end if found PredicateValue */
   }	/* end "getPredicateStringValue" method */


   /**
    * Adds the given SubscriptionRecipient to the grouping Set of Recipients for this Subscription.
    *
    * @param inSubRecipient The SubscriptionRecipient being associated with this Subscription.
    */
   public void addRecipient(SubscriptionRecipient inSubRecipient)
   {
      getRecipients().add(inSubRecipient);
   }	/* end "addRecipient" method */

   /**
    * Sets the given Set of SubscriptionRecipients for this Subscription.
    *
    * @param inRecipients the Set of Recipients associated with this Subscription.
    */
   public void setRecipients(Set<SubscriptionRecipient> inRecipients)
   {
      recipients = inRecipients;
   }	/* end "setRecipients" method */

   /**
    * Returns the Iterator over the SubscriptionRecipients associated with this subscription.
    *
    * @return The Iterator over the SubscriptionRecipients associated with this Subscription.
    */
   public Iterator<SubscriptionRecipient> getRecipientIterator()
   {
      return getRecipients().iterator();
   }	/* end "getRecipientIterator" method */

   /**
    * Returns the Set of Recipients associated with this Subscription.
    *
    * @return The grouping Set of Recipients associated with this Subscription.
    */
   public Set<SubscriptionRecipient> getRecipients()
   {
      if (recipients == null)
      {
         setRecipients(new HashSet<SubscriptionRecipient>());
      }
      return recipients;
   }	/* end "getRecipients" method */

   /**
    * Returns the Collection of recipients within this subscription whose recipient category
    * matches the given one.
    *
    * @param inCategory The RecipientCategory being requested.
    * @return The Collection of recipients of the given RecipientCategory.
    */
   public Collection<GroupableRecipient> getRecipientsForCategory(RecipientCategory inCategory)
   {
      // Set up a collection to hold the matching recipients
      Collection<GroupableRecipient> subscribers = new HashSet<GroupableRecipient>();
      // Iterate through each subscription recipient in the subscription looking for
      // the given recipient category
      Iterator subscriptionRecipientIterator = getRecipients().iterator();
      while (subscriptionRecipientIterator.hasNext())
      {
         SubscriptionRecipient temp = (SubscriptionRecipient)subscriptionRecipientIterator.next();
         // Check to see if this is a match for the given Recipient Category
         if (temp.getRecipientCategory().equals(inCategory))
         {
            subscribers.add((GroupableRecipient)temp.getRecipient());
         }	/* end if found matching Recipient Category */
      }	/* end while searching for subscription recipient for the given Recipient Category */
      return subscribers;
   }	/* end "getRecipientsForCategory" method */

   /**
    * Purges the Subscription of all SubscriptionRecipient subscribers whose associated Recipient is
    * of the given RecipientCategory.
    *
    * @param inCategory The RecipientCategory of SubscriptionRecipients to be purged from this
    *  Subscription.
    */
   public void purgeSubscribersOfCategory(RecipientCategory inCategory)
   {
      // Iterate through each subscription recipient in the subscription looking for
      // the given recipient category
      Iterator subscriptionRecipientIterator = getRecipientIterator();
      while (subscriptionRecipientIterator.hasNext())
      {
         SubscriptionRecipient temp = (SubscriptionRecipient)subscriptionRecipientIterator.next();
         // Check to see if this is a match for the given Recipient Category
         if (temp.getRecipientCategory().equals(inCategory))
         {
            // A match has been found, remove the associated SubscriptionRecipient from the
            // list of SubscriptionRecipients
            subscriptionRecipientIterator.remove();
         }	/* end if found matching Recipient Category */
      }	/* end while searching for subscription recipient for the given Recipient Category */
   }	/* end "purgeSubscribersOfCategory" method */

   /**
    * Purges the Subscription of all associated SubscriptionRecipients.
    */
   public void purgeAllSubscribers()
   {
      // Remove every subscription recipient in the subscription
      Iterator subscriptionRecipientIterator = getRecipientIterator();
      while (subscriptionRecipientIterator.hasNext())
      {
         subscriptionRecipientIterator.next();
         subscriptionRecipientIterator.remove();
      }	/* end while removing subscription recipients */
   }	/* end "purgeAllSubscribers" method */

   /**
    * Given a Collection of Strings representing Recipient Identifiers, remove the
    * corresponding Recipient from the Subscription.
    *
    * @param inRecipientIds The Collection of Strings representing Recipient Identifiers.
    */
   public void removeRecipients(Collection<String> inRecipientIds)
   {
      Iterator recipientIdIterator = inRecipientIds.iterator();
      while (recipientIdIterator.hasNext())
      {
         long temp = Long.parseLong((String)recipientIdIterator.next());
         removeRecipient(temp);
      }
   }	/* end "removeRecipients" method */

   /**
    * Given the Recipient Identifier, remove the corresponding Recipient from the list of Recipients
    * for which this Subscription applies.
    *
    * @param inRecipientId The Recipient Identifier being removed from the list of recipients.
    */
   public void removeRecipient(long inRecipientId)
   {
      // Iterate through each Recipient associated with this Subscription in order to remove the
      // corresponding Recipient matching the given Identifier
      Iterator recipientIterator = getRecipients().iterator();
      while (recipientIterator.hasNext())
      {
         SubscriptionRecipient temp = (SubscriptionRecipient)recipientIterator.next();
         if (temp.getRecipientId() == inRecipientId)
         {
            recipientIterator.remove();
         }	/* end if found match */
      }	/* end while iterating through SubscriptionRecipients */
   }	/* end "removeRecipient" method */

   /**
    * Adds a SubscriptionRecipient for each given GroupableRecipient whose id is among the
    * given selected Recipient ids.
    *
    * @param inRecipients GroupableRecipients available to be assigned to this Subscription
    * @param inSelectedRecipients ids of GroupableRecipients to be assigned to this Subscription
    * @param inSubscriber The subscriber of the subscribedRecipient association
    */
   public void selectRecipients(Collection<GroupableRecipient> inRecipients, Collection<String> inSelectedRecipients, Person inSubscriber)
   {
      // Iterates through the GroupableRecipients to determine if they were selected. If they were selected, create
      // a new SubscriptionRecipient and assign it.
      Iterator<GroupableRecipient> recipientIter = inRecipients.iterator();
      while (recipientIter.hasNext())
      {
         GroupableRecipient eachRecipient = recipientIter.next();
         if (inSelectedRecipients.contains(Long.toString(eachRecipient.getId())))
         {
            getRecipients().add(new SubscriptionRecipientImpl(eachRecipient, inSubscriber));
         }
      }
   }	/* end "selectRecipients" method */
   
   /**
    * Retrieves all the currently available recipients from the list of all recipients presented to this
    * subscription.
    * 
    * @param inReciplients   The collection of possible recipients.
    * @return   The collection of all available recipients.
    */
   public Collection<GroupableRecipient> getAvailableRecipients(Collection<GroupableRecipient> inReciplients)
   {
      HashSet<GroupableRecipient> toReturn = new HashSet<GroupableRecipient>();
      toReturn.addAll(inReciplients);
      toReturn.removeAll(getSubscribedRecipients());
      return toReturn;
   }

   /**
    * Answers the Set of all the currently selected recipients based on all of the recipients presented to
    * this subscription.
    * 
    * @param inRecipients The collection of possible recipients.
    * @return   The Set of all of the selected recipients.
    */
   public Set<GroupableRecipient> getSelectedRecipients(Collection<GroupableRecipient> inRecipients)
   {
      HashSet<GroupableRecipient> toReturn = new HashSet<GroupableRecipient>(getSubscribedRecipients());
      toReturn.retainAll(inRecipients);
      return toReturn;
   }
   
   /**
    * Returns a collection of all of the recipients that are subscribed to this subscription.
    * 
    * @return   A collection of all of the subscribed recipients.
    */
   private Collection<GroupableRecipient> getSubscribedRecipients()
   {
      HashSet<GroupableRecipient> toReturn = new HashSet<GroupableRecipient>();
      Iterator<SubscriptionRecipient> subscriberIterator = getRecipients().iterator();
      while (subscriberIterator.hasNext())
      {
         toReturn.add((GroupableRecipient)subscriberIterator.next().getRecipient());
      }
      return toReturn;
   }	/* end "getSubscribedRecipients" method */

   /**
    * Returns the escalation override for this subscription. This may be null if there is
    * no escalation override for this subscription.
    *
    * @return The escalation override for this subscription.
    */
   public String getEscalationOverride()
   {
      return escalationOverride;
   }	/* end "getEscalationOverride" method */

   /**
    * Sets the given value as the escalation id override for this subscription.
    *
    * @param inOverrideId The identifier associated to the escalation used to override yours.
    */
   public void setEscalationOverride(String inOverrideId)
   {
      checkLength(STRINGS[2], inOverrideId, null, 100);
      // An empty override is stored as null
      if (StringUtility.isEmptyString(inOverrideId))
      {
         escalationOverride = null;
         return;
      }	/* end check for null escalation Id */
      escalationOverride = inOverrideId;
   }	/* end "setEscalationOverride" method */

   /**
    * Answers the SubscriptionTimeFrame associated with this subscription.
    *
    * @return The SubscriptionTimeFrame associated with this subscription.
    */
   public SubscriptionTimeframe getTimeFrame()
   {
      return timeFrame;
   }

   /**
    * Returns a boolean value indicating if this Subscription currently has a SubscriptionTimeframe
    * associated with it.
    *
    * @return True if this Subscription currently has an associated SubscriptionTimeframe.
    */
   public boolean hasTimeFrame()
   {
      if (getTimeFrame() != null)
      {
         return true;
      } else {
         return false;
      }	/* end if check on timeframe */
   }	/* end "hasTimeFrame" method */

   /**
    * Returns the XML string representation of this Subscription's TimeFrame.
    *
    * @return The XML String representation of this Subscription's TimeFrame.
    */
   public String getTimeframeXML()
   {
      if (getTimeFrame() != null)
      {
         return getTimeFrame().toXML();
      } else {
         return "";
      }	/* end if timeframe check */
   }	/* end "getTimeframeXML" method */

   /**
    * Sets the given SubscriptionTimeFrame as the timeframe for this subscription.
    *
    * @param inTimeFrame The SubscriptionTimeFrame to be associated with this subscription.
    */
   public void setTimeFrame(SubscriptionTimeframe inTimeFrame)
   {
      timeFrame = inTimeFrame;
   }

   /**
    * Creates an empty PredicateValue for each Predicate of the associated SubscriptionDomain.
    */
   public void createEmptyPredicateValueList()
   {
      // Retrieve the SubscriptionDomain that has been associated with this subscription
      SubscriptionDomain subscriptionDomain = getSubscriptionDomain();
      if (subscriptionDomain != null)
      {
         // Retrieve each predicate associated with the associated SubscriptionDomain
         Iterator predicateIterator = subscriptionDomain.getPredicates().iterator();
         while (predicateIterator.hasNext())
         {
            Predicate predicate = (Predicate)predicateIterator.next();
            // Build an empty PredicateValue for the predicate
            PredicateValue temp = new PredicateValueImpl(predicate);
            temp.setSubscription(this);
            // Associate this PredicateValue to this Subscription
            getPredicateValues().add(temp);
         }	/* end while iterating through associated predicates */
      }
   }	/* end "createEmptyPredicateValueList" method */


   /**
    * Answers true if the person is subscribed to this subscription.
    *
    * @param inPerson   The Person being checked for subscription participation.
    * @return   True if the Person is subscribed to this Subscription.
    */
   public boolean includesRecipient(Person inPerson)
   {
      // The subscription includes this recipient if the recipient person is in
      // the recipients list.
      return getSubscribedRecipients().contains(inPerson);
   }

   /**
    * Answers true only if the event related to this subscription.
    *
    * @param inEvent   The Event being considered for relation with this subscription.
    * @return   True if the Event is related this Subscription.
    */
   public boolean isRelated(Event inEvent)
   {
      // Checks against the current time
      return isRelated(inEvent, new Date());
   }	/* end "isRelated" method */

   /**
    * Answers true only if the time frame of this subscription is active at the given time.
    *
    * @param inEvent   The Event being considered for relation with this subscription.
    * @param inTime    The time used to determine if this subscription is still active.
    * @return   True if this subscription's time frame is active at the given time.
    */
   public boolean isRelated(Event inEvent, Date inTime)
   {
      return getTimeFrame().isActive(inTime);
   }	/* end "isRelated" method */

   /**
    * Answers the Collection of the objects whose equality helps define uniqueness.
    * Derived classes affect the "equals()" method by redefining this instance method.
    *
    * @return A Collection of the object values that are critical to "equals()".
    */
   public List<Object> registerMyEquates()
   {
      Object[] equateObjects = {getName(), getSubscriptionDomain(), getRecipients()};
      return createEquatesList(equateObjects);
   }	/* end "registerMyEquates" method */

   /**
    * Returns a listing of object values to be required (non-null) to update a persistent
    * object within a data store (RDBMS).
    *
    * @return A list of properties that must not be null.
    */
   public List<Object> registerRequired()
   {
      Object[] reqd = {getName(), getSubscriptionDomain(),
      getTimeFrame()};
      return createRequiredList(reqd);
   }	/* end "registerRequired" method */

   /**
    * This method is a callback for the java.lang.Comparable interface.
    *
    * @param inSubscription The Subscription object to be compared for order.
    * @return A negative value if this object comes first, otherwise 0 or a positive value.
    */
   public int compareTo(Object inSubscription)
   {
      // For comparison, we will use the name of the subscription
      return getName().compareTo(((SubscriptionImpl)inSubscription).getName());
   }	/* end "compareTo" method */

   /**
    * Returns a new Subscription carrying a copy of this subscription's timeframe, its escalation
    * override, device name overrides, copies of its predicate values and its device flags.
    * Recipients are not copied.
    *
    * @return A copy of this object.
    * @exception CloneNotSupportedException May be raised by inheriting objects.
    */
   public Object clone()
           throws CloneNotSupportedException
   {

      Subscription newInstance = new SubscriptionImpl();

      newInstance.setTimeFrame((SubscriptionTimeframe)getTimeFrame().clone());
      newInstance.getTimeFrame().setName(STRINGS[4] + getName());
      newInstance.setEscalationOverride(getEscalationOverride());

      for (OrgDeviceName orgDeviceName : getDeviceNameOverrides())
      {
         newInstance.addDeviceNameOverride(orgDeviceName);
      }


      // No recipients are copied over.
      // Clone over the PredicateValues
      Iterator predicateValueIterator = getPredicateValues().iterator();
      while (predicateValueIterator.hasNext())
      {
         PredicateValue predicateValue = (PredicateValue)predicateValueIterator.next();
         PredicateValueImpl clonePredicateValue = new PredicateValueImpl(predicateValue);
         newInstance.addPredicateValue(clonePredicateValue);
      }	/* end while requesting PredicateValues from the cloning object */
      newInstance.setIgnoreDeviceDelays(isIgnoreDeviceDelays());
      newInstance.setOverrideDeviceSeverities(isOverrideDeviceSeverities());
      newInstance.setOverrideDeviceTimeframes(isOverrideDeviceTimeframes());
      return newInstance;
   }	/* end "clone" method */

   /**
    * Returns a boolean value indicating if this person may see the given subscription, either as
    * a recipient or through permission to manage the subscription domain's subscriptions.
    *
    * @param inManager The person being requested to determine if they can see this Subscription.
    * @return True if this recipient can view this subscription, false otherwise.
    */
   public boolean visibleToRecipient(Person inManager)
   {
      // If the recipient is in the list of subscribed recipients then return true.
      if (includesRecipient(inManager))
      {
         return true;
      }
      // Check if the recipient has permission to manage those subscriptions.
      return getSubscriptionDomain().hasManageSubscriptionPermission(inManager);
   }	/* end "visibleToRecipient" method */

   /**
    * Returns the Long value representing the last instance this object was changed in the Web layer.
    *
    * @return The Long value representing the last instance this object was changed in the Web layer.
    */
   public Long getWebUpdated()
   {
      return webUpdated;
   }	/* end "getWebUpdated" method */

   /**
    * Sets the long value representing the last instance in which this object was changed in the Web.
    *
    * @param inWebUpdated The new long value representing the last instance in which this object
    *  was updated from the Web.
    */
   public void setWebUpdated(Long inWebUpdated)
   {
      webUpdated = inWebUpdated;
   }	/* end "setWebUpdated" method */

   /**
    * Returns a boolean value indicating whether or not this Subscription has
    * been marked as deleted.
    *
    * @return True if this Subscription has been marked as deleted,
    *         false otherwise.
    */
   public boolean getIsDeleted()
   {
      if (getDeletedId() != -1)
      {
         return true;
      }
      return false;
   }	/* end "getIsDeleted" method */

   /**
    * Soft deletes this Subscription if inIsDeleted is true. Otherwise the delete is rolled back
    * and the item can be saved.
    *
    * @param inIsDeleted True if this Subscription needs to be soft deleted,
    *                    false otherwise.
    */
   public void setIsDeleted(boolean inIsDeleted)
   {
      // Determine whether or not the subscription was deleted
      if (inIsDeleted)
      {
         setDeletedId(id);
         // Delete relational references
         setTimeFrame(null);
         getPredicateValues().clear();
         getDeviceNameOverrides().clear();
         getRecipients().clear();
         getManagers().clear();
      } else {
         // Reset the deleted Id to -1 to mark the record as not deleted
         setDeletedId(-1L);
      }	/* end "if" check for setting isDeleted attribute */
   }	/* end "setIsDeleted" method */

   /**
    * Returns the deleted Id, which is -1 unless this Subscription has been soft deleted.
    *
    * @return The deleted Id of this Subscription.
    */
   public Long getDeletedId()
   {
      return deletedId;
   }	/* end "getDeletedId" method */

   /**
    * Sets the deleted Id of this Subscription.
    *
    * @param inDeletedId The deleted Id, or -1 if this Subscription is not deleted.
    */
   public void setDeletedId(Long inDeletedId)
   {
      deletedId = inDeletedId;
   }	/* end "setDeletedId" method */

   /**
    * Returns the Set of Persons who manage this subscription.
    *
    * @return The Set of Persons who manage this subscription.
    */
   public Set<Person> getManagers()
   {
      if (managers == null)
      {
         managers = new HashSet<Person>();
      }
      return managers;
   }	/* end "getManagers" method */

   /**
    * Sets the given Set of Person objects as the managers
    *
    * @param inEmployees The given Set of Person objects.
    */
   public void setManagers(Set<Person> inEmployees)
   {
      managers = inEmployees;
   }	/* end "setManagers" method */

   /**
    * Adds the given person to the managers of this subscription
    *
    * @param inManager The Person to be added to the Set of managers of this subscription.
    */
   public void addManager(Person inManager)
   {
      getManagers().add(inManager);
   }

   /**
    * Returns a boolean value indicating whether the given employee is a manager of this subscription.
    *
    * @param inPerson The employee whose permission to manage this subscription is being requested.
    * @return A boolean value indicating whether the given employee is a manager of this subscription.
    */
   public boolean hasManager(Person inPerson)
   {
      return getManagers().contains(inPerson);
   }	/* end "hasManager" method */

   /**
    * Sets the associated Person list for this Subscription. Keeps only the current managers that
    * are in the given Collection and then adds all of the given People.
    *
    * @param inPersonList The Collection of People to associate with this Subscription.
    */
   public void setManagerList(Collection<Person> inPersonList)
   {
      getManagers().retainAll(inPersonList);
      getManagers().addAll(inPersonList);
   }	/* end "setManagerList" method */

   /**
    * Given a Collection of Person Identifiers, remove the respective Persons from this
    * Subscription's list of managers.
    *
    * @param inPersonIds The Collection of Person identifiers to be removed from this Subscription.
    */
   public void removeManagers(Collection<String> inPersonIds)
   {
      // Set up a temporary collection of managers to be removed from this subscription
      Collection<Person> toBeRemoved = new ArrayList<Person>();
      // Search through each manager associated to the subscription
      Iterator managerIterator = getManagers().iterator();
      while (managerIterator.hasNext())
      {
         Person temp = (Person)managerIterator.next();
         if (inPersonIds.contains(String.valueOf(temp.getId())))
         {
            // Add that manager to the toBeRemoved collection
            toBeRemoved.add(temp);
         }	/* end if found a matching manager */
      }	/* end while searching for matching Person ids */
      // Remove the managers
      getManagers().removeAll(toBeRemoved);
   }	/* end "removeManagers" method */

   /**
    * Returns a String of the display names of this Subscription's managers, cut short and
    * suffixed when it grows past the brief length limit.
    *
    * @return The brief String representation of this Subscription's managers.
    */
   public String getShortManagersString()
   {
      // Set up a StringBuffer to represent the final returnable answer
      StringBuffer toReturn = new StringBuffer();
      // Iterate through each Person Manager of this subscription to construct the
      // replacement phrase.
      Iterator managerIterator = getManagers().iterator();
      while (managerIterator.hasNext())
      {
         Person manager = (Person)managerIterator.next();
         // Append the separator between the different people
         if (toReturn.length() > 0)
         {
            toReturn.append(STRINGS[0]);
         }	/* end if */
         // Add the display name of this Manager
         toReturn.append(manager.getDisplayName());
         // Stop once the names exceed the brief length, leaving room for the suffix
         if (toReturn.length() > (MAX_BRIEF_RECIPIENT_LENGTH - 3))
         {
            break;
         }	/* end if adding this name will push over the maximum length of names */
      }	/* end while iterating through the Person Managers of this Subscription */
      // Cut the names short and add the suffix when the brief length was exceeded
      if (toReturn.length() > (MAX_BRIEF_RECIPIENT_LENGTH - 3))
      {
         return toReturn.substring(0, MAX_BRIEF_RECIPIENT_LENGTH - 3) + STRINGS[1];
      }	/* end if the string has to be cut short */
      return toReturn.toString();
   }	/* end "getShortManagersString" method */

   /**
    * Returns a Comparator that sorts Subscriptions according to their names.
    */
   public static Comparator<Subscription> getSubscriptionNameComparator()
   {
      return new SubscriptionNameComparator();
   }

   /**
    * Returns a Comparator that sorts Subscriptions according to their event domain names.
    */
   public static Comparator<Subscription> getSubscriptionEventComparator()
   {
      return new SubscriptionEventComparator();
   }

   /**
    * Returns a Comparator that sorts Subscriptions according to their SubscriptionDomain names.
    */
   public static Comparator<Subscription> getSubscriptionDomainComparator()
   {
      return new SubscriptionDomainComparator();
   }


   public Set<OrgDeviceName> getDeviceNameOverrides()
   {
      this.setDeviceNameOverrides(this.deviceNameOverrides == null ? new HashSet<OrgDeviceName>() : this.deviceNameOverrides);

      return this.deviceNameOverrides;
   }

   public void purgeDeviceNameOverrides()
   {
      this.getDeviceNameOverrides().clear();
   }

   public void setDeviceNameOverrides(Set<OrgDeviceName> inDeviceNames)
   {
      this.deviceNameOverrides = inDeviceNames;
   }

   public void addDeviceNameOverride(OrgDeviceName inDeviceName)
   {
      if (inDeviceName != null) 
      {
         this.getDeviceNameOverrides().add(inDeviceName);
      }
   }

/**
 * Sorts Subscriptions according to their SubscriptionDomain names.
 */
public static class SubscriptionDomainComparator
implements Comparator<Subscription>
{
	/**
	 * Tests two incoming Subscription domain names to see which should be sorted first.
	 * @param inObject1 The first Subscription to be compared.
	 * @param inObject2	The second Subscription to be compared.
	 * @return int	The subscription comparison.
	 * @throws ClassCastException	One of the objects is null.
	 */
	public int compare(Subscription inObject1, Subscription inObject2)
	{
		// Check to see if an incoming object is null
		if (inObject1 == null
		|| inObject2 == null)
		{
			LogProxy logProxy = new LogProxy(SubscriptionDomainComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		// Compare the two SubscriptionDomain names together, use the String compareTo method.
		return inObject1.getSubscriptionDomain().getName()
										.compareTo(inObject2
											.getSubscriptionDomain().getName());
	}	/* end "compare" method */
}	/* end "SubscriptionDomainComparator" class */

/**
 * Sorts Subscriptions according to their event domain names.
 */
public static class SubscriptionEventComparator
implements Comparator<Subscription>
{
	/**
	 * Compares two Subscription Event Domains together to see which should be sorted first.
	 * @param inObject1 The first Subscription to be compared.
	 * @param inObject2	The second Subscription to be compared.
	 * @return int	The subscription comparison.
	 * @throws ClassCastException	One of the objects is null.
	 */
	public int compare(Subscription inObject1, Subscription inObject2)
	{
		// Check to see if an incoming object is null
		if (inObject1 == null
		|| inObject2 == null)
		{
			LogProxy logProxy = new LogProxy(SubscriptionEventComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		// Compare the two Subscription Event Domain names by means of the String compareTo method.
		return inObject1.getEventDomainName().compareTo(inObject2.getEventDomainName());
	}	/* end "compare" method */
}	/* end "SubscriptionEventComparator" class */

/**
 * Sorts Subscriptions according to their names.
 */
public static class SubscriptionNameComparator
implements Comparator<Subscription>
{
	/**
	 * Tests two incoming Subscription names to see which should be sorted first.
	 * @param inObject1 The first Subscription to be compared.
	 * @param inObject2	The second Subscription to be compared.
	 * @return int	The subscription comparison.
	 * @throws ClassCastException	One of the objects is null.
	 */
	public int compare(Subscription inObject1, Subscription inObject2)
	{
		// Check to see if an incoming object is null
		if (inObject1 == null
		|| inObject2 == null)
		{
			LogProxy logProxy = new LogProxy(SubscriptionNameComparator.class);
			throw new ClassCastException(logProxy.logString(LogMessages.INVALID_PER_NULL_COMPARE, new Object[0]));
		}
		Subscription subscription1 = inObject1;
		// Compare the two Subscription names together, use the String compareTo method.
		return subscription1.getName().compareTo(inObject2.getName());

	}	/* end "compare" method */
}	/* end "SubscriptionNameComparator" class */
}	/* end class */
