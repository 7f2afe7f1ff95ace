package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventImpl;
import com.mitebex.foundation.audit.AuditEventType;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <p><code>TelviRoAuditEvent</code> is the base class for all TelviRo audit events.</p>
 */

public class TelviRoAuditEvent extends AuditEventImpl {

  //<editor-fold defaultstate="collapsed" desc="Data Members">
  private TelviRoAuditEventType apAuditEventType;

  private String auditMessage;

  private String tokenMessage;

  private String callbackMessage;

  /** Starts as false rather than null, but the setter accepts null. */
  private Boolean initiationOrConclusion = false;

  /** The organization the event belongs to; null for events created without one. */
  private Long orgId;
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

  /**
   * Creates an event of the given organization. The type starts as UNDEFINED because toString
   * dereferences it.
   */
  public TelviRoAuditEvent(Long orgId) {
    this();
    this.orgId = orgId;
  }

  public TelviRoAuditEvent(TelviRoAuditEventType auditType, Long orgId) {
    this(auditType);
    this.orgId = orgId;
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

  public Long getOrgId() {
    return orgId;
  }

  public String getTokenMessage() {
    return tokenMessage;
  }

  public void setTokenMessage(String tokenMessage) {
    this.tokenMessage = tokenMessage;
  }

  public String getCallbackMessage() {
    return callbackMessage;
  }

  public void setCallbackMessage(String callbackMessage) {
    this.callbackMessage = callbackMessage;
  }

  public Boolean getInitiationOrConclusion() {
    return initiationOrConclusion;
  }

  public void setInitiationOrConclusion(Boolean initiationOrConclusion) {
    this.initiationOrConclusion = initiationOrConclusion;
  }

  /**
   * Reads the message as the XML written by setMessageList. A message that does not parse (plain
   * text, or XML cut short) gives a one-element list holding the raw message, or "Error" when the
   * message is null.
   */
  public List<String> getMessageList() {
    List<String> messageList = null;
    try {
      XStream xstream = createMessageListReader();
      messageList = (List<String>) xstream.fromXML(getAuditMessage());
    } catch (Exception e) {
      messageList = new ArrayList<String>();
      if (getAuditMessage() != null) {
        messageList.add(getAuditMessage());
      } else {
        messageList.add("Error");
      }
    }
    return messageList;
  }

  // Only null, primitives, arrays, String and List types are allowed back in.
  private static XStream createMessageListReader() {
    XStream xstream = new XStream();
    xstream.addPermission(NoTypePermission.NONE);
    xstream.addPermission(NullPermission.NULL);
    xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
    xstream.addPermission(ArrayTypePermission.ARRAYS);
    xstream.allowTypes(new Class[] { String.class });
    xstream.allowTypeHierarchy(List.class);
    return xstream;
  }

  public void setMessageList(List<String> stringList) {
    try {
      XStream xstream = new XStream();
      setAuditMessage(xstream.toXML(stringList));
    } catch (Exception e) {
      setAuditMessage(Arrays.asList(new String[] { "Error" }));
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
