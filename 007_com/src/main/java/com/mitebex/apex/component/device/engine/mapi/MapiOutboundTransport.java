/*
 * Opens a MAPI session with the profile and password from the resource's engine setting, then
 * turns the current live notification's commodity values into an EmailMessageData and passes it to
 * the wrapper for sending. The call order is setNotification, then connect, then write: write
 * throws TelviRoInvalidStateException when not connected, and it reads the notification field.
 * Attachments are gathered only when alwaysUseFull is true, and entries that name classpath
 * resources are resolved through the context class loader into decoded paths. The STRINGS table is
 * built at class load by the two static decode helpers and supplies the commodity keys, the
 * setting name and the charset name.
 */
package com.mitebex.apex.component.device.engine.mapi;

import com.mitebex.apex.component.communication.NotificationCommodity;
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
 * Sends out email notifications through the MAPI wrapper.
 */
final class MapiOutboundTransport extends AbstractMapiTransport
{
    /** URI Scheme for classpath resources. */
    public static final String URI_SCHEME_CLASSPATH = "";
    
    /** FILE_URL const. */
    public static final String FILE_URL = "";
    
    /** Encoded string literals, decoded at class load. */
    private static final String[] STRINGS = {
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars("")),
        decodeToString(decodeToChars(""))
    };
    
    /** notification. */
    private LiveNotification notification;
    
    /**
     * Connect to the MAPI profile.
     *
     * @throws TransportRecoverableException the transport recoverable
     *         exception
     */
    @Override
    public void connect()
        throws TransportRecoverableException
    {
        /* If the connection is already open, kick it out. */
        if (isConnected())
        {
            // Calling connect again without disconnecting is rejected, so one transport never
            // holds two sessions.
            throw new TelviRoInvalidStateException();
        }

        // Only UnsatisfiedLinkError, raised when the native library cannot be linked, is turned
        // into a recoverable exception; any other failure from the wrapper propagates unchanged.
        try
        {
            
            /* Get the wrapper instance for this environment. */
            createWrapperLoadLibrary();

            // The setting is fetched by name and cast; if getSetting returns null, the next line
            // throws NullPointerException.
            MapiEngineSettingElement setting = ((MapiEngineSettingElement) 
                getResource().getSetting(STRINGS[8]));
            
            getWrapper().connect(setting.getProfile(), setting.getPassword());
            // The flag is set only after the wrapper connect returns, so a failed connect leaves
            // the transport disconnected and connect can be tried again.
            setConnected(true);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new TransportRecoverableException(e);
        }
    }
    
    /**
     * Send an email through the MAPI wrapper.
     * 
     * @param dlmEmailAddress the dlm email address
     * @param emailMessageFull the email message full
     * @param emailMessageShort the email message short
     * @param alwaysUseFull the always use full
     */
    public void write(String dlmEmailAddress, String emailMessageFull, 
        String emailMessageShort, boolean alwaysUseFull)
    {
        // write needs a prior successful connect.
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        // The notification comes from setNotification; if it was never set, this line throws
        // NullPointerException.
        NotificationCommodity notificationCommodity = getNotification()
            .getNotificationCommodity();
        // The recipient list is null when the commodity holds no value for the key; the null
        // checks below then leave recipients empty.
        List<String> recipientsAddresses = notificationCommodity
            .getStringListValue(STRINGS[2]);
        
        /* Add the DLM email address recipient if it is not blank and it is not
         * already in the list. */
        if (!StringUtility.isEmptyString(dlmEmailAddress) 
            && recipientsAddresses != null)
        {
            if (!recipientsAddresses.contains(dlmEmailAddress))
            {
                recipientsAddresses.add(dlmEmailAddress);
            }
        }

        // EmailMessageData receives this new list, not the list returned by the commodity.
        List<String> recipients = new ArrayList<String>();
        if (recipientsAddresses != null)
        {
            for (String address : recipientsAddresses)
            {
                recipients.add(address);
            }
        }

        /* Create the data object. */
        EmailMessageData data = new EmailMessageData();
        // When alwaysUseFull is false, an empty list is set instead, so the wrapper never gets
        // null attachments from this method.
        if (alwaysUseFull)
        {
            List<String> values = 
                notificationCommodity.getStringListValue(STRINGS[0]);
            if (values == null)
            {
                values = new ArrayList<String>();
            }

            // Every branch below adds exactly one entry per input value, so the input size is the
            // final size.
            List<String> attachmentsToDecode = new ArrayList<String>(values.size());
            for (String value : values)
            {
                logDebug(LogMessages.MAPI_ATTACH_RESOURCE, value);
                
                // check for an embedded resource
                if (value.contains(""))
                {
                    // The value is split at index: resourcePath is the text before it, and
                    // attachmentName is the text after it, skipping one character at the split
                    // point.
                    int index = value.indexOf("");
                    int mailType = value.length();
                    String resourcePath = value.substring(0, index);
                    String attachmentName = value.substring(index + 1, mailType);

                    // if this resource is a classpath resource, we'll need to 
                    // load it appropriately
                    if (resourcePath != null && resourcePath.startsWith(URI_SCHEME_CLASSPATH))
                    {
                        // The scheme prefix is removed so that what remains is a resource name the
                        // class loader can look up.
                        resourcePath = resourcePath.substring(URI_SCHEME_CLASSPATH.length());
                        URL resourceURL = Thread.currentThread().getContextClassLoader()
                            .getResource(resourcePath);
                        
                        if (resourceURL == null)
                        {
                            // An unresolved classpath resource keeps its original value, so the
                            // wrapper still receives an entry for it.
                            attachmentsToDecode.add(value);
                        }
                        else
                        {
                            // toExternalForm gives the URL text; the prefix test below lower-cases
                            // that text, so it matches FILE_URL regardless of case only if
                            // FILE_URL is lower case.
                            resourcePath = resourceURL.toExternalForm();
                            logDebug(LogMessages.MAPI_ATTACH_URL, resourcePath);
                            
                            // strip the file URL prefix and decode the path
                            if (resourcePath.toLowerCase().startsWith(FILE_URL))
                            {
                                resourcePath = resourcePath.substring(FILE_URL.length());
                            }

                            try
                            {
                                // URLDecoder turns escapes back into characters, and '+' into a
                                // space; for example "C:/My%20Docs/a.pdf" becomes "C:/My
                                // Docs/a.pdf".
                                resourcePath = URLDecoder.decode(resourcePath,
                                    STRINGS[6]);
                            }
                            catch (UnsupportedEncodingException uee)
                            {
                                // If the charset is not supported, the error is logged and the
                                // undecoded path is used.
                                logError(LogMessages.MAPI_ATTACH_URL_DECODE_ERROR,
                                    uee.getMessage());
                            }
                            
                            // The resolved path is joined back to the attachment name in the same
                            // form as the input value.
                            attachmentsToDecode.add(resourcePath + 
                                "" + attachmentName);
                        }
                    }
                    else
                    {
                        // Non-classpath resources are joined back without any resolution.
                        attachmentsToDecode.add(resourcePath + 
                            "" + attachmentName);
                    }
                }
                else
                {
                    attachmentsToDecode.add(value);
                }
            }

            data.setAttachments(attachmentsToDecode);
        }
        else
        {
            data.setAttachments(new ArrayList<String>());
        }

        // Process the BCC's
        List<String> bcc = notificationCommodity
            .getStringListValue(STRINGS[7]);
        // A missing BCC value becomes an empty list, so data never holds null BCCs.
        if (bcc == null)
        {
            bcc = new ArrayList<String>();
        }

        data.setBccs(bcc);

        /* Process the CC's */
        List<String> cc = notificationCommodity
            .getStringListValue(STRINGS[5]);
        // A missing CC value is likewise replaced by an empty list.
        if (cc == null)
        {
            cc = new ArrayList<String>();
        }
        data.setCcs(cc);

        // The full message is always the body; the short message is added only as the HTML
        // message, and only when it is not empty.
        data.setMessage(emailMessageFull);

        if (!StringUtility.isEmptyString(emailMessageShort))
        {
            data.setEmailHtmlMessage(emailMessageShort);
        }

        data.setRecipients(recipients);

        // Set the sender
        String sender = 
            notificationCommodity.getStringValue(STRINGS[3]);
        // A missing sender is stored as an empty string rather than null.
        if (sender == null)
        {
            data.setSender("");
        }
        else
        {
            data.setSender(sender);
        }

        // Process the subject header
        sender = notificationCommodity
            .getStringValue(STRINGS[4]);
        // The sender variable is reused here to hold the subject value; a missing subject is
        // stored as an empty string.
        if (sender == null)
        {
            data.setSubject("");
        }
        else
        {
            data.setSubject(sender);
        }

        /* Set the priority if one is given. */
        String priority = notificationCommodity.getStringValue(STRINGS[1]);
        // A blank priority is not set, so EmailMessageData keeps its own value.
        if (!StringUtility.isEmptyString(priority))
        {
            data.setPriority(priority);
        }
        
        // The send happens only after every field has been set; exceptions from the wrapper
        // propagate to the caller.
        getWrapper().sendMessage(data);
    }

    /**
     * Gets the notification.
     *
     * @return the notification
     */
    private LiveNotification getNotification()
    {
        return this.notification;
    }
    
    /** setter: notification.
     *
     * @param liveNotification the value of notification.*/
    public void setNotification(LiveNotification liveNotification)
    {
        // The notification stays in place until replaced, so later write calls reuse it.
        this.notification = liveNotification;
    }

	/** First step of decoding an encoded string literal. */
	private static char[] decodeToChars(String encodedStr) {
		// toCharArray gives a new array that decodeToString can change in place; only a
		// one-character input gets this extra XOR, and longer inputs pass through unchanged.
		char[] charArray = encodedStr.toCharArray();
		if (charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 0x21);
		}
		return charArray;
	}

	/** Second step of decoding an encoded string literal. */
	private static String decodeToString(char[] decodeArr) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so the
		// keys repeat every five characters.
		for (int i = 0; i < decodeArr.length; i++) {
			switch ((i % 5)) {
			case 0:
				decodeArr[i] = (char) (decodeArr[i] ^ 0xE);
				break;
			case 1:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x3B);
				break;
			case 2:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x28);
				break;
			case 3:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x3A);
				break;
			default:
				decodeArr[i] = (char) (decodeArr[i] ^ 0x21);
			}
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(decodeArr).intern();

	}

}
