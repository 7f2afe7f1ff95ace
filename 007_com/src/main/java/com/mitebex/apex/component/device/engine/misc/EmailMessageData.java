/*
 * Holds one e-mail's sender, subject, bodies, timestamps, priority and four lists of addresses or
 * attachments, filled by setters and read by MapiWrapper when sending or returned from its query.
 * Each list stays null until its first add or set; the add methods create it on demand and skip
 * values already present. The set methods store the given list itself, so later changes the caller
 * makes to that list show up here. Priority starts at a default unmasked at class load, and any
 * value given later passes through EmailPriority before it is stored.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

public final class EmailMessageData extends TelviRoObject {
    private String emailMessage;
    private String sendTimestamp;
    private String receivedTimestamp;
    private String sender;
    private String subject;
    private List<String> recipients;
    private List<String> bccs;
    private List<String> ccs;
    private List<String> attachments;
    private String emailHtmlMessage;
    /**
     * Static initialization finishes before any instance exists, so defaultPriority is already set
     * here even though it is declared below.
     */
    private String priority = defaultPriority;
    private static final String defaultPriority = decode("");
    
    public String getMessage() {
        return emailMessage;
    }

    public void setMessage(String message) {
        this.emailMessage = message;
    }

    public String getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(String sendTime) {
        this.sendTimestamp = sendTime;
    }

    public String getReceivedTimestamp() {
        return this.receivedTimestamp;
    }

    public void setReceivedTimestamp(String receivedTime) {
        this.receivedTimestamp = receivedTime;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String from) {
        this.sender = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * contains compares with equals, so matching is case-sensitive; adding "a", "b", "a" leaves
     * [a, b], and each add scans the whole list.
     */
    public void addRecipient(String to) {
        if (getRecipients() == null)
        {
            setRecipients(new ArrayList<String>());
        }
        List<String> l = getRecipients();
        if (!l.contains(to))
        {
            l.add(to);
        }
    }
    
    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }
    
    /**
     * Same lazy creation and duplicate skip as addRecipient, for the blind-copy list.
     */
    public void addBccs(String to) {
        if (getBccs() == null)
        {
            setBccs(new ArrayList<String>());
        }
        List<String> l = getBccs();
        if (!l.contains(to))
        {
            l.add(to);
        }
    }
    
    public List<String> getBccs() {
        return bccs;
    }

    public void setBccs(List<String> recipients) {
        this.bccs = recipients;
    }

    /**
     * Same lazy creation and duplicate skip as addRecipient, for the copy list.
     */
    public void addCcs(String to) {
        if (getCcs() == null)
        {
            setCcs(new ArrayList<String>());
        }
        List<String> l = getCcs();
        if (!l.contains(to))
        {
            l.add(to);
        }
    }
    
    public List<String> getCcs() {
        return ccs;
    }

    public void setCcs(List<String> recipients) {
        this.ccs = recipients;
    }
    
    /**
     * Attachment entries are deduplicated by exact string equality, just like addresses.
     */
    public void addAttachment(String to) {
        if (getAttachments() == null)
        {
            setAttachments(new ArrayList<String>());
        }
        List<String> l = getAttachments();
        if (!l.contains(to))
        {
            l.add(to);
        }
    }
    
    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
    
    public String getEmailHtmlMessage() {
        return emailHtmlMessage;
    }

    public void setEmailHtmlMessage(String message) {
        this.emailHtmlMessage = message;
    } 
    
    public String getPriority() 
    {
        // Lower-cased on every read, and MapiWrapper passes this form to the native send.
        return priority.toLowerCase();
    }

    public void setPriority(String priority) 
    {
        // Whatever normalizePriority returns is stored as is; the case is changed only when read.
        this.priority = EmailPriority.normalizePriority(priority);
    }

    /*
     * Strings are stored XOR-masked and unmasked on class load
     */
    private static String decode(String masked)
    {
        // Same repeating XOR as Converter.decode, with this class's own key values in maskAt.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ maskAt(i));
        }
        return new String(chars).intern();
    }

    private static int maskAt(int index)
    {
        switch (index % 5)
        {
            case 0:
                return 122;
            case 1:
                return 47;
            case 2:
                return 5;
            case 3:
                return 28;
            default:
                return 7;
        }
    }
}
