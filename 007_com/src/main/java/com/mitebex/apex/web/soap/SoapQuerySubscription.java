/*
 * Builds a SOAP-facing snapshot of a Subscription. The constructor reads the model once and copies
 * its scalar settings. It then turns predicate values, the timeframe's repeating pattern, device
 * name overrides, managers and recipients into the Soap wrapper objects held in its fields. Each
 * collection it reads may be null and then becomes an empty array, so the constructor sets every
 * wrapper field. The getters and setters afterwards expose or replace those wrappers without
 * touching the source Subscription.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.SubscriptionTimeframe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SoapQuerySubscription {

	private Long identifier;
	private String name;
	private SoapPredicates predicates;
	private SoapSubscriptionTimeframe subscriptionTimeframe;
	private SoapDeviceTypeOverrides deviceTypeOverrides;
	private String escalationOverride;
	private long notificationDelay;
	private boolean overrideDeviceSeverity;
	private boolean ignoreDeviceDelays;
	private boolean overrideTimeframe;
	private SoapSupervisorList supervisorList;
	private SoapRecipientList recipientList;
	
	
	
	/**
	 * Expects a non-null subscription whose timeframe, time zone and rule are all set; a missing
	 * link fails with NullPointerException where it is first dereferenced.
	 */
	public SoapQuerySubscription(Subscription subscription) {
		this.identifier	=  subscription.getId();
		this.name = subscription.getName();
		this.escalationOverride = subscription.getEscalationOverride();
		this.notificationDelay =subscription.getNotificationDelay();
		// The model's plural flags for device severities and device timeframes map onto the
		// singular overrideDeviceSeverity and overrideTimeframe fields.
		this.overrideDeviceSeverity = subscription.isOverrideDeviceSeverities(); 
		this.ignoreDeviceDelays = subscription.isIgnoreDeviceDelays();
		this.overrideTimeframe = subscription.isOverrideDeviceTimeframes();
		
		
		// Each predicate value is sorted by its predicate's kind: a text kind goes to the text
		// list and a list kind to the list list. One reporting both kinds lands in both lists, and
		// one reporting neither is dropped.
		Collection<PredicateValue> predicateValues = subscription.getPredicateValues();
		List<SoapTextPredicate> textPredicates = new ArrayList<SoapTextPredicate>();
		List<SoapListPredicate> listPredicates = new ArrayList<SoapListPredicate>();
		if (predicateValues != null) {
			for (PredicateValue predicateValue : predicateValues) {
				if (predicateValue.getPredicate().isTextPredicate()) {
					SoapTextPredicate textPredicate = new SoapTextPredicate(predicateValue);
					textPredicates.add(textPredicate);
				}
				if (predicateValue.getPredicate().isListPredicate()) {
					SoapListPredicate listPredicate = new SoapListPredicate(predicateValue);
					listPredicates.add(listPredicate);
				}
			}
		}
		// The zero-length arrays only carry the element type, and toArray allocates a new array of
		// each list's size. With no predicates, both arrays are empty rather than null.
		SoapTextPredicate[] soapTextPredicate = new SoapTextPredicate[0];
		SoapListPredicate[] soapListPredicate = new SoapListPredicate[0];
		// This local shadows the field of the same name, so setPredicates is the step that
		// actually stores it on this object.
		SoapPredicates predicates = new SoapPredicates(textPredicates.toArray(soapTextPredicate), listPredicates.toArray(soapListPredicate));		
		setPredicates(predicates);
		
		//retrieving the RepeatingPattern for this subscription
		//This assumes that the timeframe's rule is a RepeatingPattern
		SubscriptionTimeframe subscriptionTimeframe = subscription.getTimeFrame();
		// Any other rule type makes this cast throw ClassCastException, and the whole conversion
		// fails.
		RepeatingPattern repeatingPattern = (RepeatingPattern) subscriptionTimeframe.getRule();
		String timeZone = subscriptionTimeframe.getTimeZone().getTimeZone().getName();
		String initialStartDate = repeatingPattern.getInitialStartDateFormattedAsString ();
		// Hours and minutes are joined without padding, so 9 and 5 give "9:5", while 14 and 30
		// give "14:30".
		String initialStartTime = repeatingPattern.getInitialStartDateHours() + ":" + repeatingPattern.getInitialStartDateMinutes();
		Integer initialDurationHours = repeatingPattern.getInitialDurationHours();
		Integer initialDurationMinutes = repeatingPattern.getInitialDurationMinutes(); 
		// Each weekday flag becomes the text "true" or "false", because SoapStringDayList takes
		// strings in order from Sunday to Saturday.
		String sunday = String.valueOf(repeatingPattern.isOnSunday());
		String monday = String.valueOf(repeatingPattern.isOnMonday());
		String tuesday = String.valueOf(repeatingPattern.isOnTuesday());
		String wednesday = String.valueOf(repeatingPattern.isOnWednesday());
		String thursday = String.valueOf(repeatingPattern.isOnThursday());
		String friday = String.valueOf(repeatingPattern.isOnFriday());
		String saturday = String.valueOf(repeatingPattern.isOnSaturday());
		
		SoapStringDayList soapStringDayList = new SoapStringDayList (sunday, monday, tuesday, wednesday, thursday, friday, saturday);
        SoapSubscriptionTimeframe soapSubscriptionTimeframe = new SoapSubscriptionTimeframe(timeZone, initialStartDate, initialStartTime, initialDurationHours, initialDurationMinutes, soapStringDayList);
		setSubscriptionTimeframe(soapSubscriptionTimeframe);

		// Only each override's name is carried over, and the set's iteration order decides the
		// array order.
		Set<OrgDeviceName> orgDeviceNames = subscription.getDeviceNameOverrides();
		List<SoapDeviceTypeOverride> deviceNameOverrides = new ArrayList<SoapDeviceTypeOverride>();
		if (orgDeviceNames != null) {
			for (OrgDeviceName deviceName: orgDeviceNames) {
				deviceNameOverrides.add(new SoapDeviceTypeOverride(deviceName.getName()));
			}
		}
		// Same zero-length array trick as for predicates: a null or empty set still yields an
		// empty array.
		SoapDeviceTypeOverride[] soapDeviceType = new SoapDeviceTypeOverride[0];
		SoapDeviceTypeOverrides deviceOverrides = new SoapDeviceTypeOverrides(deviceNameOverrides.toArray(soapDeviceType));
		setDeviceTypeOverrides(deviceOverrides);
		
		
		//Subscription Supervisors
		
		Set<Person> persons=subscription.getManagers();
		// The array is sized up front from the set, so index i fills each slot exactly once in
		// iteration order. A null set gives a zero-length array.
		SoapSupervisor[] supervisors=new SoapSupervisor[persons != null ? persons.size() : 0];
		if(persons!=null){
		   int i=0;
		   for (Person person :persons) {
		      // Every manager must be a PersonImpl, because getLowerTargetName is read from that
		      // class; any other Person implementation throws ClassCastException.
		      PersonImpl personImpl=(PersonImpl)person;
		      SoapSupervisor temp=new SoapSupervisor();
		      temp.setTargetName( personImpl.getLowerTargetName());
		      supervisors[i]=temp;	
		      i++;
		     }
		 }
		// The list wrapper always receives an array, empty when there are no managers, never null.
		SoapSupervisorList soapSupervisorList =new SoapSupervisorList();
		soapSupervisorList.setSupervisor(supervisors);
		setSupervisorList(soapSupervisorList);
		
		//Subscription Recipients
		
		Set<SubscriptionRecipient> recipients=subscription.getRecipients();
		// Each recipient becomes its category's name as the type and its target's target name,
		// passed type first to match the SoapRecipient constructor.
		List<SoapRecipient> recipientArray= new ArrayList<SoapRecipient>();
		if(recipients!=null){
			 for(SubscriptionRecipient recipient: recipients){
				 String recptName=  recipient.getRecipient().getTargetName();
	             String recptType =recipient.getRecipientCategory().getName();
	             
	             recipientArray.add(new SoapRecipient(recptType,recptName));
			  } 
		    }
		
		// A null or empty recipient set ends up as an empty array inside the list wrapper.
		SoapRecipient[] soapRecipient =new SoapRecipient[0];
		SoapRecipientList soapRecipientList = new SoapRecipientList (recipientArray.toArray(soapRecipient));
		setRecipientList(soapRecipientList);
		
	}
	
	public SoapDeviceTypeOverrides getDeviceTypeOverrides() {
		return deviceTypeOverrides;
	}
	public void setDeviceTypeOverrides(SoapDeviceTypeOverrides deviceTypeOverrides) {
		this.deviceTypeOverrides = deviceTypeOverrides;
	}
	public String getEscalationOverride() {
		return escalationOverride;
	}
	public void setEscalationOverride(String escalationOverride) {
		this.escalationOverride = escalationOverride;
	}
	public Long getIdentifier() {
		return identifier;
	}
	public void setIdentifier(Long identifier) {
		this.identifier = identifier;
	}
	public boolean isIgnoreDeviceDelays() {
		return ignoreDeviceDelays;
	}
	public void setIgnoreDeviceDelays(boolean ignoreDeviceDelays) {
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getNotificationDelay() {
		return notificationDelay;
	}
	public void setNotificationDelay(long notificationDelay) {
		this.notificationDelay = notificationDelay;
	}
	public boolean isOverrideDeviceSeverity() {
		return overrideDeviceSeverity;
	}
	public void setOverrideDeviceSeverity(boolean overrideDeviceSeverity) {
		this.overrideDeviceSeverity = overrideDeviceSeverity;
	}
	public boolean isOverrideTimeframe() {
		return overrideTimeframe;
	}
	public void setOverrideTimeframe(boolean overrideTimeframe) {
		this.overrideTimeframe = overrideTimeframe;
	}
	public SoapPredicates getPredicates() {
		return predicates;
	}
	public void setPredicates(SoapPredicates predicates) {
		this.predicates = predicates;
	}
	public SoapRecipientList getRecipientList() {
		return recipientList;
	}
	public void setRecipientList(SoapRecipientList recipientList) {
		this.recipientList = recipientList;
	}
	public SoapSubscriptionTimeframe getSubscriptionTimeframe() {
		return subscriptionTimeframe;
	}
	public void setSubscriptionTimeframe(SoapSubscriptionTimeframe subscriptionTimeframe) {
		this.subscriptionTimeframe = subscriptionTimeframe;
	}
	public SoapSupervisorList getSupervisorList() {
		return supervisorList;
	}
	public void setSupervisorList(SoapSupervisorList supervisorList) {
		this.supervisorList = supervisorList;
	}
}
