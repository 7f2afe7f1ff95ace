/*
 * Collects the device failure section of the event report card in three mutable collections, which
 * callers fill through the getters or replace through the setters. The failure list keeps order
 * and duplicates; the two sets of default e-mails and default devices drop repeats and have no
 * fixed order.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device failures of an event: each failed device, and the default devices and default e-mail
 * addresses of the persons concerned.
 */
public class DeviceFailureDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = -1446338460563318853L;

    private List<DeviceFailureDetailsDTO> deviceFailureDetails = new ArrayList<DeviceFailureDetailsDTO>();
    /**
     * Held in a HashSet, so an address shared by several persons is listed once.
     */
    private Set<String> deviceFailureDefaultEmails = new HashSet<String>();
    private Set<String> deviceFailureDefaultDevices = new HashSet<String>();

    /**
     * Starts with empty collections, so the getters return non-null values unless a setter passes
     * null.
     */
    public DeviceFailureDTO() { /* for GWT */ }

    public List<DeviceFailureDetailsDTO> getDeviceFailureDetails() {
        return deviceFailureDetails;
    }

    public void setDeviceFailureDetails(List<DeviceFailureDetailsDTO> deviceFailureDetails) {
        this.deviceFailureDetails = deviceFailureDetails;
    }

    public Set<String> getDeviceFailureDefaultEmails() {
        return deviceFailureDefaultEmails;
    }

    public void setDeviceFailureDefaultEmails(Set<String> deviceFailureDefaultEmails) {
        this.deviceFailureDefaultEmails = deviceFailureDefaultEmails;
    }

    public Set<String> getDeviceFailureDefaultDevices() {
        return deviceFailureDefaultDevices;
    }

    public void setDeviceFailureDefaultDevices(Set<String> deviceFailureDefaultDevices) {
        this.deviceFailureDefaultDevices = deviceFailureDefaultDevices;
    }
}
