/*
 * Builds a response view of one group notification: its recipient's target name, one status
 * derived from audit event names looked up by notification id, an optional future notification
 * time, one entry per child team notification, and a response list. The same id-to-event-names map
 * is also passed to each SoapTeamNotification built from the children. All the work happens in the
 * constructor, and the setters only replace fields afterwards.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SoapGroupNotification {

    private SoapTeamNotification[] team;
    private String targetName;
    private String status;
    private String futureNotificationTime;
    ResponseList[] responseList;


    // Each entry: audit event type, reported status, whether a future notification time applies
    private final String[][] statusOverrides = {
            {TelviRoAuditEventType.GROUP_DELETED.toString(), "DELETED", "False"},
            {TelviRoAuditEventType.GROUP_NOTIFY_NO_ACTIVE_TEAM.toString(), "NO_ACTIVE_TEAM", "False"},
            {TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE.toString(), "NO_ACTIVE_TEAM", "True"},
            {TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE.toString(), "NO_TEAM_FOR_SCHEDULE", "False"},
            {TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM.toString(), "NO_TEAM", "False"},
            {TelviRoAuditEventType.GROUP_CIRCULAR_REFERENCE.toString(), "CIRCULAR_REFERENCE", "False"}
    };

    public SoapGroupNotification(GroupNotification notification, HashMap<Long, List<String>> notificationStatusMap) {
        setTargetName(notification.getRecipient().getTargetName());
        // A notification id absent from the map yields null here, which leaves the status as OK.
        setStatus(getStatusFromList(notification, notification.getId(), notificationStatusMap.get(notification.getId())));
        populateNotificationsLists(notification, notificationStatusMap);
        // The response list is never null: it has one entry when the notification has a reply,
        // otherwise it is an empty array.
        if (notification.getReply() != null) {
            ResponseList[] list = new ResponseList[1];
            list[0] = new ResponseList(notification);
            setResponseList(list);
        } else {
            ResponseList[] list = new ResponseList[0];
            setResponseList(list);
        }
    }

    /**
     * Starts at OK and checks each event name against the override rows in table order. A match
     * sets the status and the future time, while reaching the row that already holds the current
     * status stops the scan, so earlier rows take precedence. For example, GROUP_NOTIFY_NO_TEAM
     * then GROUP_DELETED ends as DELETED, and the reverse order also ends as DELETED. Names that
     * match no row change nothing.
     */
    private String getStatusFromList(GroupNotification notification, Long notificationId, List<String> list) {
        // Times are rendered in GMT as day/month/year with a 12-hour clock and an AM/PM marker.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String finalStatus = "OK";
        if (list != null) {
            for (String newStatus : list) {
                for (String[] status : statusOverrides) {
                    if (newStatus.equals(status[0])) {
                        finalStatus = status[1];
                        String futureDate = null;
                        // The time is reported only for rows flagged True and only when a target
                        // date exists; otherwise a matching row resets it to null.
                        if (Boolean.parseBoolean(status[2]) && notification.getTargetDate() != null) {
                            futureDate = formatter.format(notification.getTargetDate());
                        }
                        this.setFutureNotificationTime(futureDate);
                        break;
                    } else if (finalStatus.equals(status[1])) {
                        break;
                    }
                }
            }
        }
        return finalStatus;
    }

    private void populateNotificationsLists(GroupNotification notification, HashMap<Long, List<String>> notificationStatusMap) {
        HashMap<Long, SoapTeamNotification> teamNotifications = new HashMap<Long, SoapTeamNotification>();
        for (Notification child : notification.getChildren()) {
            // Only TEAM children are kept. Because the map is keyed by recipient id, a later child
            // for the same recipient replaces an earlier one.
            if (child.getCategory() == NotificationCategory.TEAM) {
                teamNotifications.put(((TeamNotification) child).getRecipientId(), new SoapTeamNotification((TeamNotification) child, notificationStatusMap));
            }
        }
        SoapTeamNotification t[] = new SoapTeamNotification[0];
        // The array order follows HashMap iteration, not the order of the children.
        setTeam(teamNotifications.values().toArray(t));
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the targetName
     */
    public String getTargetName() {
        return targetName;
    }

    /**
     * @param targetName the targetName to set
     */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * @return the team
     */
    public SoapTeamNotification[] getTeam() {
        return team;
    }

    /**
     * @param team the team to set
     */
    public void setTeam(SoapTeamNotification[] team) {
        this.team = team;
    }


    /**
     * @param responseList the responseList to set
     */
    public void setResponseList(ResponseList[] responseList) {
        this.responseList = responseList;
    }

    /**
     * @return the responseList
     */
    public ResponseList[] getResponseList() {
        return responseList;
    }

    /**
     * @return the futureNotificationTime
     */
    public String getFutureNotificationTime() {
        return futureNotificationTime;
    }

    /**
     * @param futureNotificationTime the futureNotificationTime to set
     */
    public void setFutureNotificationTime(String futureNotificationTime) {
        this.futureNotificationTime = futureNotificationTime;
    }

}
