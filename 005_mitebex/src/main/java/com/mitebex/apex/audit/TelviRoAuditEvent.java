package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;

import java.util.List;

/**
 * Audit Log Event base class
 * 
 */
public class TelviRoAuditEvent extends AuditEventImpl {

  private TelviRoAuditEventType apAuditEventType;

  private String auditMessage;

  /**
   * Default constructor for AuditEvent. Uses the NODE audit event type and an UNDEFINED Telviro event type.
   */
  public TelviRoAuditEvent() {
    // Both constructors use the NODE foundation type. Only the Telviro event type differs
    // between them.
    super(AuditEventType.NODE);
    // Starts as UNDEFINED rather than null, because toString dereferences the type and would throw
    // on null.
    setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
  }

  /**
   * Uses the NODE audit event type and sets the given Telviro event type.
   * 
   * @param eventType
   *          of type TelviRoAuditEventType
   */
  public TelviRoAuditEvent(TelviRoAuditEventType eventType) {
    super(AuditEventType.NODE);
    // A null eventType is stored unchanged and later makes toString throw NullPointerException.
    setApAuditEventType(eventType);
  }

  /**
   * Returns Telviro AuditEventType
   * 
   * @return apAuditEventType of type TelviRoAuditEventType
   */
  public TelviRoAuditEventType getApAuditEventType() {
    return apAuditEventType;
  }

  /**
   * Sets Telviro AuditEventType
   * 
   * @param apAuditEventType
   *          of type TelviRoAuditEventType
   */
  public void setApAuditEventType(TelviRoAuditEventType apAuditEventType) {
    this.apAuditEventType = apAuditEventType;
  }

  /**
   * Returns AuditMessage as type String
   * 
   * @return auditMessage
   */
  public String getAuditMessage() {
    return auditMessage;
  }

  /**
   * Sets the AuditMessage to the audit event message sent to it as a parameter.
   * 
   * @param auditMessage
   *          of type String
   */
  public void setAuditMessage(String auditMessage) {
    this.auditMessage = auditMessage;
  }

  /**
   * Sets the AuditMessage to the given strings joined with ", "; an empty message for a null or empty list
   * 
   * @param stringList
   *          list of Strings to join
   */
  public void setAuditMessage(List<String> stringList) {
    // A null or empty list yields an empty string, never null.
    if (stringList == null || stringList.size() == 0)
      this.auditMessage = "";
    else {
      StringBuilder sb = new StringBuilder();
      for (String nextStr : stringList) {
        sb.append(nextStr);
        sb.append(", ");
      }
      // Cuts the trailing ", " left by the loop. For example, ["a", "b"] builds "a, b, " and
      // becomes "a, b". Null elements appear as "null".
      this.auditMessage = sb.substring(0, sb.length() - 2);
    }
  }

  /**
   * Create an event with given eventType
   * 
   * @param eventType
   *          of type TelviRoAuditEventType
   * @return auditEvent of type TelviRoAuditEvent
   */
  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType) {
    TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType);
    return auditEvent;
  }

  /**
   * Create an event with given eventType and message
   * 
   * @param eventType
   *          of type TelviRoAuditEventType
   * @param message
   *          of type String
   * @return auditEvent of type TelviRoAuditEvent
   */
  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, String message) {
    TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType);
    auditEvent.setAuditMessage(message);
    return auditEvent;
  }

  /**
   * Create an event with given eventType and list of messages
   * 
   * @param eventType
   *          of type TelviRoAuditEventType
   * @param stringList
   *          list of messages
   * @return auditEvent of type TelviRoAuditEvent
   */
  public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, List<String> stringList) {
    TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType);
    auditEvent.setAuditMessage(stringList);
    return auditEvent;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Throws NullPointerException if the event type was set to null.
    buf.append(apAuditEventType.toString());
    buf.append("-");
    // A null message is printed literally, for example "UNDEFINED-null".
    buf.append(getAuditMessage());
    return buf.toString();
  }
}
