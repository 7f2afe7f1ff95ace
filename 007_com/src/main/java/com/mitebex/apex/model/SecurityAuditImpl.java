/*
 * Record of one security event: its type, time, message, attempted and sudo usernames, result,
 * organization and person id. It is filled either setter by setter after the empty constructor, or
 * in one step from an Authentication. That path copies the attempt's details, stamps the current
 * time and sets the type to AUTHENTICATION. No setter checks its input, so anything left unset
 * stays null, or 0 for the person id.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SecurityAuditImpl extends TelviRoModelObject implements SecurityAudit {
    private SecurityAuditType securityAuditType;
    private Date auditTime;
    private String auditMessage;
    private String auditUsername;
    private String sudoUsername;
    private AuthenticationResultType auditResult;
    private Organization org;
    
    /**
     * A primitive, so it reads 0 when never set, including when built with the empty constructor.
     */
    private long auditPersonId;
    
    /**
     * Zone id produced once at class load by decode. It is used only to build the Calendar in the
     * Authentication constructor.
     */
    private static final String TIMEZONE_ID = decode("");

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its position modulo 5, cycling
        // every five characters, and the resulting string is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 45; break;
                case 1: mask = 39; break;
                case 2: mask = 89; break;
                case 3: mask = 120; break;
                default: mask = 126; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    /**
     * Default constructor
     */
    public SecurityAuditImpl() {
    }
    
    /**
     * Instantiate a SecurityAudit Object from an Authentication Object.
     * @param auth
     */
    public SecurityAuditImpl(Authentication auth) {
        // The organization is not taken from the authentication and stays null until setOrg is
        // called.
        auditMessage = auth.getAuthenticationMessage();
        auditPersonId = auth.getAuthenticatedPersonId();
        auditResult = auth.getAuthenticationResult();
        auditUsername = auth.getAttemptedUsername();
        sudoUsername = auth.getSudoUsername();
        // Takes the current instant. A Date holds no zone, so the zone only shapes the Calendar's
        // field view and does not change the stored time.
        auditTime = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE_ID)).getTime();
        
        // Only this constructor sets a type; the empty constructor leaves it null until
        // setSecurityAuditType is called.
        setSecurityAuditType(SecurityAuditType.AUTHENTICATION);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getAuditTime()
     */
    @Override
    public Date getAuditTime() {
        return auditTime;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setAuditTime(java.util.Date)
     */
    @Override
    public void setAuditTime(Date auditTime) {
        // Stores the caller's Date object itself, so later changes to that object show through
        // getAuditTime.
        this.auditTime = auditTime;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getAuditMessage()
     */
    @Override
    public String getAuditMessage() {
        return auditMessage;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setAuditMessage(java.lang.String)
     */
    @Override
    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getAuditPersonId()
     */
    @Override
    public long getAuditPersonId() {
        return auditPersonId;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setAuditPersonId(long)
     */
    @Override
    public void setAuditPersonId(long auditPersonId) {
        this.auditPersonId = auditPersonId;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getAuditResult()
     */
    @Override
    public AuthenticationResultType getAuditResult() {
        return auditResult;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setAuditResult(com.mitebex.apex.model.AuthenticationResultType)
     */
    @Override
    public void setAuditResult(AuthenticationResultType auditResult) {
        this.auditResult = auditResult;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getAuditUsername()
     */
    @Override
    public String getAuditUsername() {
        return auditUsername;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setAuditUsername(java.lang.String)
     */
    @Override
    public void setAuditUsername(String auditUsername) {
        this.auditUsername = auditUsername;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getSecurityAuditType()
     */
    @Override
    public SecurityAuditType getSecurityAuditType() {
        return securityAuditType;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setSecurityAuditType(com.mitebex.apex.model.SecurityAuditType)
     */
    @Override
    public void setSecurityAuditType(SecurityAuditType securityAuditType) {
        this.securityAuditType = securityAuditType;
    }

	@Override
	public Organization getOrg() {
		return org;
	}

	@Override
	public void setOrg(Organization org) {
		this.org = org;
	}

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#getSudoUsername()
     */
    @Override
    public String getSudoUsername() {
        return sudoUsername;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.SecurityAudit#setSudoUsername(java.lang.String)
     */
    @Override
    public void setSudoUsername(String sudoUsername) {
        this.sudoUsername = sudoUsername;
    }
}
