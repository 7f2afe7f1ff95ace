/*
 * Sends paging notifications over SNPP through a socket that is opened either directly or through
 * a proxy configured for the engine. connect opens the socket and reads the server greeting; only
 * when that greeting is judged a success does it build the command helper and, if the provider has
 * an account, log in. sendMessage, query and disconnect all depend on that connected state. The
 * caller sets the notification, and for two-way sends the last-message flag, before sendMessage
 * expands and converts the PIN list and picks a one-way, two-way or multiple-choice write. A
 * two-way send yields a two-part claim checker that query later uses to poll for a status, storing
 * any reply text for getReply.
 */
package com.mitebex.apex.component.device.engine.snpp;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.SnppServiceProvider;
import com.mitebex.apex.model.engines.settings.SnppEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

import socks.SocksException;

/**
 * One instance holds one connection and one current notification at a time in mutable fields; only
 * disconnect is synchronized, so callers must not share an instance across threads without their
 * own locking.
 */
final class SnppTransport extends AbstractEngineTransport
{
    /**
     * Replaced only when a query reports MSG_REPLIED, so getReply returns the newest reply text or
     * this initial value.
     */
    private String reply = "";

    /**
     * Milliseconds, so two minutes; used both as the connect timeout and as the read timeout, so a
     * silent server makes a read fail after two minutes instead of blocking forever.
     */
    private static final int DEFAULT_TIMEOUT = 120000;

    Socket clientSocket;

    private LiveNotification message;

    private SnppCommand commandSet;

    PrintStream clientOutput;

    private BufferedReader clientInput;

    /**
     * Becomes true only after an accepted greeting and is cleared in disconnect's finally block;
     * every public operation checks it first.
     */
    private boolean connected;

    /**
     * Read only on the two-way path, where multiple-choice responses are offered only while this
     * is true.
     */
    private boolean lastMessage;

