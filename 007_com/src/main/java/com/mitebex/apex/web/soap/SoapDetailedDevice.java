/*
 * Flattens a Device into plain values, copied once in the constructor. The fields are protected so
 * that subclasses, such as the email and text pager forms, can expose them through their own
 * getters and setters.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.Device;

public class SoapDetailedDevice {
	protected String targetName;
	protected String name;
	protected boolean active;
	protected boolean isDefault;
	protected SoapUserServiceProvider userServiceProvider;
	protected int delay;
	protected boolean isExternallyOwned;
	protected String priorityThreshold;

	public SoapDetailedDevice(Device device) {
		targetName = device.getNotificationTargetName();
		name = device.getName();
		active = device.isActive();
		isDefault = device.isEmergencyDevice();
		// The provider id becomes its decimal text; for example, id 42 gives "42".
		userServiceProvider = new SoapUserServiceProvider(device.getProvider().getId() + "", device.getProvider().getName());

		delay = device.getDelay();
		isExternallyOwned = device.isExternallyOwned();
		priorityThreshold = device.getPriorityThreshhold().getName();
	}

}
