/*
 * Sends email through a native MAPI wrapper on behalf of one resource. connect reads the
 * MapiEngineSettingElement stored on the resource and logs in with its profile and password; write
 * then turns the content fields of the current LiveNotification into an EmailMessageData and
 * passes it to the wrapper. The connected flag and the notification are the state the two methods
 * share, so callers need setNotification and connect to have run before write. Classpath-scheme
 * attachment entries are rewritten into decoded file paths before sending.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.settings.MapiEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The low level MAPI transport for sending mails.
 */
final class MapiOutboundTransport extends AbstractMapiTransport {
    
    /** The resource scheme for classpath */
    public static final String URI_SCHEME_CLASSPATH = "";
    /** A resource prefix for a file URL */
    public static final String FILE_URL = "";
    
    /** The field key for carbon copied. */
    private static final String CC_KEY = decode("");
    /** The field key for recipients. */
    private static final String RECIPIENTS_KEY = decode("");
    /** The field key for blind carbon copied. */
    private static final String BCC_KEY = decode("");
    /** The field key for priority. */
    private static final String PRIORITY_KEY = decode("");
    /** The character set for decoding attachment URLs. */
    private static final String URL_CHARSET = decode("");
    /** The field key for sender. */
    private static final String SENDER_KEY = decode("");
    /** The field key for subject. */
    private static final String SUBJECT_KEY = decode("");
    /** The field key for attachments. */
    private static final String ATTACHMENTS_KEY = decode("");
    /** The resource setting key for the engine setting element. */
    private static final String SETTING_KEY = decode("");
    
