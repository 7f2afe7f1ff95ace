/*
 * Represents an audit event for an organization, always filed under the foundation NODE type, that
 * carries its own event type and a message capped at 1024 characters. It also holds token and
 * callback texts and a start-or-end flag. The message can be set as plain text, as a comma-joined
 * list, or as XStream XML of a list. getMessageList reads that XML back through a restricted
 * reader and falls back to the raw text. The static createEvent methods construct an event and
 * fill in its message in one call.
 */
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
import java.util.List;

public class TelviRoAuditEvent extends AuditEventImpl {

    private TelviRoAuditEventType  apAuditEventType;
    private String                    auditMessage;
    private String                    tokenMessage;
    private String                    callbackMessage;
    /**
     * Starts as false. Because the field is boxed, the setter can also store null.
     */
    private Boolean                   initiationOrConclusion = false;

    @SuppressWarnings("unused")
    TelviRoAuditEvent() {
    }

    public TelviRoAuditEvent(Long orgId) {
        super(AuditEventType.NODE, orgId);
        // Without an explicit type the event is marked UNDEFINED.
        setApAuditEventType(TelviRoAuditEventType.UNDEFINED);
    }

    public TelviRoAuditEvent(TelviRoAuditEventType eventType, Long orgId) {
        super(AuditEventType.NODE, orgId);
        setApAuditEventType(eventType);
    }

    public TelviRoAuditEventType getApAuditEventType() {
        return this.apAuditEventType;
    }

    public void setApAuditEventType(TelviRoAuditEventType apAuditEventType) {
        this.apAuditEventType = apAuditEventType;
    }

    public String getAuditMessage() {
        return this.auditMessage;
    }

    /**
     * This will truncate any message longer than 1024 characters in length.
     */
    public void setAuditMessage(String auditMessage) {
        // A null message is stored as null. Text of 1500 characters keeps only its first 1024.
        if ((auditMessage != null) && (auditMessage.length() > 1024)) {
            auditMessage = auditMessage.substring(0, 1024);
        }
        this.auditMessage = auditMessage;
    }

    public void setAuditMessage(List<String> stringList) {
        // A null or empty list stores the empty string, not null.
        if ((stringList == null) || (stringList.size() == 0)) {
            this.auditMessage = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String nextStr : stringList) {
                sb.append(nextStr).append(", ");
            }
            // Drops the final ", ", so ["a", "b"] becomes "a, b". The result still goes through
            // the 1024-character cap.
            setAuditMessage(sb.substring(0, sb.length() - 2));
        }
    }

    public List<String> getMessageList() {
        List<String> messageList = null;
        try {
            XStream xstream = createMessageListReader();
            // Expects XML written by setMessageList. Plain text from either setAuditMessage, or a
            // null message, makes this throw, and the catch block handles it.
            messageList = (List<String>) xstream.fromXML(getAuditMessage());
        } catch (Exception e) {
            messageList = new ArrayList<String>();
            // A null message yields the single entry "Error". Any other failing message comes back
            // as a one-element list holding the raw text.
            if (getAuditMessage() != null) {
                messageList.add(getAuditMessage());
            } else {
                messageList.add("Error");
            }
        }
        return messageList;
    }

    private static XStream createMessageListReader() {
        // A new reader is built for each call. It denies all types first, then admits null,
        // primitives, arrays, String and any List implementation, so XML naming any other class
        // throws and reaches the fallback.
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
            // The XML goes through the 1024-character cap. A long list can therefore be cut off,
            // and getMessageList then returns that cut text as one entry.
            setAuditMessage(xstream.toXML(stringList));
        } catch (Exception e) {
            // If serialization fails, the message becomes "Error" through the list setter.
            setAuditMessage(Arrays.asList(new String[] { "Error" }));
        }
    }

    public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, Long orgId) {
        TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType, orgId);
        return auditEvent;
    }

    public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, String message, Long orgId) {
        TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType, orgId);
        auditEvent.setAuditMessage(message);
        return auditEvent;
    }

    public static TelviRoAuditEvent createEvent(TelviRoAuditEventType eventType, List<String> stringList,
            Long orgId) {
        TelviRoAuditEvent auditEvent = new TelviRoAuditEvent(eventType, orgId);
        auditEvent.setAuditMessage(stringList);
        return auditEvent;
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

    public String toString() {
        // Produces the event type, a hyphen and the message. A null message is appended as "null".
        StringBuffer buf = new StringBuffer();
        buf.append(apAuditEventType.toString());
        buf.append("-");
        buf.append(getAuditMessage());
        return buf.toString();
    }
}
