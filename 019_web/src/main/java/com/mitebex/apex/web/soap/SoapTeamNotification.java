/*
 * Converts a TeamNotification into a SOAP-facing tree holding the team's sub-target name, one
 * status string, the child notifications sorted by category into four arrays, and a response list.
 * The status comes from the statusMap entry keyed by the notification id and is reduced to one
 * value through the statusOverrides table. The same statusMap is passed down to person, team and
 * group children. Team children are built by this same constructor, so the result nests as deep as
 * the notification tree.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoapTeamNotification
{
	private SoapPersonNotification[] user;
	private SoapDeviceNotification[] device;
	private SoapTeamNotification[] team;
	private SoapGroupNotification[] group;
	private String targetName;
	private String status;
	ResponseList[] responseList;
	/**
	 * Maps an audit event name to the status reported for it. Row order is precedence: in
	 * getStatusFromList, earlier rows beat later ones.
	 */
	private final String[][] statusOverrides = {
		{TelviRoAuditEventType.TEAM_DELETED.toString(), "DELETED"},
		{TelviRoAuditEventType.TEAM_RECIPIENT_INACTIVE.toString(), "RECIPIENT_INACTIVE"},
		{TelviRoAuditEventType.TEAM_NO_MEMBERS.toString(), "NO_MEMBERS"},
		{TelviRoAuditEventType.TEAM_CIRCULAR_REFERENCE.toString(), "CIRCULAR_REFERENCE"}
	};

	public SoapTeamNotification(TeamNotification notification, HashMap<Long, List<String>> statusMap)
	{
		targetName = notification.getRecipient().getSubTargetName();
		// A notification with no entry in the map gets a null list here, and so reports OK.
		status = getStatusFromList(notification.getId(), statusMap.get(notification.getId()));
		populateNotificationsLists(notification, statusMap);
		
		// A reply gives a single ResponseList built from this notification; otherwise an empty
		// array is stored, so callers get an empty array rather than null.
		if (notification.getReply() != null)
		{
			ResponseList[] list = new ResponseList[1];
			list[0] = new ResponseList(notification);
			setResponseList(list);
		}
		else 
		{
			ResponseList[] list = new ResponseList[0];
			setResponseList(list);
		}
	}

	/**
	 * Checks each entry in statusList against the override rows from the top. A matching row sets
	 * the status, and reaching the row that holds the current status stops the scan, so only rows
	 * above it can replace it. Example: [TEAM_NO_MEMBERS, TEAM_DELETED] gives NO_MEMBERS, then
	 * DELETED; [TEAM_DELETED, TEAM_NO_MEMBERS] stays DELETED. Entries that match no row change
	 * nothing.
	 */
	private String getStatusFromList(Long id, List<String> statusList)
	{
		String finalStatus = "OK";
		if (statusList != null)
		{
			for (String newStatus : statusList)
			{
				for (String[] status : statusOverrides)
				{
					if (newStatus.equals(status[0]))
					{
						finalStatus = status[1];
						break;
					}
					else if (finalStatus.equals(status[1]))
					{
						break;
					}
				}
			}
		}
		return finalStatus;
	}
	
	private void populateNotificationsLists(TeamNotification notification, HashMap<Long, List<String>> statusMap)
	{
		ArrayList<SoapDeviceNotification> deviceNotifications = new ArrayList<SoapDeviceNotification>();
		ArrayList<SoapPersonNotification> personNotifications = new ArrayList<SoapPersonNotification>();
		ArrayList<SoapTeamNotification> teamNotifications = new ArrayList<SoapTeamNotification>();
		ArrayList<SoapGroupNotification> groupNotifications = new ArrayList<SoapGroupNotification>();
		// Children whose category is none of the four below are dropped without error.
		for (Notification child : notification.getChildren())
		{
			NotificationCategory category = child.getCategory();
			if (category == NotificationCategory.DEVICE)
			{
				deviceNotifications.add(new SoapDeviceNotification((DeviceNotification)child));
			}
			else if (category == NotificationCategory.PERSON)
			{
				personNotifications.add(new SoapPersonNotification((PersonNotification)child, statusMap));
			}
			else if (category == NotificationCategory.TEAM)
			{
				teamNotifications.add(new SoapTeamNotification((TeamNotification)child, statusMap));
			}
			else if (category == NotificationCategory.GROUP)
			{
				groupNotifications.add(new SoapGroupNotification((GroupNotification)child, statusMap));
			}
		}
		// toArray with a zero-length typed array returns a new array of that type, so each field
		// is set even when empty.
		SoapDeviceNotification[] deviceArray= new SoapDeviceNotification[0];
		setDevice(deviceNotifications.toArray(deviceArray));
		SoapPersonNotification[] userArray = new SoapPersonNotification[0];
		setUser(personNotifications.toArray(userArray));
		SoapTeamNotification[] teamArray = new SoapTeamNotification[0];
		setTeam(teamNotifications.toArray(teamArray));
		SoapGroupNotification[] groupArray = new SoapGroupNotification[0];
		setGroup(groupNotifications.toArray(groupArray));
	}
	
	public SoapDeviceNotification [] getDevice() {
		return device;
	}

	public void setDevice(SoapDeviceNotification [] device) {
		this.device = device;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public SoapPersonNotification [] getUser() {
		return user;
	}

	public void setUser(SoapPersonNotification [] user) {
		this.user = user;
	}

	public SoapGroupNotification [] getGroup() {
		return group;
	}

	public void setGroup(SoapGroupNotification [] group) {
		this.group = group;
	}

	public SoapTeamNotification [] getTeam() {
		return team;
	}

	public void setTeam(SoapTeamNotification [] team) {
		this.team = team;
	}

	public void setResponseList(ResponseList[] responseList)
	{
		this.responseList = responseList;
	}

	public ResponseList[] getResponseList()
	{
		return responseList;
	}
}