    @Override
    @SuppressExceptionLogging
    public void connect() throws IOException
    {
        // Thrown before the try block, so the catch clauses below neither log it nor wrap it as an
        // IOException.
        if (isConnected())
        {
            throw new TelviRoInvalidStateException();
        }
        SnppServiceProvider provider = (SnppServiceProvider) this.getServiceProvider();
        final SnppEngineSetting settings = (SnppEngineSetting) this.getEngineSettings();

        try
        {
            // create socket
            this.setClientSocket(this.createSocket());
            // The socket from createSocket is still unconnected, so the connect timeout can be
            // applied whether or not a proxy is in use.
            this.getClientSocket().connect(
                    new InetSocketAddress(provider.getServerAddress(), provider.getServerPort()),
                    DEFAULT_TIMEOUT);

            // set timeout
            this.getClientSocket().setSoTimeout(DEFAULT_TIMEOUT);

            // open io
            this.setClientInput(new BufferedReader(new InputStreamReader(this.getClientSocket().getInputStream())));
            // Both streams use the platform default charset, because neither the reader nor the
            // PrintStream is given one.
            this.setClientOutput(new PrintStream(this.getClientSocket().getOutputStream()));

            // The first line is the server greeting; readLine returns null if the server closes
            // the connection before sending one, which is handled in the else branch.
            String tempReply = this.getClientInput().readLine();

            this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, new Object[] { STRINGS[0], tempReply });
            // Only a SUCCESS result counts as an accepted greeting; any other result closes the
            // connection and raises a recoverable error.
            if (SnppReplyProcessor.getInstance().processReply(tempReply) == QueryResult.SUCCESS)
            {
                this.setConnected(true);

                // init command set
                this.setCommandSet(new SnppCommand());
                // The command helper shares this transport's reader and writer, so its commands
                // and replies go over the same stream that carried the greeting.
                this.getCommandSet().setClientInput(this.getClientInput());
                this.getCommandSet().setClientOutput(this.getClientOutput());

                // Login if required by the provider
                if (StringUtility.isEmptyString(provider.getAccount()))
                {
                    // With no account configured the transport stays connected without logging in.
                    return;
                }

                String password = provider.getPassword();
                if (provider.getPassword() == null)
                {
                    // A missing password is sent as an empty string, so the login command always
                    // receives a non-null value.
                    password = ""; // null password
                }

                this.getCommandSet().doLoginCommand(provider.getAccount(), password);
            }
            else
            {
                // The connection is closed before the error is thrown; a null greeting gets its
                // own message because there is no reply text to report.
                this.disconnect();
                if (tempReply == null)
                {
                    throw new TransportRecoverableException(this.logString(LogMessages.SNPP_SEVER_REPORT_NONE));
                }
                throw new TransportRecoverableException(this.logString(LogMessages.SNPP_SEVER_REPORT_ERR,
                                                                       new Object[] { tempReply }));
            }
        }
        catch (IOException e)
        {
            // The log message includes the proxy details only when a proxy is configured;
            // otherwise the plain unreachable-server message is logged, and the original
            // IOException is rethrown.
            if (settings.hasProxy())
            {
                this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR,
                              new Object[] { provider.getServerAddress(),
                                            provider.getServerPort(),
                                            settings.getProxyAddress(),
                                            settings.getProxyPort(),
                                            settings.getProxyLoginID() });
            }
            if (!settings.hasProxy())
            {
                this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, provider.getServerAddress(), provider.getServerPort());
            }
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is logged the same way and rethrown as an IOException carrying
            // only the message, so callers handle a single checked exception type.
            if (settings.hasProxy())
            {
                this.logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR,
                              new Object[] { provider.getServerAddress(),
                                            provider.getServerPort(),
                                            settings.getProxyAddress(),
                                            settings.getProxyPort(),
                                            settings.getProxyLoginID() });
            }
            if (!settings.hasProxy())
            {
                this.logError(LogMessages.SERVER_UNREACHABLE_ERROR, provider.getServerAddress(), provider.getServerPort());
            }
            throw new IOException(e.getMessage());
        }
    }

    public ProcessNotificationResponseMessage sendMessage(String body) throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        SnppServiceProvider provider = (SnppServiceProvider) this.getServiceProvider();
        // The list returned for the recipient field is edited in place: the device's own PIN is
        // appended when it is absent, then every entry is replaced by its provider-specific form;
        // for example, a list holding A for device B becomes converted A followed by converted B.
        List<String> pinList = this.getMessage().getContentListField(STRINGS[1]);

        if (!pinList.contains(this.getMessage().getDevicePIN()))
        {
            pinList.add(this.getMessage().getDevicePIN().toString());
        }

        // Convert pins for the service provider
        for (int i = 0; i < pinList.size(); i++)
        {
            String pin = pinList.get(i);
            pin = Converter.getInstance().convertPIN(pin, (SnppServiceProvider) this.getServiceProvider());
            pinList.set(i, pin);
        }

        String subject = this.getMessage().getContentStringField(STRINGS[2]);
        ProcessNotificationResponseMessage response;

        // The two-way path is taken only when both the provider and the device support it.
        if (provider.isTwoWay() && this.getMessage().getDevice2WayCapability())
        { // 2 way
            response = this.sendTwoWayNotification(pinList, subject, body);
        }
        else
        { // non two way
            response = this.sendOneWayNotification(pinList, subject, body);
        }

        response.setCompanyName(this.getMessage().getCompanyName());
        return response;
    }

    private ProcessNotificationResponseMessage sendOneWayNotification(List<String> pinList, String subject, String body)
            throws IOException
    {
        LiveNotification message = this.getMessage();

        this.writeMessage(pinList, subject, body);

        // The delivered event is built as soon as the send command returns; no claim checker is
        // passed, and the send reply is not examined here.
        ProcessNotificationResponseMessage response =
                NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(message.getId(),
                                                                                          this.getDeviceEngine().getNode());

        response.setCompanyName(message.getCompanyName());
        return response;
    }

    private ProcessNotificationResponseMessage sendTwoWayNotification(List<String> pinList, String subject, String body)
            throws IOException
    {
        LiveNotification message = this.getMessage();
        List<String> mcrsPINs = message.getContentListField(STRINGS[3]);

        // Out parameter: the chosen write method copies the server's two-part claim checker into
        // it.
        String[] claimChecker = new String[2];
        // Multiple-choice responses are sent only when the list is non-empty and this is the last
        // message; otherwise a plain two-way page is sent.
        if (mcrsPINs != null && mcrsPINs.size() > 0 && this.isLastMessage())
        {
            this.writeMCRSMessage(pinList, subject, body, mcrsPINs, claimChecker);
        }
        else
        {
            // no MCRS choices, or not the last message
            this.write2WayMessage(pinList, subject, body, claimChecker);
        }

        ProcessNotificationResponseMessage response =
                NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(message.getId(),
                                                                                          this.getDeviceEngine().getNode(),
                                                                                          claimChecker);

        response.setCompanyName(message.getCompanyName());
        return response;
    }

    private void writeMessage(List<String> pinList, String subject, String msg) throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }
        this.writeCommonPart(pinList, subject, msg, false);

        // terminate message
        this.getCommandSet().doSendCommand();
    }

    private void writeMCRSMessage(List<String> pinList, String subject, String msg, List<String> mcrsPINs,
            String[] claimChecker) throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }
        this.writeCommonPart(pinList, subject, msg, true);
        // A server that rejects the retype command still gets the message, because writeRetype
        // only logs a warning.
        this.writeRetype();

        int i = 0;
        for (String pin : mcrsPINs)
        {
            // Choices are numbered from 1 in list order; for example, a list of Yes then No sends
            // choice 1 Yes and choice 2 No.
            this.getCommandSet().doChoiceCommand(++i, pin);
        }

        // terminate message
        String reply = this.getCommandSet().doSendCommand();
        // meaning... message sent, waiting for cliamchecker
        SnppReplyProcessor.getInstance().processReply(reply);
        // Both parts of the extracted claim checker are copied into the caller's array, which is
        // later passed to query.
        String[] extractClaimChecker = SnppReplyProcessor.getInstance().extracClaimChecker(reply);
        claimChecker[0] = extractClaimChecker[0];
        claimChecker[1] = extractClaimChecker[1];
    }

    private void write2WayMessage(List<String> pinList, String subject, String msg, String[] claimChecker)
            throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }
        this.writeCommonPart(pinList, subject, msg, true);

        // terminate message
        String reply = this.getCommandSet().doSendCommand();
        // meaning... message sent, waiting for cliamchecker
        SnppReplyProcessor.getInstance().processReply(reply);
        String[] extractClaimChecker = SnppReplyProcessor.getInstance().extracClaimChecker(reply);
        claimChecker[0] = extractClaimChecker[0];
        claimChecker[1] = extractClaimChecker[1];
    }

    public QueryResult query(String[] claimChecker)
    {
        QueryResult result = QueryResult.FAILED;
        // The state check comes before the try block, so calling query while disconnected throws;
        // any failure inside the try is logged and turned into FAILED instead.
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        try
        {
            // The two-way command is sent before every status request, and the claim checker's two
            // parts are passed separately.
            this.getCommandSet().do2WayCommand();
            String reply =
                    this.getCommandSet().doExtractMessageStatusCommand(claimChecker[0], claimChecker[1]);

            // process extracted reply
            result = SnppReplyProcessor.getInstance().processReply(reply);
            // Reply text is extracted and kept only when the status shows the recipient has
            // replied.
            if (result == QueryResult.MSG_REPLIED)
            {
                this.setReply(SnppReplyProcessor.getInstance().extractReply(reply));
            }
        }
        catch (Exception e)
        {
            this.logError(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), e);
            result = QueryResult.FAILED;
        }
        return result;
    }

    @Override
    public synchronized void disconnect()
    {
        try
        {
            // A failure to send the quit command is logged as a warning, so the streams and socket
            // are still closed afterwards.
            this.getCommandSet().doQuitCommand();
        }
        catch (Exception e)
        {
            this.logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), e);
        }

        try
        {
            // Each resource is set to null after it is closed, so a second disconnect skips what
            // is already closed.
            if (this.getClientInput() != null)
            {
                this.getClientInput().close();
                this.setClientInput(null);
            }

            if (this.getClientOutput() != null)
            {
                this.getClientOutput().close();
                this.setClientOutput(null);
            }

            if (this.getClientSocket() != null)
            {
                this.getClientSocket().close();
                this.setClientSocket(null);
            }
        }
        catch (Exception e)
        {
            // close failures are ignored
        }
        finally
        {
            // The finally block clears the connected flag whether or not closing succeeded.
            this.setConnected(false);
        }
    }

    private Socket createSocket() throws SocksException, UnknownHostException, IOException
    {
        Socket socket = null;
        SnppEngineSetting settings = (SnppEngineSetting) this.getEngineSettings();

        // With a proxy configured, the socket comes from the engine's proxy factory using the
        // proxy settings and the local address-resolution flag; otherwise a plain unconnected
        // Socket is returned.
        if (settings.hasProxy()) // Engine specified proxy
        {
            socket = this.getDeviceEngine()
                         .getProxyConfiguration()
                         .createProxySocketFactory(settings.getProxyAddress(),
                                                   settings.getProxyPort(),
                                                   settings.getProxyLoginID(),
                                                   settings.getProxyPassword(),
                                                   settings.isResolveAddrLocally())
                         .createSocket();
        }
        else
        {
            socket = new Socket();
        }
        return socket;
    }

    private void writeCommonPart(List<String> pinList, String subject, String msg, boolean get2WayClaimChecker)
            throws IOException
    {
        SnppServiceProvider provider = (SnppServiceProvider) this.getServiceProvider();
        // Commands are sent in a fixed order: the optional two-way command, one page command per
        // PIN, an optional subject, then the data command and the message block; the caller ends
        // the sequence with the send command.
        if (get2WayClaimChecker)
        {
            this.getCommandSet().do2WayCommand();
        }
        for (String pin : pinList)
        {
            this.getCommandSet().doPageCommand(pin);
        }
        // An empty subject is skipped entirely rather than sent as a blank subject command.
        if (!StringUtility.isEmptyString(subject))
        {
            this.writeSubject(subject);
        }
        this.getCommandSet().doDataCommand();
        this.getCommandSet().doDataBlockCommand(msg);
    }

    @SuppressExceptionLogging
    private void writeRetype()
    {
        try
        {
            // Retype is optional for the server; a failure is logged as a warning and not
            // rethrown, so the page continues.
            this.getCommandSet().doRetypeCommand();
        }
        catch (Exception e)
        {
            this.logWarn(LogMessages.SNPP_RETYPE_NOT_SUPPORTED);
        }
    }

    @SuppressExceptionLogging
    private void writeSubject(String subject)
    {
        try
        {
            // Subject is optional in the same way: a rejected subject command is logged and the
            // message is still sent.
            this.getCommandSet().doSubjectCommand(subject);
        }
        catch (Exception e)
        {
            this.logWarn(LogMessages.SNPP_SUBJECT_NOT_SUPPORTED);
        }
    }

    private boolean isConnected()
    {
        return this.connected;
    }

    private void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    private BufferedReader getClientInput()
    {
        return this.clientInput;
    }

    private void setClientInput(BufferedReader clientInput)
    {
        this.clientInput = clientInput;
    }

    private PrintStream getClientOutput()
    {
        return this.clientOutput;
    }

    private void setClientOutput(PrintStream clientOutput)
    {
        this.clientOutput = clientOutput;
    }

    private Socket getClientSocket()
    {
        return this.clientSocket;
    }

    private void setClientSocket(Socket clientSocket)
    {
        this.clientSocket = clientSocket;
    }

    public String getReply()
    {
        return this.reply;
    }

    private void setReply(String reply)
    {
        this.reply = reply;
    }

    private LiveNotification getMessage()
    {
        return this.message;
    }

    /**
     * Must be called before sendMessage, which reads the recipient list, subject and company from
     * this notification without checking it for null.
     */
    public void setMessage(LiveNotification message)
    {
        this.message = message;
    }

    private SnppCommand getCommandSet()
    {
        return this.commandSet;
    }

    private void setCommandSet(SnppCommand commandSet)
    {
        this.commandSet = commandSet;
    }

    private boolean isLastMessage()
    {
        return this.lastMessage;
    }

    public void setLastMessage(boolean lastMessage)
    {
        this.lastMessage = lastMessage;
    }

    /**
     * Holds four strings: a log label at index 0, then field names for the recipient list, subject
     * and multiple-choice list at indexes 1 to 3; it is built once when the class loads.
     */
    private static final String[] STRINGS;

    static
    {
        STRINGS = new String[] {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
        };
    }

    // first step of decoding the obfuscated string table
    private static char[] toXorChars(String string)
    {
        final char[] result = string.toCharArray();
        // Only a one-character string is altered, by an XOR with a fixed value; strings of any
        // other length pass through unchanged.
        if (result.length != 1)
        {
            return result;
        }
        result[0] ^= 0x79;
        return result;
    }

    // second step of decoding the obfuscated string table
    private static String fromXorChars(char[] blob)
    {
        int length = blob.length;
        for (int i = 0; i < length; i++)
        {
            // Each character is XORed with the key character at position i mod 5, so the
            // five-character key repeats along the input; the result is interned, so equal strings
            // share one instance.
            blob[i] ^= "2\006ENy".charAt(i % 5);
        }
        return new String(blob).intern();
    }
}
