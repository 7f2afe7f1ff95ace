/*
 * Builds the reply entry for a group notification. Its status comes from the audit event type
 * names recorded for the notification's id, checked against the statusOverrides table. Child
 * notifications of TEAM category are wrapped as SoapTeamNotification objects, which are given the
 * same status map. A reply, when there is one, becomes a one-element response list; otherwise the
 * list is empty.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SoapGroupNotification {
    private SoapTeamNotification[] team;
    private String targetName;
    private String status;
    private String futureNotificationTime;
    ResponseList[] responseList;


    /**
     * Columns are: audit event type name, reported status, and whether the notification's target
     * date is reported as the future notification time. Earlier rows take priority over later
     * ones, and two rows report NO_ACTIVE_TEAM.
     */
    private final String[][] statusOverrides = new String[][]
            {
                    {TelviRoAuditEventType.GROUP_DELETED.toString() , "DELETED", "False"},
                    {TelviRoAuditEventType.GROUP_NOTIFY_NO_ACTIVE_TEAM.toString() , "NO_ACTIVE_TEAM", "False"},
                    {TelviRoAuditEventType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE.toString() , "NO_ACTIVE_TEAM", "True"},
                    {TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE.toString() , "NO_TEAM_FOR_SCHEDULE", "False"},
                    {TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM.toString() , "NO_TEAM", "False"},
                    {TelviRoAuditEventType.GROUP_CIRCULAR_REFERENCE.toString() , "CIRCULAR_REFERENCE", "False"}
            };


    public SoapGroupNotification(GroupNotification notification, HashMap<Long, List<String>> statusMap) {
        targetName=notification.getRecipient().getTargetName();
        // With no audit names for this id, the map lookup gives null and the status is "OK".
        status=getStatusFromList(notification, notification.getId() , statusMap.get(notification.getId()));
        populateNotificationsLists(notification, statusMap);
        if (notification.getReply()!=null) {
            ResponseList[] list = new ResponseList[1];
            list[0] = new ResponseList(notification);
            setResponseList(list);
        }
        else {
            ResponseList[] list = new ResponseList[0];
            setResponseList(list);
        }
    }

    /**
     * For each name in order, the table is scanned from the top. A matching row sets the status
     * and resets the future time, and the scan stops at the row of the current status. So a later
     * name changes the status only if its row lies above that row. Example: NO_TEAM then
     * GROUP_DELETED gives DELETED, but GROUP_DELETED then NO_TEAM stays DELETED.
     */
    private String getStatusFromList(GroupNotification notification, Long id, List<String> statusList) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String finalStatus = "OK";
        if (statusList!=null) {
            for (String newStatus : statusList) {
                itemLoop: for (String[] status : statusOverrides) {
                    if (newStatus.equals(status[0])) {
                        finalStatus = status[1];
                        String futureNotificationTime = null;
                        // The future time stays null unless the row's flag is "True" and the
                        // notification has a target date. A later match can reset it back to null.
                        if (Boolean.parseBoolean(status[2])) {
                            if (notification.getTargetDate()!=null) {
                                futureNotificationTime = formatter.format(notification.getTargetDate());
                            }
                        }
                        setFutureNotificationTime(futureNotificationTime);
                        break itemLoop;
                    }
                    else {
                        if (finalStatus.equals(status[1])) {
                            break itemLoop;
                        }
                    }
                }
            }
        }
        return finalStatus;
    }

    private void populateNotificationsLists(GroupNotification notification, HashMap<Long, List<String>> statusMap) {
        List<SoapTeamNotification> teamNotifications = new ArrayList<SoapTeamNotification>();
        // Children of any other category are left out of the team array.
        for (Notification child : notification.getChildren()) {
            if (child.getCategory()== NotificationCategory.TEAM) {
                teamNotifications.add(new SoapTeamNotification((TeamNotification)child, statusMap));
            }
        }
        // Passing a zero-length array makes toArray return a new array of the list's size.
        SoapTeamNotification[] t = new SoapTeamNotification[0];
        setTeam(teamNotifications.toArray(t));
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

    public SoapTeamNotification[] getTeam() {
        return team;
    }

    public void setTeam(SoapTeamNotification[] team) {
        this.team = team;
    }

    public void setResponseList(ResponseList[] responseList) {
        this.responseList = responseList;
    }

    public ResponseList[] getResponseList() {
        return responseList;
    }

    public String getFutureNotificationTime() {
        return futureNotificationTime;
    }

    public void setFutureNotificationTime(String futureNotificationTime) {
        this.futureNotificationTime = futureNotificationTime;
    }
}
