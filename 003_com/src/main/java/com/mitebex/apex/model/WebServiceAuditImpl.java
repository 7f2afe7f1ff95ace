/*
 * Stores the audit record of one web service call: the server-side audit time, the caller's web
 * service user name, the method called, its return status, the time reported by the client, the
 * client IP, the client OS user and an organization id. The full constructor takes every value
 * from the caller. The shorter constructor stamps the audit time itself from a Calendar in the
 * zone named by TIME_ZONE_ID. The no-argument constructor leaves every field null for the setters
 * to fill. No value is checked: each constructor and setter stores exactly what it is given.
 */
package com.mitebex.apex.model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WebServiceAuditImpl extends TelviRoModelObject implements WebServiceAudit {

    private static final long serialVersionUID = 256918059999959800L;

    // It does NOT represent an AuditableModelObject
    private Long orgId;

    /**
     * Returns null unless an organization id was supplied through a constructor or setOrgId.
     */
    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    private Date auditTime;
    private String webServiceUserName;
    private String methodName;
    private String returnStatus;
    private Date clientTime;
    private String clientIP;
    private String clientOSUser;

    /**
     * Decoded once, at class load. Only the shorter constructor reads it.
     */
    static private final String TIME_ZONE_ID = decode("", new int[] {39, 114, 111, 63, 32});

    // Reverses the XOR masking of the string constants.
    private static String decode(final String encoded, final int[] key) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key index wraps modulo its length: the character at index 5 is combined with
            // key[0].
            chars[index] = (char) (chars[index] ^ key[index % key.length]);
        }
        return new String(chars).intern();
    }

    /**
     * The audit time comes from the caller rather than the clock, and nulls are stored as given.
     */
    public WebServiceAuditImpl(
            final Date auditTime, 
            final String webServiceUserName,
            final String methodName,
            final String returnStatus, 
            final Date clientTime,
            final String clientIP,
            final String clientOSUser,
            final Long orgId
            )  {
        this.auditTime = auditTime;
        this.webServiceUserName = webServiceUserName;
        this.methodName = methodName;
        this.returnStatus = returnStatus;
        this.clientTime = clientTime;
        this.clientIP = clientIP;
        this.clientOSUser = clientOSUser;
        this.orgId = orgId;
    }
    
    public WebServiceAuditImpl(
            final String webServiceUserName,
            final String methodName,
            final String returnStatus, 
            final Date clientTime,
            final String clientIP,
            final String clientOSUser,
            final Long orgId
            )  {
        // A Date carries no zone, so the zone only configures the Calendar, and the instant
        // returned is the current time. If the ID is not recognized, TimeZone.getTimeZone falls
        // back to GMT rather than failing.
        this.auditTime = Calendar.getInstance(TimeZone.getTimeZone(WebServiceAuditImpl.TIME_ZONE_ID)).getTime();
        this.webServiceUserName = webServiceUserName;
        this.methodName = methodName;
        this.returnStatus = returnStatus;
        this.clientTime = clientTime;
        this.clientIP = clientIP;
        this.clientOSUser = clientOSUser;
        this.orgId = orgId;
    }
    
    /**
     * Every field, including orgId, stays null until set.
     */
    public WebServiceAuditImpl()
    {
        
    }

    @Override
    public Date getAuditTime() {
        return auditTime;
    }

    @Override
    public void setAuditTime(final Date auditTime) {
        this.auditTime = auditTime;
    }

    @Override
    public String getClientOSUser() {
        return clientOSUser;
    }

    @Override
    public void setClientOSUser(final String clientOSUser) {
        this.clientOSUser = clientOSUser;
    }

    @Override
    public Date getClientTime() {
        return clientTime;
    }

    /**
     * Kept separate from auditTime because it is the client's own clock reading, so the two values
     * can differ.
     */
    @Override
    public void setClientTime(final Date clientTime) {
        this.clientTime = clientTime;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String getReturnStatus() {
        return returnStatus;
    }

    @Override
    public void setReturnStatus(final String returnStatus) {
        this.returnStatus = returnStatus;
    }

    @Override
    public String getWebServiceUserName() {
        return webServiceUserName;
    }

    @Override
    public void setWebServiceUserName(final String webServiceUserName) {
        this.webServiceUserName = webServiceUserName;
    }

    @Override
    public String getClientIP() {
        return clientIP;
    }

    /**
     * Stored as given, with no format check on the address.
     */
    @Override
    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }
}
