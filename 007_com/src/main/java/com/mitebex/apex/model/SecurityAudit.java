/*
 * Accessors for one security audit record: its time, message, person id and username,
 * authentication result, audit type and organization, plus a sudo username kept apart from the
 * audited username.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;
import java.util.Date;

public interface SecurityAudit {
    Date getAuditTime();
    void setAuditTime(Date auditTime);
    String getAuditMessage();
    void setAuditMessage(String auditMessage);
    long getAuditPersonId();
    void setAuditPersonId(long auditPersonId);
    AuthenticationResultType getAuditResult();
    void setAuditResult(AuthenticationResultType auditResult);
    String getAuditUsername();
    void setAuditUsername(String auditUsername);
    SecurityAuditType getSecurityAuditType();
    void setSecurityAuditType(SecurityAuditType securityAuditType);
    Organization getOrg();
    void setOrg(Organization org);
    String getSudoUsername();
    void setSudoUsername(String sudoUsername);
}
