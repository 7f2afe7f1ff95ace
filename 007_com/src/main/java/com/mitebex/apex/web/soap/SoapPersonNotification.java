/*
 * Converts a PersonNotification into a response shape: the person's names, one status string, the
 * device notifications among its children and at most one response entry. The constructor reads
 * the person first. It then resolves the status from the entries statusMap holds under the
 * notification's id, builds the device array and finally the response list. Status resolution can
 * also set futureNotificationTime as a side effect.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class SoapPersonNotification {

    private SoapDeviceNotification[] device;
    private String firstName, lastName, targetName;
    private String status;
    private String futureNotificationTime;
    ResponseList[] responseList;
    /**
     * Each row maps an audit event name to the status it produces and to a flag saying whether to
     * record a future notification time. Row order acts as precedence, so earlier rows win over
     * later ones.
     */
    private final String[][] statusOverrides = { { TelviRoAuditEventType.PERSON_DELETED.toString(), "DELETED", "False" },
                                                 { TelviRoAuditEventType.INACTIVE_PRIORITY_TOO_LOW.toString(), "INACTIVE_PRIORITY_TOO_LOW", "False" },
                                                 { TelviRoAuditEventType.PERSON_NO_NOTIFIABLE_DEVICES.toString(), "NO_NOTIFIABLE_DEVICES", "False" },
                                                 { TelviRoAuditEventType.PERSON_NO_DEVICES_AFTER_FILTERING.toString(), "NO_DEVICES_AFTER_FILTERING", "False" },};

    /**
     * statusMap must be non-null but need not hold the notification's id; a missing entry leaves
     * the status as ACTIVE or DELETED. A non-null reply yields a one-element response list and
     * otherwise an empty one, so getResponseList is non-null right after construction.
     */
    public SoapPersonNotification(
                                  PersonNotification notification,
                                  HashMap<Long, List<String>> statusMap) {
        Person person = notification.getPerson();
        firstName = person.getFirstName();
        lastName = person.getLastName();
        targetName = person.getTargetName();
        status = getStatusFromList(notification, notification.getId(),
                                   statusMap.get(notification.getId()));
        populateNotificationsLists(notification);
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
     * Starts from ACTIVE, or DELETED for a deleted person, and walks the list in order. For each
     * entry, rows are scanned from the top. A matching row replaces the status, but reaching the
     * row for the current status stops the scan, so only an earlier row can take over. For
     * example, after INACTIVE_PRIORITY_TOO_LOW, a PERSON_NO_DEVICES_AFTER_FILTERING entry stops at
     * the second row, while PERSON_DELETED matches the first row and sets DELETED. Once the status
     * is DELETED, nothing replaces it.
     */
    private String getStatusFromList(PersonNotification notification, Long id,
                                     List<String> statusList) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String finalStatus = "ACTIVE";
        if(notification.getPerson().getIsDeleted()){
            finalStatus = "DELETED";
        }
        if (statusList != null) {
            for (String newStatus : statusList) {
                String[] status;
                for (int j = 0, length = statusOverrides.length; j < length; j++) {
                    status = statusOverrides[j];
                    if (newStatus.equals(status[0])) {
                        finalStatus = status[1];
                        // now to set if there is a future notification time
                        String futureNotificationTime = null;
                        // Every row's flag is "False", so each match records a null future time.
                        if (Boolean.parseBoolean(status[2])
                            && notification.getTargetDate() != null) {
                            futureNotificationTime = formatter.format(notification.getTargetDate());
                        }
                        setFutureNotificationTime(futureNotificationTime);
                        break;
                    } else if (finalStatus.equals(status[1])) {
                        break;
                    }
                }
            }
        }
        return finalStatus;
    }

    /**
     * Children are keyed by device id, so two children for the same device keep only the later
     * one. The array follows HashMap order rather than child order, and children of other
     * categories are skipped.
     */
    private void populateNotificationsLists(PersonNotification notification) {
        // collect the device notifications among the children, keyed by device id
        HashMap<Long, SoapDeviceNotification> deviceNotifications = new HashMap<Long, SoapDeviceNotification>();

        for (Notification child : notification.getChildren()) {
            if (child.getCategory() == NotificationCategory.DEVICE) {
                deviceNotifications.put(((DeviceNotification) child).getDevice().getId(),
                                  new SoapDeviceNotification((DeviceNotification) child));
            }
        }

        SoapDeviceNotification[] d = new SoapDeviceNotification[0];
        setDevice(deviceNotifications.values().toArray(d));

    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setDevice(SoapDeviceNotification[] device) {
        this.device = device;
    }

    public SoapDeviceNotification[] getDevice() {
        return device;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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
