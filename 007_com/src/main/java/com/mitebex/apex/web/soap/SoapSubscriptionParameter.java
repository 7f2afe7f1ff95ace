/*
 * Gathers the settings of one subscription into a mutable bean: a name, predicates, a timeframe,
 * device-type overrides, supervisor and recipient lists, and several option values kept as raw
 * strings. Each field has a matching getter and setter and no logic of its own, so any checking or
 * conversion of the values happens in the code that reads them.
 */
package com.mitebex.apex.web.soap;

public class SoapSubscriptionParameter {
	
	/**
	 * Fields have package access and no initial values, so every one is null until set, and
	 * classes in the same package can read or write them without going through the accessors.
	 */
	String name;
	SoapPredicatesParameter predicates;
	SoapSubscriptionTimeframe subscriptionTimeframe;
	SoapDeviceTypeOverridesParameter deviceTypeOverrides;
	/**
	 * These five options are stored as plain strings and never parsed or checked here, so a value
	 * such as "abc" is accepted and held as is.
	 */
	String escalationOverride;
	String notificationDelay;
	String overrideDeviceSeverity;
	String ignoreDeviceDelays;
	String overrideTimeframe;
	SoapSupervisorList supervisorList;
	SoapRecipientList recipientList;
	public SoapDeviceTypeOverridesParameter getDeviceTypeOverrides() {
		return deviceTypeOverrides;
	}
	public void setDeviceTypeOverrides(
			SoapDeviceTypeOverridesParameter deviceTypeOverrides) {
		this.deviceTypeOverrides = deviceTypeOverrides;
	}
	public String getEscalationOverride() {
		return escalationOverride;
	}
	public void setEscalationOverride(String escalationOverride) {
		this.escalationOverride = escalationOverride;
	}
	public String getIgnoreDeviceDelays() {
		return ignoreDeviceDelays;
	}
	public void setIgnoreDeviceDelays(String ignoreDeviceDelays) {
		this.ignoreDeviceDelays = ignoreDeviceDelays;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNotificationDelay() {
		return notificationDelay;
	}
	public void setNotificationDelay(String notificationDelay) {
		this.notificationDelay = notificationDelay;
	}
	public String getOverrideDeviceSeverity() {
		return overrideDeviceSeverity;
	}
	public void setOverrideDeviceSeverity(String overrideDeviceSeverity) {
		this.overrideDeviceSeverity = overrideDeviceSeverity;
	}
	public String getOverrideTimeframe() {
		return overrideTimeframe;
	}
	public void setOverrideTimeframe(String overrideTimeframe) {
		this.overrideTimeframe = overrideTimeframe;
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
	public SoapPredicatesParameter getPredicates() {
		return predicates;
	}
	public void setPredicates(SoapPredicatesParameter predicates) {
		this.predicates = predicates;
	}
}
