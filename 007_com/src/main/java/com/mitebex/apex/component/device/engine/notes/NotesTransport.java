package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailPriority;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.NotesServiceProvider;
import com.mitebex.apex.model.engines.settings.NotesEngineSetting;
import com.mitebex.apex.model.engines.settings.NotesEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;

import javax.activation.URLDataSource;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.Stream;

import java.util.Base64;

/**
 * The NotesTransport class is and implementation of the AbstractEngineTransport
 * class set up to be a transport for Lotus Notes.
 * 
 */
class NotesTransport extends AbstractEngineTransport {

    private static final String SSL_ENABLE_STRING;

    private static final String CONTENT_FORMAT_TEXT;

    private static final String CONTENT_FORMAT_HTML;

    private static final String CONTENT_ALT_TYPE;

    private static final String CONTENT_ROOT_TYPE;

    private static final String CONTENT_TYPE;

    private static final String ATTACH_CONTENT_POS;

    private static final String ATTACH_CONTENT_TYPE;

    /** The time out value to use when connecting. */
    private static final int CONNECTION_TIMEOUT = 120000; // 2 minutes

    /***************************************************************************
     * 
     * Static variables
     * 
     **************************************************************************/

    /** The max buffer size we support for email attachments. */
    private static final int MAX_BUFFER_SIZE = 1024;

    static {
        /**
         * Static initializer that loads all the constant Strings.
         */
        CONTENT_FORMAT_TEXT = decode(prepare(""));
        CONTENT_FORMAT_HTML = decode(prepare(""));
        ATTACH_CONTENT_TYPE = decode(prepare(""));
        ATTACH_CONTENT_POS = decode(prepare(""));
        CONTENT_ALT_TYPE = decode(prepare(""));
        CONTENT_ROOT_TYPE = decode(prepare(""));
        CONTENT_TYPE = decode(prepare(""));
        SSL_ENABLE_STRING = decode(prepare(""));

    }

    /***************************************************************************
     * 
     * Instance Variables
     * 
     **************************************************************************/

    /** The message to process. */
    private LiveNotification message;

    /** The domino session associated with this transport. */
    private Session dominoSession;

    /** The domino database that this transport has attached to. */
    private Database dominoDb;

    /** The setting element we were set up with. */
    private NotesEngineSettingElement settingElement;

    /** Timer thats triggers the connection timeout task */
    private static Timer connectionTimer;

    /** The connection timeout task that will kill our connect after a while. */
    private ConnectionTimeoutTask connectionTimerTask;

    /** The encoded constant Strings used by this transport. */
    private static final String[] strings;

    /***************************************************************************
     * 
     * Constructor
     * 
     **************************************************************************/

    /**
     * Constructor for this class.
     */
    NotesTransport() {
        super();
    }

    
	/**
	 * Static initializer that loads all the constant Strings.
	 */
    static {
        strings = new String[23];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        strings[21] = decode(prepare(""));
        strings[22] = decode(prepare(""));

        connectionTimer = new Timer(strings[21]);
    }




    /***************************************************************************
     * 
     * Public API methods
     * 
     **************************************************************************/

    /**
     * Opens the domino session and database for this transport. A timer task
     * disconnects the transport if the connect does not finish in time.
     */
    @SuppressExceptionLogging
    public void connect() {

        // get the setting for this engine
        NotesEngineSettingElement settingElement = getSettingElement();

        // setup for the connection info
        final String account = settingElement.getAccount();
        final String password = settingElement.getPassword();
        final String serverAddress = settingElement.getServerAddress();
        String mailBox = settingElement.getMailBox();

        // create and schedule the timer task needed to handle the connection
        // timeout.
        setConnectionTimerTask(new ConnectionTimeoutTask(this));
        connectionTimer.schedule(getConnectionTimerTask(), CONNECTION_TIMEOUT);
        try {
            // in this case we want to use a secure connection.
            if (settingElement.isUsingSSL()) {
                setDominoSession(NotesFactory.createSession(serverAddress,
                        new String[] { SSL_ENABLE_STRING }, account, password));
            } else {
                setDominoSession(NotesFactory.createSession(serverAddress,
                        account, password));
            }
            // get and set the database for this transport
            setDominoDb(getDominoSession().getDatabase(serverAddress, mailBox));
            logInfo(LogMessages.NOTES_CONNECTION_SUCCESS,
                    getDominoSession().getUserName());
        } catch (NotesException ne) {
            if (ne.id == 4442) {
                // throw a unrecoverable exception for permission errors
                logThrowable(ne, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
                throw new TransportUnrecoverableException(ne);
            }
            // every other exception should be recoverable
            logThrowable(ne, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
            throw new TransportRecoverableException(ne);
        } catch (Exception e) {
            // every other exception should be recoverable
            logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
            throw new TransportRecoverableException(e);
        } finally {
            // cancel out, we are done
            getConnectionTimerTask().cancel();
            connectionTimer.purge();
        }
    }

    /**
     * Recycles the domino database and session of this transport.
     */
    public synchronized void disconnect() {
        try {
            // recycle the domino database
            if (getDominoDb() != null) {
                getDominoDb().recycle();
            }
        } catch (NotesException ne) {
            // log a warning
            logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ne);
        }
        try {
            // recycle the domino session
            if (getDominoSession() != null) {
                getDominoSession().recycle();
            }
        } catch (NotesException ne) {
            // log a warning
            logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, ne);
        }

    }

