/*
 * Connects to a mail server over IMAP or POP3, with or without SSL, and turns messages from one
 * folder into EmailMessageData objects. connect builds a JavaMail session from a copy of the
 * system properties and opens a store, recording the result in the connected, session and store
 * fields. read needs that store: it opens the configured folder read-write, converts up to the
 * engine's query session size of messages, marks each fetched message deleted and closes the
 * folder with expunge. Message bodies are flattened recursively: text parts are appended, and
 * multipart and nested message parts are walked. disconnect closes the store and clears the shared
 * state in a finally block, so the state is reset even if closing fails.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

final class EmailQueryTransport extends AbstractEngineTransport {
    // static member
    private static final String TRANSPORT_IMAPS = "";

    private static final String TRANSPORT_IMAP = "";

    private static final String TRANSPORT_POP = "";

    private static final String TRANSPORT_POPS = "";

    private static final String DEFAULT_FOLDER = "";

    /**
     * A part matching any of these MIME types counts as text, and its content is copied into the
     * message body.
     */
    private static final String[] TEXT_MIME_TYPES = { "", "", "" };

    private static final String MULTI_MIME_TYPE = "";

    private static final String RFC822_MIME_TYPE = "";

    // instance member
    private boolean connected;

    private Session session;

    private Store store;

    /**
     * Stays at the default unless setFolderName is called before read; openFolder looks the folder
     * up by this name.
     */
    private String folderName = DEFAULT_FOLDER;

    /**
     * Must be set before connect, which reads it without a null check.
     */
    private EmailEngineSettingElement server;

    EmailQueryTransport() {
    }

    public void setServer(final EmailEngineSettingElement server) {
        this.server = server;
    }

    @Override
    @SuppressExceptionLogging
    public void connect() throws TransportRecoverableException {
        // reset
        this.setStore(null);
        this.setSession(null);
        this.setConnected(false);

        final EmailEngineSettingElement server = getServer();
        final EmailEngineSetting settings = (EmailEngineSetting) getEngineSettings();

        // Any server type that does not match the IMAP name takes the POP3 branch further down.
        final boolean isImap = server.getType().equalsIgnoreCase("");

        // Catch order matters here: AuthenticationFailedException and NoSuchProviderException are
        // subclasses of MessagingException, so they must come first. Bad credentials and a missing
        // provider are treated as unrecoverable, and any other messaging failure as recoverable.
        try {
            // Cloning keeps the mail settings written by EmailProperties out of the JVM-wide
            // system properties.
            final Properties props = (Properties) System.getProperties().clone();
            EmailProperties.getInstance().setProperties(settings, this.getServer(), isImap, props);

            // Every connect creates a new session, because the fields were reset just above.
            this.setSession(Session.getInstance(props));

            // Set JavaMail debugging based upon the current level of app-wide
            // logging.
            this.getSession().setDebug(this.isDebugLoggingEnabled());

            // Redirect JavaMail's debug output to the app-wide logger.
            this.getSession().setDebugOut(new PrintStream(new EmailLogOutputStream(), true));

            // Retrieve the store.
            if (isImap) {

                // If the server is configured to use SSL, connect to it
                // over SSL.
                if (server.isUsingSSL()) {
                    // Try to connect using the configured username/password.
                    this.setStore(this.getSession().getStore(TRANSPORT_IMAPS));
                    // The login name is rewritten according to the server's sender format before
                    // it is passed to the store.
                    final String account = this.assembleAccount(server);
                    this.getStore().connect(server.getServerAddress(), server.getServerPort(), account, server.getPassword());
                    // The early return keeps an IMAP connection from falling through to the POP3
                    // code.
                    this.setConnected(true);
                    return;
                }

                // SSL is not configured. Use a non-SSL connection.
                this.setStore(this.getSession().getStore(TRANSPORT_IMAP));
                final String account = this.assembleAccount(server);
                this.getStore().connect(server.getServerAddress(), server.getServerPort(), account, server.getPassword());
                this.setConnected(true);
                return;
            }

            // Assume POP3.
            if (server.isUsingSSL()) {
                // As with IMAP, the protocol name picks the SSL or non-SSL provider, while
                // address, port, account and password are the same for both.
                this.setStore(this.getSession().getStore(TRANSPORT_POPS));
            } else {
                // SSL is not configured. Use a non-SSL connection.
                this.setStore(this.getSession().getStore(TRANSPORT_POP));
            }

            // Try to connect using the configured account/password.
            final String account = this.assembleAccount(server);
            this.getStore().connect(server.getServerAddress(), server.getServerPort(), account, server.getPassword());
            this.setConnected(true);
            return;

        } catch (final AuthenticationFailedException afe) {

            this.logError(LogMessages.EMAIL_QUERY_AUTHENTICATION_ERROR, server.getServerAddress(), server.getServerPort(), //
                    afe.getMessage());

            throw new TransportUnrecoverableException(this.logString(LogMessages.EMAIL_QUERY_AUTHENTICATION_ERROR, //
                    server.getServerAddress(), server.getServerPort(), //
                    afe.getMessage()//
                    ));
        } catch (final NoSuchProviderException nspe) {
            // When a proxy is configured, the log also records the proxy address, port and login
            // so the failing hop can be told apart.
            if (settings.hasProxy()) {
                this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, //
                        server.getServerAddress(), server.getServerPort(), //
                        settings.getProxyAddress(), settings.getProxyPort(), //
                        settings.getProxyLoginID()//
                );
            } else {
                this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, //
                        server.getServerAddress(), server.getServerPort()//
                );
            }
            throw new TransportUnrecoverableException(nspe);
        } catch (final MessagingException me) {

            // We assume this kind of error is recoverable.
            if (settings.hasProxy()) {
                this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, //
                        server.getServerAddress(), server.getServerPort(), //
                        settings.getProxyAddress(), settings.getProxyPort(), //
                        settings.getProxyLoginID()//
                );
            } else {
                this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, //
                        server.getServerAddress(), server.getServerPort()//
                );
            }

            throw new TransportRecoverableException(me);
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            // The store is closed only when a connect succeeded and a store is still held, so
            // calling disconnect twice or before connect does nothing here.
            if ((this.isConnected()) && (this.isValidStore())) {
                this.getStore().close();
            }
        } catch (final Exception e) {
            // A failure while closing is rethrown as unrecoverable, but the finally block still
            // clears the store, session and flag.
            throw new TransportUnrecoverableException(e);
        } finally {
            this.setStore(null);
            this.setSession(null);
            this.setConnected(false);
        }
    }

    /**
     * Appends the converted messages to the caller's vector and does not clear it first.
     * openFolder throws unless connect has set a store. Closing with expunge set to true removes
     * the messages that extractAllMessage flagged as deleted.
     */
    public void read(final Vector<EmailMessageData> result) throws MessagingException, IOException {
        Folder folder = null;

        folder = this.openFolder();
        this.extractAllMessage(folder, result);

        if (folder != null) {
            folder.close(true);
        }

    }

    /**
     * Builds the login name from the trimmed account. Format 1 appends a fixed prefix and the
     * domain when the account lacks the marker and a domain is set. Format 2 keeps only the text
     * before the marker. Format 3 does the same and then adds a fixed prefix and suffix when they
     * are missing. Any other format returns the trimmed account unchanged.
     */
    private String assembleAccount(final EmailEngineSettingElement server) {
        String account = server.getAccount().trim();
        final String domainName = server.getDomainName();

        switch (server.getSenderFormat()) {
            case 1:
                if (!account.contains("")) {
                    if (!StringUtility.isEmptyString(domainName)) {
                        account += "" + domainName;
                    }
                }
                break;
            case 2:
                if (account.contains("")) {
                    account = account.split("")[0];
                }

                break;
            case 3:
                if (account.contains("")) {
                    account = account.split("")[0];
                }

                if (!account.startsWith("")) {
                    account = "" + account;
                }
                if (!account.endsWith("")) {
                    account += "";
                }
                break;
            default:
                break;
        }

        return account;
    }

    @SuppressExceptionLogging
    private void extractAllMessage(final Folder folder, final Vector<EmailMessageData> result) throws MessagingException,
    IOException {
        // The count is capped at the engine limit: with 50 messages and a limit of 20, messages 1
        // to 20 are read; with 5 messages, all 5 are read.
        final int numberOfMessage = folder.getMessageCount();
        final int queryLimit = ((EmailDeviceEngine) this.getDeviceEngine()).getQuerySessionSize();
        final int count = numberOfMessage > queryLimit ? queryLimit : numberOfMessage;

        for (int idx = 0; idx < count; idx++) {
            Message message = null;
            try {
                // JavaMail numbers the messages in a folder from 1, so index 0 maps to message 1.
                message = folder.getMessage(idx + 1);

                final StringBuffer buf = new StringBuffer();
                this.extractOneMessage(message, buf);

                final EmailMessageData data = new EmailMessageData();
                data.setSubject(message.getSubject());
                data.setSendTimestamp(Converter.getInstance().convert2Rfc1123TimestampString(message.getSentDate()));
                data.setReceivedTimestamp(Converter.getInstance().convert2Rfc1123TimestampString(message.getReceivedDate()));
                // All text parts have been gathered into one buffer, and only leading and trailing
                // whitespace of the whole body is trimmed.
                data.setMessage(buf.toString().trim());
                data.setSender(message.getFrom()[0].toString());

                result.add(data);
            } catch (final Exception e) {
                // A message that fails to convert is logged and left out of the result, and the
                // loop goes on with the next one.
                this.logError(LogMessages.EMAIL_PARSE_ERROR, //
                        e.getMessage());
            } finally {
                if (message != null) {
                    try {
                        // The message is flagged deleted in the finally block even when conversion
                        // failed, so the expunge on close removes every fetched message, whether
                        // or not it was added to the result.
                        message.setFlag(Flags.Flag.DELETED, true);
                    } catch (final Exception e) {
                        this.logError(LogMessages.EMAIL_SET_FLAG_ERROR, //
                                e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Walks the MIME tree depth-first and appends text in the order the parts appear, with no
     * separator between parts. Text content that is not a String, and parts of any other type, add
     * nothing.
     */
    private void extractOneMessage(final Part part, final StringBuffer stringBuffer) throws MessagingException, IOException {
        part.getContentType();
        if (this.isTextMimeType(part)) {
            final Object o = part.getContent();
            if (o instanceof String) {
                stringBuffer.append((String) o);
            }
            return;
        }

        if (this.isMultipleMimeType(part)) {
            // Each body part is handled recursively, so text nested several multipart levels deep
            // is still collected.
            final Multipart _part = (Multipart) part.getContent();
            for (int i = 0, n = _part.getCount(); i < n; i++) {
                this.extractOneMessage(_part.getBodyPart(i), stringBuffer);
            }
            return;
        }

        if (this.isRfc822Type(part)) {
            // A nested message is itself a Part, so its body is flattened by the same method.
            final Part _part = (Part) part.getContent();
            this.extractOneMessage(_part, stringBuffer);
        }
    }

    /**
     * Throws an unrecoverable transport exception when there is no store or no default folder. The
     * folder is opened read-write because extractAllMessage sets the deleted flag on messages.
     */
    private Folder openFolder() throws MessagingException {
        Folder folder = null;

        if (this.isValidStore()) {
            folder = this.getStore().getDefaultFolder();
        }

        if (folder == null) {
            throw new TransportUnrecoverableException("");
        }

        folder = folder.getFolder(this.getFolderName());
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    private boolean isTextMimeType(final Part part) throws MessagingException {
        boolean retVal = false;

        for (int i = 0, n = TEXT_MIME_TYPES.length; i < n; i++) {
            if (part.isMimeType(TEXT_MIME_TYPES[i])) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    private boolean isMultipleMimeType(final Part part) throws MessagingException {
        return part.isMimeType(MULTI_MIME_TYPE);
    }

    private boolean isRfc822Type(final Part part) throws MessagingException {
        return part.isMimeType(RFC822_MIME_TYPE);
    }

    private boolean isConnected() {
        return this.connected;
    }

    private void setConnected(final boolean connected) {
        this.connected = connected;
    }

    private String getFolderName() {
        return this.folderName;
    }

    public void setFolderName(final String folderName) {
        this.folderName = folderName;
    }

    private Session getSession() {
        return this.session;
    }

    private void setSession(final Session session) {
        this.session = session;
    }

    private Store getStore() {
        return this.store;
    }

    private void setStore(final Store store) {
        this.store = store;
    }

    private EmailEngineSettingElement getServer() {
        return this.server;
    }

    /**
     * Only checks for null; it does not ask whether the store is still connected.
     */
    private boolean isValidStore() {
        if (this.store != null) {
            return true;
        }
        return false;
    }
}
