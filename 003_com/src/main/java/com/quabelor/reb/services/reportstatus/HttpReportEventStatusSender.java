/*
 * Supplies the audit texts for an event-status callback; the base doPost calls auditSuccess after
 * a 2xx reply and auditError on any other status or an exception.
 */
package com.quabelor.reb.services.reportstatus;

import com.quabelor.webservices.HttpEventStatusDTO;

import org.apache.commons.httpclient.HttpClient;

public class HttpReportEventStatusSender extends AbstractHttpReportStatusSender {

    private String eventStatus;
    private String username;

    public HttpReportEventStatusSender(HttpEventStatusDTO model, HttpClient httpClient) {
        super(model, httpClient);
        // Needs a non-null status, which is stored upper-cased; the username appears only in the
        // success text.
        eventStatus = model.getStatus().toUpperCase();
        username = model.getUsername();
    }

    @Override
    public void auditError(String errMsg) {
        audit(String.format("Failed to send event status %s to %s: [%s]", eventStatus, getSanitizedCallbackUrl(), errMsg));
    }

    @Override
    public void auditSuccess() {
        audit(String.format("Successfully sent event status %s. Event state change triggered by %s", eventStatus, username));
    }
}
