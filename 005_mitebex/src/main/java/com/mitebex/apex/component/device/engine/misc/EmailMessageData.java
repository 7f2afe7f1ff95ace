/*
 * Holds one email message for the email and page+email engines: plain and HTML bodies, sender,
 * subject, timestamps kept as strings, a priority, and lists of recipients, copies, blind copies
 * and attachment names. Each list starts null and is created by the first matching add call, and
 * every add skips a value the list already contains. Priority passes through
 * EmailPriority.normalizePriority on each set and is lowercased on each get.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class for email and page+email engine 
 *
 */
public final class EmailMessageData extends TelviRoObject
{
    /**
     * Assigned from DEFAULT_PRIORITY, which the static block sets before any instance exists; this
     * starting value skips normalizePriority, so only the lowercasing in getPriority applies to
     * it.
     */
    private String                      priority     = EmailMessageData.DEFAULT_PRIORITY;
    private String                      emailMessage;
    private String                      sendTimestamp;
    private String                      receivedTimestamp;
    private String                      sender;
    private String                      subject;
    private List<String>                recipients;
    private List<String>                ccs;
    private List<String>                bccs;
    private List<String>                attachments;
    private String                      emailHtmlMessage;
    private static final String DEFAULT_PRIORITY;

    static
    {
        DEFAULT_PRIORITY = decode("");
    }

    /**
     * Restores a masked string constant.
     */
    private static String decode(final String encoded)
    {
        // Each character is XORed with one of five masks picked by its index modulo 5, so running
        // the method on its own output gives back the input; the result is interned so equal
        // constants share one instance.
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public EmailMessageData()
    {

    }

    public String getMessage()
    {
        return emailMessage;
    }

    public void setMessage(String emailMessage)
    {
        this.emailMessage = emailMessage;
    }

    public String getSendTimestamp()
    {
        return sendTimestamp;
    }

    public void setSendTimestamp(String sendTimestamp)
    {
        this.sendTimestamp = sendTimestamp;
    }

    public String getReceivedTimestamp()
    {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(String receivedTimestamp)
    {
        this.receivedTimestamp = receivedTimestamp;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void addRecipient(String recipient){
        // A list handed to setRecipients is used as is, so later adds change the caller's list and
        // fail if that list cannot be modified.
        if(getRecipients()==null) setRecipients(new ArrayList<String>());
        List<String> recipients=getRecipients();
        // The duplicate check uses equals, so the same address in a different case is added twice.
        if(!recipients.contains(recipient)){
            recipients.add(recipient);
        }
    }

    /**
     * Returns the live list, or null until setRecipients or addRecipient has been called.
     */
    public List<String> getRecipients()
    {
        return recipients;
    }

    public void setRecipients(List<String> recipients)
    {
        this.recipients = recipients;
    }

    public void addBccs(String bccs){
        // Same lazy creation and duplicate rule as addRecipient; addCcs below works the same way
        // for its list.
        if(getBccs()==null) setBccs(new ArrayList<String>());
        List<String> bcc=getBccs();
        if(!bcc.contains(bccs)){
            bcc.add(bccs);
        }
    }

    public List<String> getBccs()
    {
        return bccs;
    }

    public void setBccs(List<String> bccs)
    {
        this.bccs = bccs;
    }

    public void addCcs(String ccs){
        if(getCcs()==null) setCcs(new ArrayList<String>());
        List<String> cc=getCcs();
        if(!cc.contains(ccs)){
            cc.add(ccs);
        }
    }

    public List<String> getCcs()
    {
        return ccs;
    }

    public void setCcs(List<String> ccs)
    {
        this.ccs = ccs;
    }

    public void addAttachment(String filename){
        // Entries are compared as plain strings, so two different paths to one file both stay in
        // the list.
        if(getAttachments()==null) setAttachments(new ArrayList<String>());
        List<String>attachment=getAttachments();
        if(!attachment.contains(filename)){
            attachment.add(filename);
        }
    }

    public List<String> getAttachments()
    {
        return attachments;
    }

    public void setAttachments(List<String> attachments)
    {
        this.attachments = attachments;
    }

    public String getEmailHtmlMessage()
    {
        return emailHtmlMessage;
    }

    public void setEmailHtmlMessage(String emailHtmlMessage)
    {
        this.emailHtmlMessage = emailHtmlMessage;
    }

    public String getPriority()
    {
        // The field is never null here: normalizePriority returns a non-null name on every branch,
        // and decode never returns null.
        return priority.toLowerCase();
    }

    public void setPriority(String priority)
    {
        // Null, blank or unrecognized input is stored as the normal priority; a padded, upper-case
        // form of a named priority is trimmed and stored in lowercase.
        this.priority = EmailPriority.normalizePriority(priority);
    }
}
