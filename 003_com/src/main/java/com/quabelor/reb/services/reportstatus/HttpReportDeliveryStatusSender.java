/*
 * Supplies the audit texts for a delivery-status callback; the base doPost calls auditSuccess
 * after a 2xx reply and auditError on any other status or an exception.
 */
package com.quabelor.reb.services.reportstatus;

import com.quabelor.webservices.HttpDeliveryStatusDTO;

import org.apache.commons.httpclient.HttpClient;

public class HttpReportDeliveryStatusSender extends AbstractHttpReportStatusSender {

    private String deliveryStatus;
    private String device;

    public HttpReportDeliveryStatusSender(HttpDeliveryStatusDTO model, HttpClient httpClient) {
        super(model, httpClient);
        // Needs a non-null delivery status, which is stored upper-cased for both texts.
        deliveryStatus = model.getDeliveryStatus().toUpperCase();
        device = model.getDevice();
    }

    @Override
    public void auditError(String errMsg) {
        // Shows the callback URL with any user-info part removed, followed by the error text
        // passed in by doPost.
        audit(String.format("Failed to send delivery status %s to %s: [%s]", deliveryStatus, getSanitizedCallbackUrl(), errMsg));
    }

    @Override
    public void auditSuccess() {
        audit(String.format("Successfully sent delivery status %s for Device %s", deliveryStatus, device));
    }
}