    /**
     * write performs the actual sending of the email. The headers are taken
     * from the commodity of the message, with the engine settings as fallback.
     * It is expected the content sent to us is text or html.
     */
    @SuppressExceptionLogging
    public void write(final String subject, final String content,
            final String htmlContent, final boolean hasAttachments) {
        try {
            // don't need to convert domino to mime for this
            getDominoSession().setConvertMIME(false);
            // create document
            Document msgDoc = getDominoDb().createDocument();
            // fill document (set attachments)
            setDocument(msgDoc, getSettingElement(), content, htmlContent,
                    hasAttachments);
            // send message
            msgDoc.send(false);
        } catch (Exception e) {
            /*
             * any exception is a recoverable exception at this point, the
             * email could not be sent...maybe we will get better luck next time
             */
            throw new TransportRecoverableException(e);
        } finally {
            try {
                // need to convert MIME back to domino so other connects don't
                // bomb
                getDominoSession().setConvertMIME(true);
            } catch (Exception e) {
                // we can't set convert back, log the connection failed exception...
                logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
            }
        }
    }

    /**
     * setDocument performs document item value replacements based on the info
     * passed in the commodity, setting that will get back the final document
     * ready to sent using document.send
     * 
     * @param dominoDoc
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void setDocument(final Document dominoDoc,
            final NotesEngineSettingElement setting, final String textContent,
            final String htmlContent, final boolean hasAttachments)
            throws NotesException, UnsupportedEncodingException {
        // set our service provider
        NotesServiceProvider sp = (NotesServiceProvider) getServiceProvider();
        // create a new stream
        Stream stream = getDominoSession().createStream();
        // get the message commodity (this is what the notes engine expects)
        NotificationCommodity commodity = getMessage()
                .getNotificationCommodity();
        // this document makes use of this replacement property value
        dominoDoc.replaceItemValue(strings[18],
                  strings[17]);
        // get the attachments for the message to be created
        List<String> attachments = commodity
                .getStringListValue(strings[16]);

        // grab the from info that we want to use
        String usingDomAccount = commodity
                .getStringValue(strings[19]);

        // if we come up empty, then we can just use the default from from our
        // config.
        if (StringUtility.isEmptyString(usingDomAccount)) {
            usingDomAccount = setting.getSender();
        }

        // check again
        if (!StringUtility.isEmptyString(usingDomAccount)) {
            dominoDoc
                    .replaceItemValue(strings[15],
                            usingDomAccount);
        }

        // create a top level entity
        MIMEEntity topEntity = dominoDoc.createMIMEEntity();
        // we are using html
        boolean usingHtml = !StringUtility.isEmptyString(htmlContent);

        // if we have html based mail, then we need to stick the text and html
        // stuff together.
        if (usingHtml) {
            // we may be sending text based attachments, need to create that
            // stuff.
            if (hasAttachments && attachments != null && attachments.size() > 0) {
                createRootHeader(topEntity, setting, sp, CONTENT_ROOT_TYPE);
                createHtmlMessageWithAttachment(textContent, htmlContent,
                        attachments, topEntity, stream);
            } else {
                // just plain body text and html body text only
                createRootHeader(topEntity, setting, sp, CONTENT_ALT_TYPE);
                createHtmlMessage(textContent, htmlContent, topEntity, stream);
            }
        } else {
            // just some plain body text possibly with some attachments
            // may be sending text based attachments, need to create that
            // stuff.
            if (hasAttachments && attachments != null && attachments.size() > 0) {
                createRootHeader(topEntity, setting, sp, CONTENT_ROOT_TYPE);
                createMessageWithAttachment(textContent, attachments, topEntity,
                        stream);
            } else {
                // this is just text
                createRootHeader(topEntity, setting, sp, CONTENT_ROOT_TYPE);
                createMessage(textContent, topEntity, stream);
            }
        }
    }

    /**
     * createRootHeader creates the root headers for the mime entity. These
     * headers will be populated from settings specified by the commodity,
     * the service provider or even our pin number.
     * 
     * @param topEntity
     * @param setting
     * @param sp
     * @param rootContentType
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void createRootHeader(MIMEEntity topEntity,
            NotesEngineSettingElement setting, NotesServiceProvider sp,
            String rootContentType) throws NotesException,
            UnsupportedEncodingException {
        // get the commodity from the message
        NotificationCommodity commodity = getMessage()
                .getNotificationCommodity();
        // the recipient lists
        List<String> toList = commodity
                .getStringListValue(strings[3]);
        List<String> ccList = commodity
                .getStringListValue(strings[2]);
        List<String> bccList = commodity
                .getStringListValue(strings[11]);

        // get the priority
        String priority = commodity
                .getStringValue(strings[13]);

        // make sure the device pin is one of the recipients
        if (!toList.contains(getMessage().getDevicePIN().toString())) {
            toList.add(getMessage().getDevicePIN().toString());
        }

        // the reply to address comes from the commodity
        String replyTo = commodity
                .getStringValue(strings[7]);
        // if we have none, we can get it from the service provider
        if (StringUtility.isEmptyString(replyTo)) {
            replyTo = sp.getReplyTo();
        }

        // SET BASED ON OVERRIDE
        // set the content-type based on what is coming in based on text, html,
        // or text and attachments, or html and attachments..
        topEntity.createHeader(CONTENT_TYPE)
                .setHeaderVal(rootContentType);

        // the priority arrives in words and is converted to its header value
        topEntity.createHeader(strings[10])
                .setHeaderVal(EmailPriority.getXPriorityValue(priority));

        // get if we have a inReplyTo specified, set if so...
        String inReplyTo = commodity.getStringValue(
                strings[8]);
        if (!StringUtility.isEmptyString(inReplyTo)) {
            topEntity.createHeader(strings[6]).setHeaderVal(
                    inReplyTo);
        }

        // set the to list if the list is not "very" empty, set the value to
        // something that makes sense...
        if (toList.size() > 0) {
            StringBuffer tos = new StringBuffer();
            for (String to : toList) {
                tos.append(to).append("");
            }
            topEntity.createHeader(strings[5]).setHeaderVal(
                    tos.substring(0, tos.length() - 1));
        }

        // set the cc list
        if (ccList.size() > 0) {
            StringBuffer tos = new StringBuffer();
            for (String to : ccList) {
                tos.append(to).append("");
            }
            topEntity.createHeader(strings[4]).setHeaderVal(
                    tos.substring(0, tos.length() - 1));
        }

        // set the bcc list
        if (bccList.size() > 0) {
            StringBuffer tos = new StringBuffer();
            for (String to : bccList) {
                tos.append(to).append("");
            }
            topEntity.createHeader(strings[12]).setHeaderVal(
                    tos.substring(0, tos.length() - 1));
        }

        // set the reply to if we have one
        if (!StringUtility.isEmptyString(replyTo)) {
            topEntity.createHeader(strings[9]).setHeaderVal(
                    replyTo);
        }
        logDebug(LogMessages.NOTES_OUTBOUND_HEADERS,
                topEntity.getHeaders());
    }

    /**
     * This method lays down some simple text based content for the email
     * recipient.
     * 
     * @param content
     * @param rootEntity
     * @param stream
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void createMessage(final String content,
            final MIMEEntity rootEntity, final Stream stream)
            throws NotesException, UnsupportedEncodingException {
        // create a child entity
        MIMEEntity childEntity = rootEntity.createChildEntity();
        // write the content to the stream
        stream.write(content.getBytes(strings[14]));
        childEntity.setContentFromBytes(stream, CONTENT_FORMAT_TEXT,
                1726);
        childEntity.encodeContent(1726);
        // truncate the stream
        stream.truncate();
    }

    /**
     * This method writes some basic text based content on to teh root entity
     * and then attaches all the files that have been passed to it.
     * 
     * @param content
     * @param urls
     * @param rootEntity
     * @param stream
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void createMessageWithAttachment(final String content,
            final List<String> urls, final MIMEEntity rootEntity,
            final Stream stream) throws NotesException,
            UnsupportedEncodingException {
        // creates the message and attaches it on to the root entity
        createMessage(content, rootEntity, stream);
        // attach the documents now...
        for (String url : urls) {
            addAttachment(url, rootEntity, stream);
        }
    }

    /**
     * createHtmlMessage creates a text child and an html child on the root
     * entity, so the body of the email can be text and or html.
     * 
     * @param textContent
     * @param htmlContent
     * @param rootEntity
     * @param stream
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void createHtmlMessage(final String textContent,
            final String htmlContent, final MIMEEntity rootEntity,
            final Stream stream) throws NotesException,
            UnsupportedEncodingException {
        // create child entity
        MIMEEntity childEntity = rootEntity.createChildEntity();
        // write text content to stream
        stream.write(textContent.getBytes(strings[14]));
        childEntity.setContentFromBytes(stream, CONTENT_FORMAT_TEXT,
                1726);
        childEntity.encodeContent(1726);
        // truncate the stream
        stream.truncate();

        // create another child entity
        childEntity = rootEntity.createChildEntity();
        // write the html content to stream
        stream.write(htmlContent.getBytes(strings[14]));
        childEntity.setContentFromBytes(stream, CONTENT_FORMAT_HTML,
                1726);
        childEntity.encodeContent(1726);
        // truncate the stream
        stream.truncate();
    }

    /**
     * createHtmlMessageWithAttachment will perform the steps needed to render a
     * email whose body is a mix of text, html and attachments. The text and
     * html parts are placed in a child entity of the alternative type.
     * 
     * @param textContent
     * @param htmlContent
     * @param urls
     * @param rootEntity
     * @param stream
     * @throws NotesException
     * @throws UnsupportedEncodingException
     */
    private void createHtmlMessageWithAttachment(final String textContent,
            final String htmlContent, final List<String> urls,
            final MIMEEntity rootEntity, final Stream stream)
            throws NotesException, UnsupportedEncodingException {

        // create child entity
        MIMEEntity childEntity = rootEntity.createChildEntity();
        // set the content type to be the alternative type
        childEntity.createHeader(CONTENT_TYPE)
                .setHeaderVal(CONTENT_ALT_TYPE);

        // create a sub entity now
        MIMEEntity textChildEntity = childEntity.createChildEntity();
        // write the text content to the stream
        stream.write(textContent.getBytes(strings[14]));
        // set the content
        textChildEntity.setContentFromBytes(stream, CONTENT_FORMAT_TEXT,
                1726);
        textChildEntity.encodeContent(1726);
        stream.truncate();

        // create another child entity from the child entity
        MIMEEntity htmlChildEntity = childEntity.createChildEntity();
        // write the html content to the stream
        stream.write(htmlContent.getBytes(strings[14]));
        htmlChildEntity.setContentFromBytes(stream, CONTENT_FORMAT_HTML,
                1726);
        htmlChildEntity.encodeContent(1726);
        stream.truncate();

        // attach the documents now...
        for (String url : urls) {
            addAttachment(url, rootEntity, stream);
        }

    }

