package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.util.HashMap;
import java.util.List;

/**
 * <p>SOAP object for team notification return data.</p>
 */
public class SoapTeamNotification {
	private SoapPersonNotification[] user;
	private SoapDeviceNotification[] device;
	private SoapTeamNotification[] team;
	private SoapGroupNotification[] group;
	private String targetName;
	private String status;
	ResponseList[] responseList;
	
	// This is a 2 dimensional array of the statuses that can be overridden.  The first element is the audit event type
	// The second element is the status that overrides it.  The order that these appear in the constant array is important as the statuses can
	// override each other based on the order.
	private final String[][] statusOverrides = {{TelviRoAuditEventType.TEAM_DELETED.toString(), "DELETED"},
											      {TelviRoAuditEventType.TEAM_RECIPIENT_INACTIVE.toString(), "RECIPIENT_INACTIVE"},
											      {TelviRoAuditEventType.TEAM_NO_MEMBERS.toString(), "NO_MEMBERS"},
												  {TelviRoAuditEventType.TEAM_CIRCULAR_REFERENCE.toString(), "CIRCULAR_REFERENCE"}
	};
	
	/**
	 * Constructor.
	 * 
	 * @param notification Notification to use to populate this bean.
	 * @param dependentStatuses statuses recorded for each notification, keyed by notification id.
	 */
	public SoapTeamNotification(TeamNotification notification, HashMap<Long, List<String>> dependentStatuses) {
		// Both arguments must be non-null. The status map is looked up directly and is also passed
		// unchanged to every nested person, team and group notification.
		this.targetName = notification.getRecipient().getSubTargetName();
		// The status comes only from this notification's own entry in the map. Child statuses do
		// not feed into it.
		this.status = this.getStatusFromList(notification.getId(), dependentStatuses.get(notification.getId()));
		populateNotificationsLists(notification, dependentStatuses);
		
		// Without a reply the list is set to an empty array, so the constructor never leaves
		// responseList null.
		if (notification.getReply() != null) {
			setResponseList(new ResponseList[] { new ResponseList(notification) });
		} else {
			setResponseList(new ResponseList[] { });
		}
	}
	
	/**
	 * Determines the overall status of the notification based on the statuses that have been passed in.
	 * 
	 * @param id the id of the notification
	 * @param statuses the current list of dependencies for this SoapTeamNotification status.
	 * @return the overall status that should be used based on list of statuses passed in.
	 */
	private String getStatusFromList(Long id, List<String> statuses) {
		// A null or empty status list, or one whose entries match no audit event type in
		// statusOverrides, gives "OK".
		String status = "OK";
		if (statuses != null) {
			for (String dependentStatus : statuses) {
				// Earlier rows of statusOverrides win over later ones. With [TEAM_NO_MEMBERS,
				// TEAM_DELETED] the status becomes NO_MEMBERS and then DELETED. With
				// [TEAM_DELETED, TEAM_NO_MEMBERS] it stays DELETED, because the scan for the
				// second entry reaches the DELETED row first and stops.
				for (String[] defaultStatuses : statusOverrides) {
					if (dependentStatus.equals(defaultStatuses[0])) {
						status = defaultStatuses[1];
						break;
					} else if (status.equals(defaultStatuses[1])) {
						// If the current status has already been overridden by an earlier entry
						// of statusOverrides then don't allow a later entry to override it again.
						break;
					}
				}
			}
		}
		
		return status;
	}
	
	/**
	 * This will go through each child notification populating the user, device, team and group arrays with
	 * notifications of the appropriate type.
	 * 
	 * @param notification Notification whose children information need to be added to the arrays.
	 */
	private void populateNotificationsLists(TeamNotification notification, HashMap<Long, List<String>> dependentStatuses) {
		// Children are keyed by device id or recipient id, so two children with the same key keep
		// only the later one. The output arrays follow HashMap iteration order, not child order.
		HashMap<Long, SoapDeviceNotification> device = new HashMap<Long, SoapDeviceNotification>();
		HashMap<Long, SoapPersonNotification> user = new HashMap<Long, SoapPersonNotification>();
		HashMap<Long, SoapTeamNotification> team = new HashMap<Long, SoapTeamNotification>();
		HashMap<Long, SoapGroupNotification> group = new HashMap<Long, SoapGroupNotification>();
		// A child of any other category is skipped. A TEAM child builds a nested
		// SoapTeamNotification, so the result mirrors the depth of the children tree.
		for (Notification notificationChild : notification.getChildren()) {
			NotificationCategory category = notificationChild.getCategory();
			if (category == NotificationCategory.DEVICE) {
				device.put(((DeviceNotification) notificationChild).getDevice().getId(),
					new SoapDeviceNotification((DeviceNotification) notificationChild));
			} else if (category == NotificationCategory.PERSON) {
				user.put(((PersonNotification) notificationChild).getRecipientId(),
					new SoapPersonNotification((PersonNotification) notificationChild, dependentStatuses));
			} else if (category == NotificationCategory.TEAM) {
				team.put(((TeamNotification) notificationChild).getRecipientId(),
					new SoapTeamNotification((TeamNotification) notificationChild, dependentStatuses));
			} else if (category == NotificationCategory.GROUP) {
				group.put(((GroupNotification) notificationChild).getRecipientId(),
					new SoapGroupNotification((GroupNotification) notificationChild, dependentStatuses));
			}
		}
		// Every category array is set even when empty, so these getters are non-null after
		// construction.
		this.setDevice(device.values().toArray(new SoapDeviceNotification[] {}));
		this.setUser(user.values().toArray(new SoapPersonNotification[] {}));
		this.setTeam(team.values().toArray(new SoapTeamNotification[] {}));
		this.setGroup(group.values().toArray(new SoapGroupNotification[] {}));
	}
	
	/**
	 * Retrieves the array of SoapDeviceNotifications contained in this object
	 * 
	 * @return the array of SoapDeviceNotificaitons
	 */
	public SoapDeviceNotification[] getDevice() {
		return device;
	}
	/**
	 * Sets the SoapDeviceNotification array of this object to the device array passed in.
	 * 
	 * @param device SoapDeviceNotifications to set this SoapNotification's SoapDeviceNotifications to.
	 */
	public void setDevice(SoapDeviceNotification[] device) {
		this.device = device;
	}
	/**
	 * Retrieves the overall status of the notification.
	 * 
	 * @return notification status.
	 */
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
	public SoapPersonNotification[] getUser() {
		return user;
	}
	public void setUser(SoapPersonNotification[] user) {
		this.user = user;
	}
	public SoapGroupNotification[] getGroup() {
		return group;
	}
	public void setGroup(SoapGroupNotification[] group) {
		this.group = group;
	}
	/**
	 * Retrieves the team notification array.
	 * 
	 * @return team notification array
	 */
	public SoapTeamNotification[] getTeam() {
		return team;
	}
	/**
	 * This will set the team notification array to the array passed in.
	 *  
	 * @param team The team array to set the team notification list to.
	 */
	public void setTeam(SoapTeamNotification[] team) {
		this.team = team;
	}
	/**
	 * Sets the response list object in the SOAP object to the one passed in.
	 *
	 * @param responseList - Response list to be set
	 */
	public void setResponseList(ResponseList[] responseList) {
		this.responseList = responseList;
	}
	/**
	 * Returns the response list object from the SOAP object.
	 *
	 * @return Response list.
	 */
	public ResponseList[] getResponseList() {
		return responseList;
	}
}
