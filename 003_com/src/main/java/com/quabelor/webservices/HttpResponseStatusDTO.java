/*
 * Adds recipient, device and response to the common callback fields. Unlike the other statuses it
 * does not override getDetailInfo, so its log detail leaves out the response.
 */
package com.quabelor.webservices;

import java.util.Date;

/**
 * A response of a recipient (from a device, or 'Browser'), to be posted to the response status
 * callback URL.
 */
public class HttpResponseStatusDTO extends HttpReportStatusDTO {

    private static final long serialVersionUID = 2101386219830693627L;

    private String recipient;
    private String device;
    private String response;

    public HttpResponseStatusDTO(Long auditEventId, Long eventId, Long notificationId, String callbackUrl, Date date,
                                 String recipient, String device, String response) {
        // All common fields go to the base constructor; the transient org and source notification
        // ids stay null here.
        super(auditEventId, eventId, notificationId, callbackUrl, date);
        this.recipient = recipient;
        this.device = device;
        this.response = response;
    }

    public String getDevice() {
        return device;
    }

    public String getResponse() {
        return response;
    }
}
