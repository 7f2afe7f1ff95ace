/*
 * Result object for adding a device timeframe. It carries a status string, the new timeframe's
 * boxed identifier, and the server time as GMT text fixed when the object is built.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddDeviceTimeframeReturn {
    String status;
    String serverTimestamp;
    Long deviceTimeframeIdentifier;
    
    public AddDeviceTimeframeReturn(Date serverTimestamp, SoapReturnStatus status, Long deviceTimeframeId) {
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	// The zone is set before formatting so the text doesn't depend on the host's zone. For
    	// example, 14:05:09 GMT is written with the time part 2:05:09 followed by the default
    	// locale's PM marker.
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	// A null status throws here, because toString is called on it directly.
    	this.status=status.toString();
    	this.deviceTimeframeIdentifier=deviceTimeframeId;
    }
    
    public Long getDeviceTimeframeIdentifier() {
        return deviceTimeframeIdentifier;
    }

    public void setDeviceTimeframeIdentifier(Long deviceTimeframeIdentifier) {
        this.deviceTimeframeIdentifier = deviceTimeframeIdentifier;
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
