/*
 * Carries the values for one row of the live notifications report as plain fields. Each getter and
 * setter reads or writes its field directly with no checks, so null values pass through unchanged,
 * and only the link flag starts with a value other than the Java default.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

public class RowImpl implements LiveNotificationsReportDTO.Row {
    
    private static final long serialVersionUID = 9047721098594184269L;

    private String companyName;
    /**
     * Primitive, so it is 0 until setNotificationId is called, and it can never be null.
     */
    private long notificationId;
    /**
     * Boxed, unlike notificationId, so it stays null until setEventId is called.
     */
    private Long eventId;
    private String eventDomain;
    private String userName;
    private String deviceName;
    private DeviceType deviceType;
    private String eventIdLink;
    /**
     * Starts true, so a new row shows the event link until setShowEventLink(false) is called.
     */
    private boolean showEventLink = true;


    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public Long getEventId() {
        return eventId;
    }

    @Override
    public String getEventDomain() {
        return eventDomain;
    }

    /**
     * Autoboxes the primitive field, so an unset id comes back as 0, never as null.
     */
    @Override
    public Long getNotificationId() {
        return notificationId;
    }    


    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Takes a primitive, so a caller cannot clear the id back to null.
     */
    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }


    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }


    public void setEventDomain(String eventDomain) {
        this.eventDomain = eventDomain;
    }


    public void setUserName(String userName) {
        this.userName = userName;
    }


    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String getEventIdLink() {
        return this.eventIdLink;
    }

    @Override
    public void setEventIdLink(String eventIdLink) {
        this.eventIdLink = eventIdLink;
    }

    @Override
    public boolean isShowEventLink() {
        return this.showEventLink;
    }

    @Override
    public void setShowEventLink(boolean showEventLink) {
        this.showEventLink = showEventLink;
    }


}
