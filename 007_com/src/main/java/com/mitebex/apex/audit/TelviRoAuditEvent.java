package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;

import java.util.Iterator;
import java.util.List;

/**
 * <p><code>TelviRoAuditEvent</code> is the base class for all TelviRo audit events.</p>
 */

public class TelviRoAuditEvent extends AuditEventImpl {

  //<editor-fold defaultstate="collapsed" desc="Data Members">
  private TelviRoAuditEventType apAuditEventType;

  private String auditMessage;
  //</editor-fold>

  /**
   * <p>Creates a new instance of <code>TelviRoAuditEvent</code>. </p>
   * <p>Sets <i><b>type</b></i> to <code>AuditEventType.NODE</code>.</p>
   */
  public TelviRoAuditEvent() {
    super(AuditEventType.NODE);
    setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
  }

  public TelviRoAuditEvent(TelviRoAuditEventType auditType) {
    super(AuditEventType.NODE);
    setApAuditEventType(auditType);
  }

  // <editor-fold defaultstate="collapsed" desc="Accessors">
  public TelviRoAuditEventType getApAuditEventType() {
    return apAuditEventType;
  }

  public void setApAuditEventType(TelviRoAuditEventType value) {
    this.apAuditEventType = value;
  }

  public String getAuditMessage() {
    return this.auditMessage;
  }

  public void setAuditMessage(String value) {
    this.auditMessage = value;
  }

  private final static String separator = "";

  public void setAuditMessage(List<String> messageList) {
    if (messageList == null || messageList.size()==0) {
      this.auditMessage = "";
    } else {
      StringBuilder sb = new StringBuilder();
      for (Iterator iter = messageList.iterator(); iter.hasNext();) {
        String message = (String) iter.next();
        sb.append(message).append(TelviRoAuditEvent.separator);
      }
      this.auditMessage = sb.substring(0, sb.length() - 2);
    }
  }

  // </editor-fold>

  //<editor-fold defaultstate="collapsed" desc="static methods">
  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType) {
    return new TelviRoAuditEvent(eventType);
  }

  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, String message) {
    TelviRoAuditEvent apEvent = new TelviRoAuditEvent(eventType);
    apEvent.setAuditMessage(message);
    return apEvent;
  }

  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, List<String> messageList) {
    TelviRoAuditEvent apEvent = new TelviRoAuditEvent(eventType);
    apEvent.setAuditMessage(messageList);
    return apEvent;
  }

  //</editor-fold>

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.apAuditEventType.toString());
    sb.append("-");
    sb.append(getAuditMessage());
    return sb.toString();
  }
}
