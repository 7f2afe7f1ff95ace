/*
 * Supplies the audit texts for a response-status callback; the base doPost picks between them by
 * whether the post got a 2xx reply.
 */
package com.quabelor.reb.services.reportstatus;

import com.quabelor.webservices.HttpResponseStatusDTO;

import org.apache.commons.httpclient.HttpClient;

public class HttpReportResponseStatusSender extends AbstractHttpReportStatusSender {

    private String response;
    private String device;

    public HttpReportResponseStatusSender(HttpResponseStatusDTO model, HttpClient httpClient) {
        super(model, httpClient);
        // The response is kept as given, not upper-cased, and is quoted in both texts.
        this.response = model.getResponse();
        this.device = model.getDevice();
    }

    @Override
    public void auditError(String errMsg) {

        // Only the failure text carries the callback URL, with any user-info part removed.
        audit(String.format("Failed to send response status \"%s\" for Device %s to %s: [%s]", response, device, getSanitizedCallbackUrl(), errMsg));
    }

    @Override
    public void auditSuccess() {

        audit(String.format("Successfully sent response status \"%s\" for Device %s", response, device));
    }
}
