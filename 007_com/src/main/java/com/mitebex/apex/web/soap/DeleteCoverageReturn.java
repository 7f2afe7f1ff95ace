/*
 * Result object for deleting a coverage. It holds status text and a server timestamp. One
 * constructor formats a Date into GMT text, and the other takes both values as ready-made strings.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeleteCoverageReturn {
	 	String status;
	    String serverTimestamp;
	    
	    public DeleteCoverageReturn(Date serverTimestamp, SoapReturnStatus status){
	    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
	    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			
	    	this.serverTimestamp = formatter.format(serverTimestamp);
	    	this.status=status.toString();
	    }
	    
	    /**
	     * Both strings are stored exactly as given, with no GMT formatting. The timestamp
	     * therefore keeps whatever format the caller used.
	     */
	    public DeleteCoverageReturn(String status, String serverTimestamp) {
			this.status = status;
			this.serverTimestamp = serverTimestamp;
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
