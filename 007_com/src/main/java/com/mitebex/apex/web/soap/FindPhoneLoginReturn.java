/*
 * Holds the reply to a phone-login lookup. The constructor formats the server time as a GMT string
 * in day/month/year 12-hour form, stores the status enum's text, and keeps the login string as
 * given. The accessors expose all three values as plain strings.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FindPhoneLoginReturn {
    String status;
    String serverTimestamp;
    String phoneLogin;
    public FindPhoneLoginReturn(Date serverTimestamp, SoapReturnStatus status, String phoneLogin) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.serverTimestamp = df.format(serverTimestamp);
        // A null status fails here with a NullPointerException before the login is stored.
        this.status = status.toString();
        this.phoneLogin = phoneLogin;
    }

    public String getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhoneLogin() {
        return phoneLogin;
    }

    public void setPhoneLogin(String phoneLogin) {
        this.phoneLogin = phoneLogin;
    }
}
