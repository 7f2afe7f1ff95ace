/*
 * Mutable record of one security audit entry: who tried to log in, under which sudo name, with
 * what result and message, when, and for which organization. It is either filled field by field
 * through the setters or built in one step from an Authentication, which also stamps the current
 * time and marks the entry as an authentication audit.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SecurityAuditImpl extends TelviRoModelObject implements SecurityAudit
{

    private SecurityAuditType securityAuditType;
    private Date auditTime;
    private String auditMessage;
    private String auditUsername;
    private String sudoUsername;
    private AuthenticationResultType auditResult;
    private Organization org;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long auditPersonId;

    public SecurityAuditImpl()
    {
        super();
    }

    /**
     * Copies message, person id, result, attempted username and sudo username from the
     * authentication; the organization is not taken from it and stays null until setOrg is called.
     */
    public SecurityAuditImpl( Authentication auth )
    {
        super();
        this.auditMessage = auth.getAuthenticationMessage();
        this.auditPersonId = auth.getAuthenticatedPersonId();
        this.auditResult = auth.getAuthenticationResult();
        this.auditUsername = auth.getAttemptedUsername();
        this.sudoUsername = auth.getSudoUsername();
        // A Date is an instant with no zone, so the UTC calendar gives the same value as the
        // current system time; the zone matters only to the Calendar itself.
        this.auditTime = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ).getTime();
        // Any other audit type has to be set afterwards through setSecurityAuditType.
        setSecurityAuditType( SecurityAuditType.AUTHENTICATION );
    }

    public Date getAuditTime()
    {
        return auditTime;
    }

    public void setAuditTime( Date auditTime )
    {
        this.auditTime = auditTime;
    }

    public String getAuditMessage()
    {
        return auditMessage;
    }

    public void setAuditMessage( String auditMessage )
    {
        this.auditMessage = auditMessage;
    }

    public long getAuditPersonId()
    {
        return auditPersonId;
    }

    public void setAuditPersonId( long auditPersonId )
    {
        this.auditPersonId = auditPersonId;
    }

    public AuthenticationResultType getAuditResult()
    {
        return auditResult;
    }

    public void setAuditResult( AuthenticationResultType auditResult )
    {
        this.auditResult = auditResult;
    }

    public String getAuditUsername()
    {
        return auditUsername;
    }

    public void setAuditUsername( String auditUsername )
    {
        this.auditUsername = auditUsername;
    }

    public SecurityAuditType getSecurityAuditType()
    {
        return securityAuditType;
    }

    public void setSecurityAuditType( SecurityAuditType securityAuditType )
    {
        this.securityAuditType = securityAuditType;
    }

    public Organization getOrg()
    {
        return org;
    }

    public void setOrg( Organization org )
    {
        this.org = org;
    }

    public String getSudoUsername()
    {
        return sudoUsername;
    }

    public void setSudoUsername( String sudoUsername )
    {
        this.sudoUsername = sudoUsername;
    }
}
