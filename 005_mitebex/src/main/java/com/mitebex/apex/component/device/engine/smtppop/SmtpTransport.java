package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailPriority;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Transport that uses SMTP to send out messages.
 */
class SmtpTransport extends AbstractEngineTransport {

    // Constants
    private static final String TRANSPORT_SMTP = "";
    private static final String TRANSPORT_SMTPS = "";
    
    private static final String CONTENT_FORMAT_TEXT = "";
    private static final String CONTENT_FORMAT_HTML = "";
    private static final String CONTENT_ALT_TYPE = "";
    private static final String CONTENT_ROOT_TYPE = "";
    private static final String REPLY_TO = "";

    public static final String URI_SCHEME_CLASSPATH = "";

    // Connection Status
    private boolean connected = false;

    private Session mailSession;

    // Outbound transport
    private Transport transport = null;
    
    // Attached notification message
    private LiveNotification message;
    
    // ------------------------------------------------
    // Methods
    // ------------------------------------------------

    @Override
    @SuppressExceptionLogging
    public void connect() {
        SmtpServiceProvider provider = (SmtpServiceProvider)this.getServiceProvider();
        EmailEngineSetting settings = (EmailEngineSetting)this.getEngineSettings();
        if (this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }

        try {
            Properties properties = (Properties) System.getProperties().clone();
            EmailProperties.getInstance().setProperties(settings, provider, properties);
            this.setMailSession(Session.getInstance(properties));
            this.getMailSession().setDebug(this.isDebugLoggingEnabled());
            this.getMailSession().setDebugOut(new PrintStream(new EmailLogOutputStream(), true));

            if (provider.isUsingSSL()) {
                this.setTransport(this.getMailSession().getTransport(TRANSPORT_SMTPS));
            }
            else {
                this.setTransport(this.getMailSession().getTransport(TRANSPORT_SMTP));    
            }
            
            if ((this.getTransport() instanceof SMTPTransport)) {
                SMTPTransport smtpTransport = (SMTPTransport) this.getTransport();
                smtpTransport.setLocalHost(InetAddress.getLocalHost().getCanonicalHostName());
            }
            
            if (!StringUtility.isEmptyString(provider.getAccount())) {
                this.getTransport().connect(
                        provider.getServerAddress(),
                        provider.getServerPort(),
                        provider.getAccount(),
                        provider.getPassword());
            }
            else {
                this.getTransport().connect(
                        provider.getServerAddress(),
                        provider.getServerPort(),
                        null,
                        null);
            }
            this.setConnected(true);
        }
        catch (AuthenticationFailedException caught) {
            logError(
                LogMessages.EMAIL_SMTP_AUTHENTICATION_ERROR,
                new Object[] {
                    provider.getName(),
                    provider.getServerAddress(),
                    provider.getServerPort(),
                    caught.getLocalizedMessage() } );

            throw new TransportUnrecoverableException(this.logString(
                LogMessages.EMAIL_SMTP_AUTHENTICATION_ERROR_HM,
                new Object[] {
                    provider.getName() } ));
        }
        catch (Exception caught) {
            if (settings.hasProxy()) {
                logError(
                    LogMessages.EMAIL_SERVER_UNREACHABLE_PROXY_ERROR,
                    new Object[] {
                        provider.getServerAddress(),
                        provider.getServerPort(),
                        settings.getProxyAddress(),
                        settings.getProxyPort(),
                        settings.getProxyLoginID(),
                        provider.getName() } );

                throw new TransportRecoverableException(this.logString(
                    LogMessages.EMAIL_SERVER_UNREACHABLE_PROXY_ERROR_HM,
                    new Object[] {
                        provider.getName(),
                        caught.getMessage() } ));
            }
            else {
                logError(
                    LogMessages.EMAIL_SERVER_UNREACHABLE_ERROR,
                    new Object[] {
                        provider.getServerAddress(),
                        provider.getServerPort(),
                        provider.getName() } );

                throw new TransportRecoverableException(this.logString(
                    LogMessages.EMAIL_SERVER_UNREACHABLE_ERROR_HM,
                    new Object[] {
                        provider.getName(),
                        caught.getMessage() } ));
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            if (this.getTransport() != null) {
                this.getTransport().close();
            }
        }
        catch (Exception caught) {
            throw new TransportRecoverableException(caught);
        }
        finally {
            this.setConnected(false);
        }
    }

    @SuppressExceptionLogging
    public void write(
            String messageText,
            String messageHtml,
            boolean isAlertingEnabled) {

        try {
            Message message = this.makeMessage(messageText, messageHtml, isAlertingEnabled);
            this.getTransport().sendMessage(message, message.getAllRecipients());
        }
        catch (MessagingException caught) {
            // Log unknown exception and recover (hopefully).
            logError(LogMessages.UNHANDLED_EXCEPTION,
                    new Object[] {
                        this.getDeviceEngine().getProtocol().toString(),
                        caught.getMessage() } );

            throw new TransportRecoverableException(caught);
        }
    }

    private Message makeMessage(
            String messageText,
            String messageHtml,
            boolean alertingEnabled)
                throws MessagingException {

        SmtpServiceProvider provider = (SmtpServiceProvider)this.getServiceProvider();
        String fromField = null;
        Message message = null;
        
        // Grab all the message pieces
        List<String> to = this.getMessage().getContentListField("");
        List<String> cc = this.getMessage().getContentListField("");
        List<String> bcc = this.getMessage().getContentListField("");
        List<String> attachments = this.getMessage().getContentListField("");
        String priority = this.getMessage().getContentStringField("");

        // The sender email address is the from field, if it is missing, then it is built from the service provider
        fromField = this.getMessage().getContentStringField("");
        if (StringUtility.isEmptyString(fromField)) {
            fromField = this.createSenderByProvider((SmtpServiceProvider) this.getServiceProvider());
        }
        
        if (StringUtility.isEmptyString(fromField)) {
            throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_EMPTY_SENDER_ERROR, new Object[0]));
        }
        
