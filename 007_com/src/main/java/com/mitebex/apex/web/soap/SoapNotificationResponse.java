/*
 * Captures a notification response as text: the chosen answer and the response time formatted in
 * GMT.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SoapNotificationResponse {

    private String responseChoice;
    private String responseTime;

    /**
     * The choice must be non-null because replace is called on it. The time is written
     * day/month/year with a 12-hour clock and an AM/PM marker, so 14:05:09 GMT becomes 2:05:09
     * followed by the afternoon marker.
     */
    public SoapNotificationResponse(String responseChoice, Date responseTime) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // replace any null characters with spaces
        responseChoice = responseChoice.replace((char) 0, (char) 32);
        this.responseChoice = responseChoice;
        this.responseTime = formatter.format(responseTime);

    }

    public void setResponseChoice(String responseChoice) {
        this.responseChoice = responseChoice;
    }

    public String getResponseChoice() {
        return responseChoice;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }

    public String getResponseTime() {
        return responseTime;
    }
}
