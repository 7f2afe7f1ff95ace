/*
 * Holds one entry of the device failure list as read-only strings: the target name, then the type,
 * name and details of the default device and then of the failed device. Only the full constructor
 * sets the fields; the no-argument constructor leaves them all null.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * A failed device of a person and the person's default device, for the device failure list.
 */
public class DeviceFailureDetailsDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = 6105373263017151101L;

    private String targetName;
    private String defaultDeviceType;
    private String defaultDeviceName;
    private String defaultDeviceDetails;
    private String failureDeviceType;
    private String failureDeviceName;
    private String failureDeviceDetails;

    public DeviceFailureDetailsDTO() { /* for GWT */ }

    /**
     * The arguments put the default device before the failed device, the reverse of the column
     * order in DeviceFailureAuditData. Because every argument is a string, swapping the two groups
     * compiles without error and silently exchanges the devices.
     */
    public DeviceFailureDetailsDTO(String targetName, String defaultDeviceType, String defaultDeviceName, String defaultDeviceDetails,
                                   String failureDeviceType, String failureDeviceName, String failureDeviceDetails) {
        this.targetName = targetName;
        this.defaultDeviceType = defaultDeviceType;
        this.defaultDeviceName = defaultDeviceName;
        this.defaultDeviceDetails = defaultDeviceDetails;
        this.failureDeviceType = failureDeviceType;
        this.failureDeviceName = failureDeviceName;
        this.failureDeviceDetails = failureDeviceDetails;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getDefaultDeviceType() {
        return defaultDeviceType;
    }

    public String getDefaultDeviceName() {
        return defaultDeviceName;
    }

    public String getDefaultDeviceDetails() {
        return defaultDeviceDetails;
    }

    public String getFailureDeviceType() {
        return failureDeviceType;
    }

    public String getFailureDeviceName() {
        return failureDeviceName;
    }

    public String getFailureDeviceDetails() {
        return failureDeviceDetails;
    }
}