        // The subject
        String subject = this.getMessage().getContentStringField("");
        
        // Add the current device to the list of "to" fields
        if (!to.contains(this.getMessage().getDevicePIN().toString())) {
            to.add(this.getMessage().getDevicePIN().toString());
        }
        
        // Begin building the message
        message = new MimeMessage(this.getMailSession());
        
        // Add the from field
        message.setFrom(new InternetAddress(fromField));
        String replyTo = this.getMessage().getContentStringField("");
        
        // Reply to is an optional field
        if (StringUtility.isEmptyString(replyTo)) {
            replyTo = provider.getReplyTo();
        }
        
        if(!StringUtility.isEmptyString(replyTo)) {
            message.setHeader(REPLY_TO, replyTo);    
        }
        
        // Build the recipient fields (to, cc, bcc)
        if (to.size() > 0) {
            InternetAddress[] inetToList = new InternetAddress[to.size()];
            for (int i = 0; i < inetToList.length; i++) {
                inetToList[i] = this.createInternetAddress(to.get(i));
            }
            message.setRecipients(Message.RecipientType.TO, inetToList);    
        }
        
        if (cc.size() > 0) {
            InternetAddress[] inetCcList = new InternetAddress[cc.size()];
            for (int i = 0; i < inetCcList.length; i++) {
                inetCcList[i] = this.createInternetAddress(cc.get(i));
            }
            message.setRecipients(Message.RecipientType.CC, inetCcList);    
        }
        
        if (bcc.size() > 0) {
            InternetAddress[] inetBccList = new InternetAddress[bcc.size()];
            for (int i = 0; i < inetBccList.length; i++) {
                inetBccList[i] = this.createInternetAddress(bcc.get(i));
            }
            message.setRecipients(Message.RecipientType.BCC, inetBccList);        
        }
        
        // Priority header
        message.setHeader("", EmailPriority.getXPriorityValue(priority));
        message.setSentDate(new Date());

        // Subject
        if (!StringUtility.isEmptyString(subject)) {
            message.setSubject(StringUtility.removeNewLines(subject));
        }

        // Message content
        MimeMultipart multipart = null;
        boolean isHTMLMessage = false;
        
        // Determine if there is HTML 
        if (!StringUtility.isEmptyString(messageHtml)) {
            isHTMLMessage = true;
        }

        if (isHTMLMessage) {
            if (alertingEnabled && (attachments != null) && (attachments.size() > 0)) {
                multipart = this.createHtmlMessageWithAttachment(messageText, messageHtml, attachments);
            }
            else {
                multipart = this.createHtmlMessage(messageText, messageHtml);
            }
        }
        else {
            if (alertingEnabled && (attachments != null) && (attachments.size() > 0)) {
                multipart = this.createMessageWithAttachment(messageText, attachments);
            }
            else {
                multipart = this.createMessage(messageText);
            }
        }

