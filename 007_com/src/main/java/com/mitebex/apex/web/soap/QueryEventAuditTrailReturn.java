/*
 * Builds the SOAP reply for an event audit-trail query. It formats the server time in GMT, stores
 * the status text, and wraps each report row in a SoapEventAuditTrail, keeping the rows in list
 * order.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.reports.EventAuditReportRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class QueryEventAuditTrailReturn {
	
	String status;
	String serverTimestamp;
	SoapEventAuditTrail[] auditEvent;
	
	public QueryEventAuditTrailReturn(Date serverTimestamp,
							SoapReturnStatus status,
							List<EventAuditReportRow> eventAuditReportRowList) {
		// Same pattern as the other replies: day/month/year with a 12-hour clock and an AM/PM
		// marker, in GMT.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		this.serverTimestamp = formatter.format(serverTimestamp); 
		this.status = status.toString();
		
		List<SoapEventAuditTrail> soapAuditEventList = new ArrayList<SoapEventAuditTrail>();
		
		// An empty row list yields an empty array rather than null.
		for(EventAuditReportRow row : eventAuditReportRowList) {
			soapAuditEventList.add(new SoapEventAuditTrail(row));
		}
		
		SoapEventAuditTrail[] e = new SoapEventAuditTrail[0];
		this.auditEvent = soapAuditEventList.toArray(e);
	}
	
	public String getServerTimestamp() {
		return this.serverTimestamp;
	}
	
	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}

	public SoapEventAuditTrail[] getAuditEvent() {
		return auditEvent;
	}

	public void setAuditEvent(SoapEventAuditTrail[] auditEvent) {
		this.auditEvent = auditEvent;
	}
	
}
