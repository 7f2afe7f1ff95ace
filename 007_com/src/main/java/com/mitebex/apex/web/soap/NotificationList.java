/*
 * Flattens an event's notifications into four arrays for a SOAP reply: device, person, team and
 * group. It reads the children of each source notification and wraps each child according to its
 * category. The statusMap of audit entries per notification is passed to the person, team and
 * group wrappers, but not to the device wrapper.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.util.HashMap;
import java.util.List;

public class NotificationList {

	/**
	 * All four arrays are set by the constructor and are never null afterwards; a category with no
	 * notifications gives an empty array.
	 */
	private SoapDeviceNotification[] device;
	private SoapPersonNotification[] user;
	private SoapTeamNotification[] team;
	private SoapGroupNotification[] group;

	
	public NotificationList(Event e, HashMap <Long,List<String>> statusMap) {
		this.populateNotificationsLists(e, statusMap);
	}
	
	/**
	 * Each category has its own map, keyed by device id or recipient id. A later child with the
	 * same key replaces the earlier one, even when it comes from a different source notification.
	 * Children whose category is none of the four are dropped.
	 */
	private void populateNotificationsLists(Event e, HashMap <Long,List<String>> statusMap) {
		
		HashMap<Long, SoapDeviceNotification> deviceNotifications = new HashMap<Long, SoapDeviceNotification>();
		HashMap<Long, SoapPersonNotification> personNotifications = new HashMap<Long, SoapPersonNotification>();
		HashMap<Long, SoapTeamNotification> teamNotifications = new HashMap<Long, SoapTeamNotification>();
		HashMap<Long, SoapGroupNotification> groupNotifications = new HashMap<Long, SoapGroupNotification>();

		for (SourceNotification sourceNotification : e.getSourceNotifications()) {
			for (Notification child : sourceNotification.getChildren()) {
				NotificationCategory category = child.getCategory();

				if (category==NotificationCategory.DEVICE) {
					// Device notifications are keyed by the device's own id rather than by a
					// recipient id.
					deviceNotifications.put(((DeviceNotification)child).getDevice().getId(), new SoapDeviceNotification((DeviceNotification)child));
				}
				else if (category == NotificationCategory.PERSON) {
					personNotifications.put(((PersonNotification)child).getRecipientId(), new SoapPersonNotification((PersonNotification)child, statusMap));
				}
				else if (category == NotificationCategory.TEAM) {
					teamNotifications.put(((TeamNotification)child).getRecipientId(), new SoapTeamNotification((TeamNotification)child, statusMap));
				}
				else if (category == NotificationCategory.GROUP) {
					groupNotifications.put(((GroupNotification)child).getRecipientId(), new SoapGroupNotification((GroupNotification)child, statusMap));
				}
			}
		}
		// The zero-length arrays only supply the runtime type for toArray. Element order follows
		// each HashMap, not the order of the event's notifications.
		SoapDeviceNotification[] d = new SoapDeviceNotification[0];
		this.setDevice(deviceNotifications.values().toArray(d));
		SoapPersonNotification[] p = new SoapPersonNotification[0];
		this.setUser(personNotifications.values().toArray(p));
		SoapTeamNotification[] t = new SoapTeamNotification[0];
		this.setTeam(teamNotifications.values().toArray(t));
		SoapGroupNotification[] g = new SoapGroupNotification[0];
		this.setGroup(groupNotifications.values().toArray(g));
		
	}

	/* SETS AND GETS */

	public void setUser(SoapPersonNotification[] user) {
		this.user = user;
	}

	public SoapPersonNotification[] getUser() {
		return user;
	}

	public SoapDeviceNotification[] getDevice() {
		return device;
	}

	public void setDevice(SoapDeviceNotification[] device) {
		this.device = device;
	}

	public SoapGroupNotification[] getGroup() {
		return group;
	}

	public void setGroup(SoapGroupNotification[] group) {
		this.group = group;
	}

	public SoapTeamNotification[] getTeam() {
		return team;
	}

	public void setTeam(SoapTeamNotification[] team) {
		this.team = team;
	}


}
