/*
 * Holds one row of the B2C notifications report and implements every row interface the report
 * defines: pending, failed, delivered, responded, all and export. Most fields are filled one
 * column at a time by setFieldValue, which maps each B2CNotificationAttribute to a field and
 * converts the value. The status then decides what the status-dependent getters return. The shared
 * audit time reads as the response time only on RESPONDED rows and as the failed time only on
 * FAILED rows, and the elapsed time can be read only on PENDING rows.
 */
package com.quabelor.reb.client.reporting.b2cnotifications.rows;

import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationsReportDTO;

import java.util.Date;

public class RowImpl implements B2CNotificationsReportDTO.PendingRow, B2CNotificationsReportDTO.FailedRow,
        B2CNotificationsReportDTO.DeliveredRow, B2CNotificationsReportDTO.RespondedRow, B2CNotificationsReportDTO.AllRow,
        B2CNotificationsReportDTO.ExportRow {

    /**
     * Stays null until setFieldValue receives STATUS; until then getResponseTime and getFailedTime
     * return null and getElapsedTime throws.
     */
    private NotificationsReportDTO.ReportType status;
    private Long orgId;
    private Long eventId;
    private String deviceName;
    private DeviceType deviceType;

    private String engine;
    private String form;

    private Date auditTime; // needed for failed/responded rows
    private Long elapsedTime; // needed for pending events

    private Date deliveredTime;
    private String response;
    private NotificationsReportDTO.ReportType requestType;
    private String eventIdLink;
    /**
     * Defaults to true, so the event link shows unless setShowEventLink(false) is called.
     */
    private boolean showEventLink = true;
    /**
     * Exposed through getCompanyName and setCompanyName, and not filled by setFieldValue.
     */
    private String orgName;
    private Date eventCreateTime;
    private String sender;
    private String protocolProvider;
    private String protocol;
    private String userServiceProvider;

    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public String getCompanyName() {
        return orgName;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.orgName = companyName;
    }

    /**
     * No field backs the notification id; this getter returns null for every row.
     */
    @Override
    public Long getNotificationId() { 
    	
        return null;
    }

    /**
     * The user name shown is the device name, which setFieldValue fills from DEVICE_PIN.
     */
    @Override
    public String getUserName() {
        return deviceName;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public Long getEventId() {
        return eventId;
    }
    
    @Override
    public String getEventIdLink() {
        return eventIdLink;
    }

    @Override
    public void setEventIdLink(String eventSid) {
        this.eventIdLink = eventSid;
    }

    @Override
    public boolean isShowEventLink() {
        return showEventLink;
    }

    @Override
    public void setShowEventLink(boolean showEventLink) {
        this.showEventLink = showEventLink;
    }
    
    @Override
    public String getEngine() { 
    	
        return engine;
    }
    
    @Override
    public String getForm() {
        return form;
    }
    
    private Date getAuditTime() { 
    	
        return auditTime;
    }
    
    @Override
    public Date getDeliveryTime() { 
    	
        return deliveredTime;
    }
    
    @Override
    public Date getResponseTime() {
        // A RESPONDED row returns the audit timestamp, while a FAILED row with the same audit time
        // returns null here.
        return status == NotificationsReportDTO.ReportType.RESPONDED ? getAuditTime() : null;
    }
    
    @Override
    public String getResponse() {
        return response;
    }
    
    @Override
    public Long getElapsedTime() { 
    	
        // Also throws while status is still null, so STATUS must be set before this is read.
        if (NotificationsReportDTO.ReportType.PENDING != status) {
            throw new IllegalStateException("The event has pasted pending state.");
        }

        return elapsedTime;
    }
    
    @Override
    public Date getFailedTime() { 
    	
        if (NotificationsReportDTO.ReportType.FAILED == status) {
            return getAuditTime();
        }
        return null;
    }
    
    @Override
    public NotificationsReportDTO.ReportType getStatus() { 
    	
        return status;
    }
    
    @Override
    public Date getEventCreationTime() { 
    	
        return eventCreateTime;
    }
    
    @Override
    public String getSender() { 
    	
        return sender;
    }
    
    @Override
    public String getProtocol() {
        return protocol;
    }
    
    @Override
    public String getProtocolProvider() {
        return protocolProvider;
    }
    
    @Override
    public String getUserServiceProvider() {
        return userServiceProvider;
    }

    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
    
	/**
	 * requestType is set only through this setter and is never touched by setFieldValue.
	 */
	public void setRequestType(NotificationsReportDTO.ReportType requestType) {

		this.requestType = requestType;
	}

	public NotificationsReportDTO.ReportType getRequestType() {

		return this.requestType;
	}

	/**
	 * Each case casts the value to the type its field needs, so a value of another type throws
	 * ClassCastException. Most cases map null to null, but STATUS calls toString on the value and
	 * needs it to be non-null. ELAPSED_TIME stores the value as given, null included.
	 */
	public void setFieldValue(B2CNotificationAttribute aField, Object aFieldValue) {
        
        switch (aField) {
            case AUDIT_TIMESTAMP: auditTime = aFieldValue == null ? null : (Date)aFieldValue; break;
            case MESSAGE_PANEL_NAME: form = aFieldValue == null ? null : aFieldValue.toString(); break;
            case APPLICATION_NAME: engine = aFieldValue == null ? null : aFieldValue.toString(); break;
            case DEVICE_PIN: deviceName = aFieldValue == null ? null : aFieldValue.toString(); break;
            case EVENT_ID: eventId = aFieldValue == null ? null : (Long)aFieldValue; break;
            // ORG_ID arrives as an Integer and is widened, so 42 becomes 42L.
            case ORG_ID: orgId = aFieldValue == null ? null : ((Integer)aFieldValue).longValue(); break;
            case STATUS: this.status = NotificationsReportDTO.ReportType.convertFromDBStatus(aFieldValue.toString()); break;
            // DEVICE_TYPE accepts any Number and narrows it to a short before the lookup.
            case DEVICE_TYPE: this.deviceType = aFieldValue == null ? null : DeviceType.getType(((Number)aFieldValue).shortValue()); break;
            case ELAPSED_TIME: this.elapsedTime = (Long)aFieldValue; break;
            case DELIVERY_TIMESTAMP: deliveredTime = aFieldValue == null ? null : (Date) aFieldValue; break;
            case SENDER: sender = aFieldValue == null ? null : aFieldValue.toString(); break;
            case PROVIDER_NAME: protocolProvider = aFieldValue == null ? null : aFieldValue.toString(); break;
            case USER_SERVICE_PROVIDER_NAME: userServiceProvider = aFieldValue == null ? null : aFieldValue.toString(); break;
            case EVENT_CREATION_TIMESTAMP: eventCreateTime = aFieldValue == null ? null : (Date) aFieldValue; break;
            case RESPONSE: response = aFieldValue == null ? null : aFieldValue.toString(); break;
            // Attributes without a matching field are rejected rather than ignored.
            default: throw new IllegalArgumentException("Internal error: unsupported field: " + aField.getFieldName());
        }
    }
}
