/*
 * Holds three subscription default flags. Each flag is false until set.
 */
package com.mitebex.apex.web.soap;

public class SoapSubscriptionDefaults {

	/**
	 * This property name uses a lowercase f. The domain-details class spells the matching flag
	 * overrideDeviceTimeFrame, so their getters and setters have different names.
	 */
	private boolean overrideDeviceTimeframe;
	private boolean ignoreDeviceDelay;
	private boolean overrideDeviceSeverity;

    public boolean isIgnoreDeviceDelay() {
    	return ignoreDeviceDelay;
    }

    public void setIgnoreDeviceDelay(boolean ignoreDeviceDelay) {
    	this.ignoreDeviceDelay = ignoreDeviceDelay;
    }

    public boolean isOverrideDeviceSeverity() {
    	return overrideDeviceSeverity;
    }

    public void setOverrideDeviceSeverity(boolean overrideDeviceSeverity) {
    	this.overrideDeviceSeverity = overrideDeviceSeverity;
    }

    public boolean isOverrideDeviceTimeframe() {
    	return overrideDeviceTimeframe;
    }

    public void setOverrideDeviceTimeframe(boolean overrideDeviceTimeframe) {
    	this.overrideDeviceTimeframe = overrideDeviceTimeframe;
    }
	
}
