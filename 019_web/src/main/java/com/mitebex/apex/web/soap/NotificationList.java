/*
 * Flattens an event's notifications into four typed arrays for a SOAP reply. The constructor walks
 * each source notification of the event and sorts its direct children by category into device,
 * person, team and group lists, converting each to its SOAP form. The person, team and group
 * conversions also receive the status map keyed by Long. The lists are then turned into arrays and
 * stored through the setters.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationList {
	
	/**
	 * List of device notifications
	 */
	private SoapDeviceNotification device[];
	
	/**
	 * List of person notifications
	 */
	private SoapPersonNotification user[];
	
	/**
	 * List of team notifications
	 */
	private SoapTeamNotification team[];
	
	/**
	 * List of group notifications
	 */
	private SoapGroupNotification group[];
		
	
	/**
	 * statusMap is not given to device notifications; only the person, team and group conversions
	 * receive it.
	 */
	public NotificationList(Event event, HashMap<Long, List<String>> statusMap) {
		populateNotificationsLists(event, statusMap);
	}
	
	private void populateNotificationsLists(Event event, HashMap<Long, List<String>> statusMap) {
		ArrayList<SoapDeviceNotification> deviceNotifications = new ArrayList<SoapDeviceNotification>();
		ArrayList<SoapPersonNotification> personNotifications = new ArrayList<SoapPersonNotification>();
		ArrayList<SoapTeamNotification> teamNotifications = new ArrayList<SoapTeamNotification>();
		ArrayList<SoapGroupNotification> groupNotifications = new ArrayList<SoapGroupNotification>();
		
		for(SourceNotification sourceNotification : event.getSourceNotifications()) {
			// Only the immediate children of each source notification are visited, not their own
			// children; order follows the source notifications first, then each one's children.
			for(Notification child : sourceNotification.getChildren()) {
				NotificationCategory category = child.getCategory();
				// Categories other than these four are dropped without notice, and each cast
				// relies on the category agreeing with the child's class.
				if(category == NotificationCategory.DEVICE) {
					deviceNotifications.add(new SoapDeviceNotification((DeviceNotification)child));
				} else if(category == NotificationCategory.PERSON) {
					personNotifications.add(new SoapPersonNotification((PersonNotification)child, statusMap));
				} else if(category == NotificationCategory.TEAM) {
					teamNotifications.add(new SoapTeamNotification((TeamNotification)child, statusMap));
				} else if(category == NotificationCategory.GROUP) {
					groupNotifications.add(new SoapGroupNotification((GroupNotification)child, statusMap));
				}
			}
		}
		
		// Zero-length arrays act only as type tokens for toArray, so each field ends up a non-null
		// array, empty when the event has no notifications of that kind.
		SoapDeviceNotification d[] = new SoapDeviceNotification[0];
		setDevice(deviceNotifications.toArray(d));
		
		SoapPersonNotification p[] = new SoapPersonNotification[0];
		setUser(personNotifications.toArray(p));
		
		SoapTeamNotification t[] = new SoapTeamNotification[0];
		setTeam(teamNotifications.toArray(t));
		
		SoapGroupNotification g[] = new SoapGroupNotification[0];
		setGroup(groupNotifications.toArray(g));

	}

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