    /**
     * Adds the content found at the url as an attachment child of the root
     * entity. Failures are logged and do not stop the email.
     * 
     * @param urlString
     * @param rootEntity
     * @param stream
     */
    private void addAttachment(final String urlString,
            final MIMEEntity rootEntity, final Stream stream) {

        try {
            checkURL(urlString);
            // get the file name
            String fileName = getFileName(urlString);

            // get the attachments
            String attachment = getOneAttachment(urlString);
            // create a child entity
            MIMEEntity attachChildEntity = rootEntity.createChildEntity();
            // add the header
            attachChildEntity
                    .createHeader(ATTACH_CONTENT_POS)
                    .setHeaderVal(
                            strings[0] + fileName
                                    + "");

            // write out using base 64 encoding
            stream.writeText(attachment);

            // set content
            attachChildEntity.setContentFromText(stream, strings[1] + fileName + "",
                    1727);

            // truncate stream
            stream.truncate();
        } catch (MalformedURLException mfe) {
            // there was a problem with url location
            logError(LogMessages.EMAIL_ADD_ATTACHMENT_FAILED, mfe);
        } catch (Exception e) {
            // there was a general problem adding the attachment
            logError(LogMessages.EMAIL_ADD_ATTACHMENT_FAILED, e);
        }
    }

