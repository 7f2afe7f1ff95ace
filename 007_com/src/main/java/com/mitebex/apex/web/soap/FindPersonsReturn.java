/*
 * Builds the find-persons reply when it is constructed. The given server time becomes a day-first,
 * 12-hour GMT string, the status enum becomes its text, and the matched person array is wrapped in
 * a SoapPersons holder. Getters and setters then let a serializer read or replace each of the
 * three fields.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The result return wrapper for the find persons operation.  All other webservice return objects
 * should represent every possible element of their return structure.
 */
public class FindPersonsReturn {
    private String status;
    private SoapPersons matchingPersons;
    String serverTimestamp;
    public FindPersonsReturn(Date serverTimestamp, SoapReturnStatus status, SoapPerson []  person) {
        // The pattern gives a 12-hour clock with an AM/PM marker, so a moment at 14:05:09 GMT has
        // its time part shown as 2:05:09 PM.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = df.format(serverTimestamp);
        this.status = status.toString();
        this.matchingPersons = new SoapPersons(person);
    }
    
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMatchingPersons(SoapPersons matchingPersons) {
        this.matchingPersons = matchingPersons;
    }

    public SoapPersons getMatchingPersons() {
        return matchingPersons;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
}
