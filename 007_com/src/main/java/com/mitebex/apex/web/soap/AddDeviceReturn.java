/*
 * Result object for adding a device. It holds a status string, the device's boxed identifier, and
 * the server time. The time is turned into GMT text once, in the constructor, and the setters
 * afterwards store plain values with no conversion.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddDeviceReturn {
    String status;
    String serverTimestamp;
    Long deviceIdentifier;
    
    public AddDeviceReturn(Date serverTimestamp, SoapReturnStatus status, Long deviceIdentifier) {
    	// A new formatter is made per object, so no formatter state is shared between threads.
    	// Here h is the 1-12 hour, so the a marker is what tells morning from afternoon.
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	// status must not be null, since toString is called on it directly.
    	this.status=status.toString();
    	this.deviceIdentifier=deviceIdentifier;
    }
    
    public Long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(Long deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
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
	
}