    /**
     * getFileName uses the string to get the general file name, will contain
     * the extension.
     * 
     * @param urlString
     * @return
     */
    private String getFileName(String urlString) {
        String fileName = urlString;
        // get the file name from the url
        int bidx = urlString.lastIndexOf('/');
        if (bidx >= 0) {
            fileName = urlString
                    .substring(bidx + 1, urlString.length());
        }
        return fileName;
    }

    /**
     * getOneAttachment will read the content for the specified URL and return it base64 encoded.
     * 
     * @param urlString
     * @return
     * @throws IOException
     */
    @SuppressWarnings("restriction")
    private String getOneAttachment(String urlString) throws IOException {
        // make the url and get the data source
        URL url = new URL(urlString);
        InputStream in = new URLDataSource(url).getInputStream();
        // read data in from source and encode it as base 64 encoded
        byte[] buf = new byte[MAX_BUFFER_SIZE];
        byte[] data = null;
        try {
            // make it full of the file stuff
            int read = in.read(buf);
            // keeps the length of what was read so far
            int current = 0;
            while (read > 0) {
                // check to see if data is null
                if (data == null) {
                    data = new byte[read];
                    // copy over what was read
                    System.arraycopy(buf, 0, data, 0, read);
                } else {

                    byte[] old = data;
                    data = new byte[current + read];
                    // copy the old data
                    System.arraycopy(old, 0, data, 0, current);
                    // copy the data that was read now
                    System.arraycopy(buf, 0, data, current, read);
                }
                current += read;
                read = in.read(buf);
            }
        } finally {
            in.close();
        }
        // encode the data
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * try connecting to the destination.
     * 
     * @param urlString
     * @throws MalformedURLException
     * @throws IOException
     */
    private void checkURL(String urlString) throws MalformedURLException,
            IOException {
        URL url = new URL(urlString);
        url.getContent();

    }

    /***************************************************************************
     * 
     * Accessors/Mutators
     * 
     **************************************************************************/
    /**
     * Provides the notes field settings for this transport.
     * 
     * @return the settings.
     */
    private NotesEngineSettingElement getSettingElement() {
        if (settingElement == null) {
            NotesEngineSetting ours = (NotesEngineSetting) getEngineSettings();
            settingElement = ours
                    .getElementSettings().get(0);
        }
        return settingElement;
    }

    /**
     * Private Getter for the value of message.
     * 
     * @return LiveNotification
     */
    private LiveNotification getMessage() {
        return message;
    }

    /**
     * Public Setter for the value of message.
     * 
     * @param message
     */
    public void setMessage(final LiveNotification message) {
        this.message = message;
    }

    /**
     * Provides the dominoDb for this transport.
     * 
     * @return the dominoDb.
     */
    public Database getDominoDb() {
        return dominoDb;
    }

    /**
     * Allows the dominoDb for this transport to be set.
     * 
     * @param dominoDb
     */
    public void setDominoDb(final Database dominoDb) {
        this.dominoDb = dominoDb;
    }

    /**
     * Provides the dominoSession for this transport
     * 
     * @return the dominoSession.
     */
    public Session getDominoSession() {
        return dominoSession;
    }

    /**
     * Allows the dominoSession for this transport to be set.
     * 
     * @param dominoSession
     */
    public void setDominoSession(final Session dominoSession) {
        this.dominoSession = dominoSession;
    }

    /**
     * Provides the timerTask for this transport.
     * 
     * @return the timerTask.
     */
    private ConnectionTimeoutTask getConnectionTimerTask() {
        return connectionTimerTask;
    }

    /**
     * Allows the timerTask for this transport to be set.
     * 
     * @param timerTask
     */
    private void setConnectionTimerTask(final ConnectionTimeoutTask timerTask) {
        connectionTimerTask = timerTask;
    }

    /***************************************************************
     * 
     * Constant decoding
     * 
     ***************************************************************/

    /**
     * First decoding step: a single character constant is masked on its own.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is unmasked with a rolling key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 49;
                break;
            case 2:
                key = 63;
                break;
            case 3:
                key = 120;
                break;
            default:
                key = 41;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

} // end of NotesTransport class
