/*
 * Carries the reply to a user query: a status string, a server timestamp already formatted as
 * text, and the user's data. The constructor turns the Date and status object into strings once.
 * The setters store raw strings without any formatting.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class QueryUserReturn {

    private String status;

    private String serverTimestamp;

    private SoapQueryUser person;


    public QueryUserReturn(Date serverTimestamp, SoapReturnStatus status,
	    SoapQueryUser soapQueryUser) {
	// The pattern uses a 12-hour clock with an AM/PM marker and no zone label, so 14:05:09 GMT is
	// written as 2:05:09 PM.
	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
	// The time is fixed to GMT so the text does not depend on the server's default zone.
	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	this.serverTimestamp = formatter.format(serverTimestamp);
	// A null status makes this call throw NullPointerException.
	this.status = status.toString();
	person = soapQueryUser;

    }

    public String getServerTimestamp() {
	return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
	this.serverTimestamp = serverTimestamp;
    }

    public SoapQueryUser getPerson() {
	return person;
    }

    public void setPerson(SoapQueryUser soapQueryUser) {
	this.person = soapQueryUser;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
