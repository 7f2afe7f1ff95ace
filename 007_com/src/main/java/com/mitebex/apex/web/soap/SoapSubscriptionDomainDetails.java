/*
 * Holds a subscription domain's settings as plain properties: boolean flags, descriptive strings
 * and two nested objects. Boolean fields start false. Strings and nested objects start null until
 * set, so readers must handle null.
 */
package com.mitebex.apex.web.soap;

public class SoapSubscriptionDomainDetails {

	/**
	 * The capital F gives this property a different accessor name from the matching flag in
	 * SoapSubscriptionDefaults, so mapping code must use each class's own spelling.
	 */
	private boolean overrideDeviceTimeFrame;
	private boolean ignoreDeviceDelay;
	/**
	 * This is a yes-or-no flag here, not a delay length.
	 */
	private boolean notificationDelay;
	private boolean oneway;
	/**
	 * Here timeframe is only a boolean flag, unlike the timeframe object held by SoapSchedule.
	 */
	private boolean timeframe;
	private String name;
	private String typeOfManagement;
	private String customPageURL;
	private String description;
	private boolean groupEscalation;
	private boolean overrideDeviceSeverity;
	/**
	 * This field and the next are nested objects that are stored as given. They stay null unless
	 * set.
	 */
	private SoapOverrideDeviceTypes overrideDeviceTypes;
	/**
	 * The defaults repeat three flag names used by this class, but they are stored separately.
	 * Setting ignoreDeviceDelay or overrideDeviceSeverity here does not change the copy in the
	 * defaults, and the reverse is also true.
	 */
	private SoapSubscriptionDefaults subscriptionDefaults;

    public String getCustomPageURL() {
    	return customPageURL;
    }

    public void setCustomPageURL(String customPageURL) {
    	this.customPageURL = customPageURL;
    }

    public String getDescription() {
    	return description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }

    public boolean isGroupEscalation() {
    	return groupEscalation;
    }

    public void setGroupEscalation(boolean groupEscalation) {
    	this.groupEscalation = groupEscalation;
    }

    public boolean isIgnoreDeviceDelay() {
    	return ignoreDeviceDelay;
    }

    public void setIgnoreDeviceDelay(boolean ignoreDeviceDelay) {
    	this.ignoreDeviceDelay = ignoreDeviceDelay;
    }

    public String getName() {
    	return name;
    }

    public void setName(String name) {
    	this.name = name;
    }

    public boolean isNotificationDelay() {
    	return notificationDelay;
    }

    public void setNotificationDelay(boolean notificationDelay) {
    	this.notificationDelay = notificationDelay;
    }

    public boolean isOneway() {
    	return oneway;
    }

    public void setOneway(boolean oneway) {
    	this.oneway = oneway;
    }

    public boolean isOverrideDeviceSeverity() {
    	return overrideDeviceSeverity;
    }

    public void setOverrideDeviceSeverity(boolean overrideDeviceSeverity) {
    	this.overrideDeviceSeverity = overrideDeviceSeverity;
    }

    public boolean isOverrideDeviceTimeFrame() {
    	return overrideDeviceTimeFrame;
    }

    public void setOverrideDeviceTimeFrame(boolean overrideDeviceTimeFrame) {
    	this.overrideDeviceTimeFrame = overrideDeviceTimeFrame;
    }

    public SoapOverrideDeviceTypes getOverrideDeviceTypes() {
    	return overrideDeviceTypes;
    }

    public void setOverrideDeviceTypes(SoapOverrideDeviceTypes overrideDeviceTypes) {
    	this.overrideDeviceTypes = overrideDeviceTypes;
    }

    public SoapSubscriptionDefaults getSubscriptionDefaults() {
    	return subscriptionDefaults;
    }

    public void setSubscriptionDefaults(SoapSubscriptionDefaults subscriptionDefaults) {
    	this.subscriptionDefaults = subscriptionDefaults;
    }

    public boolean isTimeframe() {
    	return timeframe;
    }

    public void setTimeframe(boolean timeframe) {
    	this.timeframe = timeframe;
    }

    public String getTypeOfManagement() {
    	return typeOfManagement;
    }

    public void setTypeOfManagement(String typeOfManagement) {
    	this.typeOfManagement = typeOfManagement;
    }

}
