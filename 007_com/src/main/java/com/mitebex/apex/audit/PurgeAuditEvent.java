package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventType;

/**
 * Audit event recording a purge, with its purge type and initiator.
 */
public class PurgeAuditEvent extends TelviRoAuditEvent {

  private PurgeType purgeType;

  private String initiator;

  public PurgeAuditEvent() {
    super.setType(AuditEventType.WEB);
    setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
  }
  public PurgeAuditEvent(TelviRoAuditEventType auditType) {
    super.setType(AuditEventType.WEB);
    setApAuditEventType(auditType);
  }
  /**
   * @return Returns the purgeType.
   */
  public PurgeType getPurgeType() {
    return purgeType;
  }

  public void setPurgeType(PurgeType purgeType) {
    this.purgeType = purgeType;
  }

  /**
   * @return Returns the initiator.
   */
  public String getInitiator() {
    return initiator;
  }

  public void setInitiator(String initiator) {
    this.initiator = initiator;
  }

}