    /** The high level email notification. */
    private LiveNotification notification;

    
    @Override
    public void connect() throws TransportRecoverableException {
        // Calling connect twice without disconnecting fails here, so a second wrapper session is
        // never opened.
        if (this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }
        try {
            this.createWrapperLoadLibrary();
            // The cast requires the resource setting stored under SETTING_KEY to be a
            // MapiEngineSettingElement; any other type fails with ClassCastException before the
            // wrapper is touched.
            MapiEngineSettingElement setting = (MapiEngineSettingElement) this
                    .getResource().getSetting(SETTING_KEY);
            this.getWrapper().connect(setting.getProfile(),
                    setting.getPassword());
            // The flag is set only after the wrapper's connect returns, so a failure leaves the
            // transport disconnected and connect can be retried.
            this.setConnected(true);
        } catch (UnsatisfiedLinkError e) {
            // A link failure from loading or calling the native wrapper is rethrown as the
            // recoverable transport exception, the only checked exception connect declares.
            throw new TransportRecoverableException(e);
        }
    }

    
    public void write(String recipient, String message, String htmlMessage,
            boolean checkAttach) {
        if (!this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        // Put the initial recipient into the notification
        List<String> recipients = this.getNotification().getContentListField(
                RECIPIENTS_KEY);
        // The argument is merged into the notification's own recipient list only when it is
        // non-empty, the list exists and it is not already present. For example, [a] with b gives
        // [a, b], and [a] with a stays [a]. If the notification has no recipient list, the
        // argument is dropped and no recipients are sent.
        if (!StringUtility.isEmptyString(recipient) && recipients != null
                && !recipients.contains(recipient)) {
            recipients.add(recipient);
        }
        // The mail gets its own copy of the recipients rather than the notification's list.
        List<String> actualRecipients = new ArrayList<String>();
        if (recipients != null) {
            for (String r : recipients) {
                actualRecipients.add(r);
            }
        }

        // Set the email data
        EmailMessageData mail = new EmailMessageData();
        // With checkAttach false, an empty attachment list is sent and the notification's
        // attachments are ignored.
        if (checkAttach) {
            List<String> attachments = this.getNotification()
                    .getContentListField(ATTACHMENTS_KEY);
            if (attachments == null) {
                attachments = new ArrayList<String>();
            }
            List<String> newAttachments = new ArrayList<String>(attachments
                    .size());
            for (String file : attachments) {
                this.logDebug(LogMessages.MAPI_ATTACH_RESOURCE,
                        new Object[] { file });
                // Deal with scheme prefixed resources
                if (file.contains("")) {
                    // The entry is split at the first separator. The path is everything before it,
                    // and the suffix starts one character after the separator's index.
                    int pos = file.indexOf("");
                    String suffix = file.substring(pos + 1, file.length());
                    String relativePath = file.substring(0, pos);
                    // Load the classpath resource
                    if (relativePath != null
                            && relativePath.startsWith(URI_SCHEME_CLASSPATH)) {
                        // Only paths carrying the classpath scheme are resolved. The scheme prefix
                        // is removed and the rest is looked up through the thread's context class
                        // loader.
                        relativePath = relativePath
                                .substring(URI_SCHEME_CLASSPATH.length());
                        URL uri = Thread.currentThread()
                                .getContextClassLoader().getResource(
                                        relativePath);
                        if (uri == null) {
                            // An unresolvable classpath resource keeps its original entry
                            // unchanged.
                            newAttachments.add(file);
                            continue;
                        }
                        // Convert to the URL
                        relativePath = uri.toExternalForm();
                        this.logDebug(LogMessages.MAPI_ATTACH_URL,
                                new Object[] { relativePath });
                        // Strip the file URL prefix
                        if (relativePath.toLowerCase().startsWith(FILE_URL)) {
                            // The prefix test runs on a lower-cased copy, but the cut is made on
                            // the original string, so an upper-case prefix is also stripped.
                            relativePath = relativePath
                                    .substring(FILE_URL.length());
                        }
                        // Decode
                        try {
                            relativePath = URLDecoder.decode(relativePath,
                                    URL_CHARSET);
                        } catch (UnsupportedEncodingException e) {
                            // If the charset is unsupported, only an error is logged and the
                            // undecoded path is kept.
                            this.logError(
                                    LogMessages.MAPI_ATTACH_URL_DECODE_ERROR,
                                    new Object[] { e.getMessage() });
                        }
                    }
                    // The entry is rebuilt as path, separator string and suffix. Entries with a
                    // separator but no classpath scheme pass through here with their path
                    // unchanged.
                    newAttachments.add(new StringBuilder().append(
                            relativePath).append("")
                            .append(suffix).toString());
                    continue;
                }
                // Entries with no separator are attached exactly as given.
                newAttachments.add(file);
            }
            mail.setAttachments(newAttachments);
        } else {
            mail.setAttachments(new ArrayList<String>());
        }
        List<String> bcc = this.getNotification().getContentListField(
                BCC_KEY);
        // A missing BCC list, and the CC list below, become empty lists, so the mail is never
        // given null for them.
        if (bcc == null) {
            bcc = new ArrayList<String>();
        }
        mail.setBccs(bcc);
        
        List<String> cc = this.getNotification().getContentListField(
                CC_KEY);
        if (cc == null) {
            cc = new ArrayList<String>();
        }
        mail.setCcs(cc);
        mail.setMessage(message);
        // HTML content is set only when non-empty, so a plain-text-only mail leaves the HTML field
        // untouched.
        if (!StringUtility.isEmptyString(htmlMessage)) {
            mail.setEmailHtmlMessage(htmlMessage);
        }
        mail.setRecipients(actualRecipients);
        // This one variable is reused in turn for sender, subject and priority. An empty sender or
        // subject falls back to a fixed default string, while an empty priority leaves the mail's
        // priority unset.
        String recipient0 = this.getNotification().getContentStringField(
                SENDER_KEY);
        if (StringUtility.isEmptyString(recipient0)) {
            mail.setSender("");
        }
        else {
        	mail.setSender(recipient0);
        }
        recipient0 = this.getNotification().getContentStringField(
                SUBJECT_KEY);
        if (StringUtility.isEmptyString(recipient0)) {
            mail.setSubject("");
        }
        else {
        	 mail.setSubject(recipient0);        	
        }
        recipient0 = this.getNotification().getContentStringField(
                PRIORITY_KEY);
        if (!StringUtility.isEmptyString(recipient0)) {
            mail.setPriority(recipient0);
                   }

        // The send goes through the same wrapper session that connect opened.
        this.getWrapper().sendMessage(mail);
    }

    /**
     * Gets the <code>LiveNotification</code> representing the data object to be
     * sent.
     * 
     * @return the notification to be sent
     */
    private LiveNotification getNotification() {
        // Returns whatever setNotification last stored; write calls this before reading any field,
        // so the notification must be set first.
        return this.notification;
    }

    
    /**
     * Sets the <code>LiveNotification</code> representing the data object to be
     * sent.
     * 
     * @param notification the notification to be sent
     */
    public void setNotification(LiveNotification notification) {
        this.notification = notification;
    }

    /*
     * Restores a string constant that is stored in masked form.
     */
    private static String decode(String masked) {
        // Each character is XORed with a mask chosen by its position modulo 5, and the result is
        // interned.
        char[] chars = masked.toCharArray();
        // Single characters carry an extra mask
        if (chars.length == 1) {
            // A one-character input is XORed once more before the positional pass.
            chars[0] ^= 0x54;
        }
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Masks repeat every five positions; for example, index 7 gives 7 % 5 = 2 and uses the
            // case 2 mask.
            switch (i % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 54;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    }
