/*
 * Extends the delivered row with the response text and its time, so a responded row also carries
 * deliveredTime through DeliveredRowImpl, and AllRowImpl in turn extends this class. setResponse
 * overrides a declaration from the interface or the base row, so callers holding only that type
 * can set the response.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

import java.util.Date;

/**
 * A responded live notification row: when it was delivered, when the response came and what it
 * was.
 */
public class RespondedRowImpl extends DeliveredRowImpl implements LiveNotificationsReportDTO.RespondedRow {

    private static final long serialVersionUID = -6390046096346311806L;

    private Date responseTime;
    private String response;

    @Override
    public Date getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Date responseTime) {
        this.responseTime = responseTime;
    }

    @Override
    public String getResponse() {
        return response;
    }

    @Override
    public void setResponse(String response) {
        this.response = response;
    }
}