        // Add the content and save
        message.setContent(multipart);
        message.saveChanges();
        return message;
    }

    /**
     * Create a standard plain text email.
     * @throws MessagingException 
     */
    private MimeMultipart createMessage(String text) throws MessagingException {
        MimeMultipart multipart = null;
        MimeBodyPart root = null;

        // Create and initialize
        MimeMultipart result = new MimeMultipart(CONTENT_ROOT_TYPE);

        // Mail content

        // Text/plain
        // Create mime-part for 'text/plain'
        root = new MimeBodyPart();
        root.setText(text);
        result.addBodyPart(root);
        multipart = result;

        return multipart;
    }

    /**
     * Create a standard plain text email with attachments
     * @throws MessagingException 
     */
    private MimeMultipart createMessageWithAttachment(
            String text,
            List<String> attachments) throws MessagingException {

        MimeMultipart multipart = null;
        MimeBodyPart root = null;

        // Create and initialize
        MimeMultipart result = new MimeMultipart(CONTENT_ROOT_TYPE);

        // Mail content

        // Text/plain
        // Create mime-part for 'text/plain'
        root = new MimeBodyPart();
        root.setText(text);
        result.addBodyPart(root);
        multipart = result;

        // Add each attachment
        for (String alert : attachments) {
            this.addAttachment(alert, multipart);
        }

        return multipart;
    }

    /**
     * Create a multi-part HTML message using a text/plain and a text/html part in a multi-part alternative
     * format.
     * @throws MessagingException 
     */
    private MimeMultipart createHtmlMessage(
            String text,
            String html) throws MessagingException {

        MimeMultipart multipart = null;
        BodyPart root = null;
        BodyPart plain = null;

        // Create and initialize at mime-multipart
        MimeMultipart result = new MimeMultipart(CONTENT_ALT_TYPE);

        // Mail content

        // create mime-part for 'text/plain'
        root = new MimeBodyPart();
        root.setContent(text, CONTENT_FORMAT_TEXT);
        result.addBodyPart(root);

        // create mime-part for 'text/html'
        plain = new MimeBodyPart();
        plain.setContent(html, CONTENT_FORMAT_HTML);
        result.addBodyPart(plain);

        multipart = result;
        return multipart;
    }

    /**
     * Create a mixed HTML message from a text/plain and text/html alternative part followed by the attachments
     * @throws MessagingException 
     */
    private MimeMultipart createHtmlMessageWithAttachment(
            String text,
            String html, 
            List<String> attachments) throws MessagingException {

        MimeMultipart multipart = null;
        MimeBodyPart root = null;
        BodyPart plain = null;
        BodyPart alternative = null;

        /*
         * Create and initialize root messages. This is a multi-part mixed message format after manually building the
         * alternative list
         */
        MimeMultipart result = new MimeMultipart(CONTENT_ROOT_TYPE);

        // Add the root part. This will be our text/html and text/plain alternatives
        root = new MimeBodyPart();

        // Create and initialize at mime-multipart
        MimeMultipart rootContent = new MimeMultipart(CONTENT_ALT_TYPE);

        // create mime-part for 'text/plain'
        plain = new MimeBodyPart();
        plain.setContent(text, CONTENT_FORMAT_TEXT);
        rootContent.addBodyPart(plain);

        // create mime-part for 'text/html'
        alternative = new MimeBodyPart();
        alternative.setContent(html, CONTENT_FORMAT_HTML);
        rootContent.addBodyPart(alternative);

        // Add our alternatives to the root part
        root.setContent(rootContent);

        // Add the root part to the result
        result.addBodyPart(root);
        multipart = result;

        for (String alert : attachments) {
            this.addAttachment(alert, multipart);
        }
        return multipart;
    }

    /**
     * Add an attachment to the mime-multipart message
     */
    @SuppressExceptionLogging
    private void addAttachment(
            String resourceURL,
            MimeMultipart multipart) {

        try {

            // ------------------------------------------------
            // Processing for supported URI schemes
            // ------------------------------------------------

            // URI:Scheme = classpath - processing
            String uri = null;
            String cid = null;

            // Check scheme
            if (resourceURL.contains("")) {

                // Index
                int start = resourceURL.length();
                int delim = resourceURL.indexOf("");

                // URI:scheme
                uri = resourceURL.substring(0, delim);
                if ((uri != null) && (uri.startsWith(URI_SCHEME_CLASSPATH))) {

                    // URI:scheme classpath - processing
                    String path = uri.substring(URI_SCHEME_CLASSPATH.length());
                    URL url = Thread.currentThread().getContextClassLoader().getResource(path);
                    if (url != null) {

                        // URL is the resource-path
                        uri = url.toExternalForm();
                    }
                    else {

                        // Missing resource
                        throw new TelviRoNotFoundException(this.logString(LogMessages.EMAIL_ATTACHMENT_MISSING_RESOURCE, new Object[] { path }));
                    }
                }

                // Content-Id
                cid = resourceURL.substring(delim + 1, start);
            }

            // No scheme processing done
            if (uri == null) {

                // no rewriting required
                uri = resourceURL;
            }

            // ------------------------------------------------
            // Post processing
            // ------------------------------------------------

            // Check
            this.checkURL(uri);

            // Add attachment
            URL url = new URL(uri);

            MimeBodyPart part = new MimeBodyPart();

            // DataSource - DataHandler
            URLDataSource source = new URLDataSource(url);
            part.setDataHandler(new DataHandler(source));

            // Base attachment filename /image from resource-url
            String filename = source.getName();
            int fileDelim = uri.lastIndexOf('/');
            if (fileDelim >= 0) {
                filename = uri.substring((fileDelim + 1), uri.length());
            }

            // Update
            part.setContentID(cid);
            part.setFileName(filename);
            multipart.addBodyPart(part);
        }
        catch (Exception caught) {
            logError(
                LogMessages.EMAIL_ADD_ATTACHMENT_FAILED,
                new Object[] { caught });
        }
    }

    private InternetAddress createInternetAddress(String address) throws AddressException {
        /*
         * Append the provider's domain name to the address unless the address is used as is or no domain name
         * is configured.
         */
        SmtpServiceProvider provider = (SmtpServiceProvider)this.getServiceProvider();
        String domainName = provider.getDomainName();
        StringBuffer buffer = new StringBuffer();
        if (address.contains("")) {
            buffer.append(address);
        }
        else {
            if (StringUtility.isEmptyString(domainName)) {
                buffer.append(address);
            }
            else {
                buffer.append(address);
                buffer.append("");
                buffer.append(domainName.trim());
            }
        }
        
        return new InternetAddress(buffer.toString());
    }

    /**
     * Check a URL for validity and throw an exception if not
     * @throws IOException 
     * @throws MalformedURLException 
     */
    private void checkURL(String resourceURL) throws MalformedURLException, IOException {
        URL url = new URL(resourceURL);
        url.getContent();
    }

    /*
     * createSenderByProvider This method will return the service provider level sender, combined with the domain
     * name when the sender has no domain. If the service provider does not have a specified sender, then the login
     * account is used as the senders name.
     */
    private String createSenderByProvider(SmtpServiceProvider provider) {
        String result = null;

        // Get provider level sender name
        String sender = provider.getSender();
        if (StringUtility.isEmptyString(sender)) {
            sender = provider.getAccount();
        }

        // Get domain name
        String domainName = provider.getDomainName();
        if (!StringUtility.isEmptyString(sender)) {
            // Check for fully qualified name
            int delim = sender.indexOf('@');
            if (delim >= 0) {
                // Already includes domain
                result = sender;
            }
            else if (!StringUtility.isEmptyString(domainName)) {
                // Create the user by provider name
                StringBuilder builder = new StringBuilder(sender);
                builder.append("");
                builder.append(domainName);
                result = builder.toString();
            }
            else {
                // no domain name, use the sender only
                result = sender;
            }
        }
        
        return result;
    }
    // ------------------------------------------------
    // Property accessors
    // ------------------------------------------------

    private boolean isConnected() {
        return this.connected;
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
    }

    private Session getMailSession() {
        return this.mailSession;
    }

    private void setMailSession(Session mailSession) {
        this.mailSession = mailSession;
    }

    /**
     * Get the current message
     */
    private LiveNotification getMessage() {
        return this.message;
    }

    /**
     * Set the current message.
     * @param message Notification being processed
     */
    public void setMessage(LiveNotification message) {
        this.message = message;
    }

    private Transport getTransport() {
        return this.transport;
    }

    private void setTransport(Transport transport) {
        this.transport = transport;
    }
}
