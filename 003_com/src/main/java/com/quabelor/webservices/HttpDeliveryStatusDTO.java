/*
 * Adds recipient, device and delivery status to the common callback status fields, and appends the
 * delivery status to the log detail.
 */
package com.quabelor.webservices;

import java.util.Date;

/**
 * A delivery status (delivered or failed) of a notification to a recipient's device, to be posted
 * to the delivery status callback URL.
 */
public class HttpDeliveryStatusDTO extends HttpReportStatusDTO {

    private static final long serialVersionUID = -6994740366391602744L;

    private String recipient;
    private String device;
    private String deliveryStatus;

    public HttpDeliveryStatusDTO(Long auditEventId, Long eventId, Long notificationId, String callbackUrl, Date date,
                                 String recipient, String device, String deliveryStatus) {
        super(auditEventId, eventId, notificationId, callbackUrl, date);
        this.recipient = recipient;
        this.device = device;
        this.deliveryStatus = deliveryStatus;
    }

    public String getDevice() {
        return device;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    @Override
    public String getDetailInfo() {
        // Appended after the base text, for example HttpDeliveryStatusDTO [eventId=5,
        // notificationId=7, auditEventId=9] delivery status failed.
        return super.getDetailInfo() + " delivery status " + deliveryStatus;
    }
}
