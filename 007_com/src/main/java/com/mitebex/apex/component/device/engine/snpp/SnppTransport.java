/*
 * Sends paging notifications over an SNPP session on a TCP socket, optionally through a proxy, and
 * queries the status of two-way messages. connect opens the socket and reads the server greeting,
 * and only when the reply processor accepts that greeting does it mark the transport connected and
 * hand the reader and writer to a fresh SnppCommand; every send and query path throws the
 * invalid-state exception until that has happened. Callers set the notification with setMessage,
 * and lastMessage for choice replies, before sendMessage normalizes the PINs and picks a one-way,
 * two-way or multiple-choice flow, each ending with a quit command. query reuses the command set
 * to fetch status by claim checker and keeps any reply text for getReply, and disconnect releases
 * the streams and always clears the connected flag.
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
 * SNPP transport implementation
 * 
 */
final class SnppTransport extends AbstractEngineTransport 
{
    /**
     * Used both as the connect timeout and as the socket read timeout: 1000*60*2 = 120000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 1000*60*2;  //2 minutes
	
    /**
     * Becomes true only after an accepted greeting in connect, and is reset by disconnect even
     * when closing fails.
     */
    private boolean connected;
    private BufferedReader clientInput;
    PrintStream clientOutput;
    Socket clientSocket;    
    /**
     * Starts empty, so getReply returns "" until a status query has reported a reply.
     */
    private String reply = "";
    private LiveNotification message;
    /**
     * Created anew on each successful connect and bound to the same reader and writer as this
     * transport.
     */
    private SnppCommand commandSet;
    /**
     * When true, and multiple-choice responses exist, the two-way send goes through the choice
     * flow.
     */
    private boolean lastMessage;

    /**
     * Lookup keys by index: 0 is the PIN list key, 1 the subject key, 2 the debug label for the
     * greeting, and 3 the multiple-choice response list key.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode("")
    };
    
    @SuppressExceptionLogging
    @Override
    public void connect() throws IOException 
    {
        // A second connect is rejected rather than replacing the live socket and its streams.
        if (isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        SnppServiceProvider prov = (SnppServiceProvider) getServiceProvider();
        SnppEngineSetting setting = (SnppEngineSetting) getEngineSettings();
        try 
        {
            // createSocket returns an unconnected socket, either a plain one or one made by a
            // proxy socket factory.
            setClientSocket(createSocket());
            getClientSocket().connect(new InetSocketAddress(prov.getServerAddress(), prov.getServerPort()),
                    DEFAULT_TIMEOUT);
            // The read timeout bounds every later readLine, including the greeting; expiry
            // surfaces as an IOException.
            getClientSocket().setSoTimeout(DEFAULT_TIMEOUT);
            setClientInput(new BufferedReader(new InputStreamReader(getClientSocket().getInputStream())));
            setClientOutput(new PrintStream(getClientSocket().getOutputStream()));
            // readLine yields null when the server closes before sending a greeting; that null
            // still goes to processReply.
            String response = getClientInput().readLine(); 
            logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[2], response);
            SnppReplyProcessor rprc = SnppReplyProcessor.getInstance();
            // Any result other than SUCCESS is a refusal: the socket is released and a recoverable
            // transport exception reports null or the server text.
            if (rprc.processReply(response) == QueryResult.SUCCESS) 
            {
                setConnected(true);
                setCommandSet(new SnppCommand());
                getCommandSet().setClientInput(getClientInput());
                getCommandSet().setClientOutput(getClientOutput()); 
            } 
            else 
            {
                // Released before throwing so a refused session leaves no open socket or connected
                // flag.
                disconnect();
                if (response == null) 
                {
                    throw new TransportRecoverableException(logString(LogMessages.SNPP_SEVER_REPORT_NONE));
                } 
                else 
                {
                    throw new TransportRecoverableException(logString(LogMessages.SNPP_SEVER_REPORT_ERR, response));
                }
            }
        } 
        catch (IOException x) 
        {
            // Logs the target server, plus proxy address, port and login when a proxy is set, then
            // rethrows the same IOException.
            if (setting.hasProxy()) 
            {
                logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, prov.getServerAddress(), prov.getServerPort(),
                        setting.getProxyAddress(), setting.getProxyPort(), setting.getProxyLoginID());
            } 
            else 
            {
                logError(LogMessages.SERVER_UNREACHABLE_ERROR, prov.getServerAddress(), prov.getServerPort());
            }
            throw x;
        }
        catch (Exception x) 
        {
            // Other failures are logged the same way and rethrown as an IOException carrying only
            // the original message.
            if (setting.hasProxy()) 
            {
                logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, prov.getServerAddress(), prov.getServerPort(), setting.getProxyAddress(), setting.getProxyPort(), setting.getProxyLoginID());
            } 
            else 
            {
                logError(LogMessages.SERVER_UNREACHABLE_ERROR, prov.getServerAddress(), prov.getServerPort());
            }
            throw new IOException(x.getMessage());
        }
    }

    /**
     * Sends message
     * @param message message to send
     * @throws IOException
     * @return response to send
     */
    public ProcessNotificationResponseMessage sendMessage(String message) throws IOException 
    {
        if (!isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        SnppServiceProvider prov = (SnppServiceProvider) getServiceProvider();

        // The commodity's PIN list gets the device PIN appended when it is not already present, so
        // all listed recipients are paged together.
        List<String> pins = this.getMessage().getNotificationCommodity().getStringListValue(STRINGS[0]);
        if (!pins.contains(this.getMessage().getDevicePIN())) 
        {
            pins.add(this.getMessage().getDevicePIN().toString());
        }
        // Each entry is replaced in place by the provider-specific form produced by the converter.
        for (int i = 0; i < pins.size(); i++)
        {
            // normalize each PIN into the form the provider expects
            String snppPIN = Converter.getInstance().convertPIN(pins.get(i), (SnppServiceProvider) getServiceProvider());
            pins.set(i, snppPIN);
        }
        String subject = this.getMessage().getNotificationCommodity().getStringValue(STRINGS[1]);
        ProcessNotificationResponseMessage prm;
        
        // The two-way path needs both a two-way provider and a two-way capable device; otherwise a
        // one-way send is used.
        if (prov.isTwoWay() && this.getMessage().getDevice2WayCapability()) 
        {
            prm = sendTwoWayNotification(pins, subject, message);
        }
        else 
        {
            prm = sendOneWayNotification(pins, subject, message);
        }
        prm.setCompanyName(this.getMessage().getCompanyName());
        return prm;
    }

    private ProcessNotificationResponseMessage sendOneWayNotification(List<String> pins, String subject, String message) throws IOException 
    {
        LiveNotification msg = this.getMessage();
        writeMessage(pins, subject, message);
        // A one-way send is reported as delivered to the provider with no claim checker.
        ProcessNotificationResponseMessage prm = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(msg.getId(), this.getDeviceEngine().getNode());
        prm.setCompanyName(msg.getCompanyName());
        return prm;
    }

    private ProcessNotificationResponseMessage sendTwoWayNotification(List<String> pins, String subject, String message) throws IOException 
    {
        // Two slots filled from the server's send reply; they are later passed to query as its two
        // identifiers.
        String claimChecker[] = new String[2];
        LiveNotification msg = this.getMessage();
        List<String> mcrs = msg.getNotificationCommodity().getStringListValue(STRINGS[3]);
        // A null or empty choice list, or lastMessage false, falls back to a plain two-way send.
        if (mcrs != null && mcrs.size() > 0 && isLastMessage())
        {
            writeMCRSMessage(pins, subject, message, mcrs, claimChecker);
        }
        else 
        {
            write2WayMessage(pins, subject, message, claimChecker);
        }
        ProcessNotificationResponseMessage prm = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(msg.getId(), this.getDeviceEngine().getNode(), claimChecker);
        prm.setCompanyName(msg.getCompanyName());
        return prm;
    }

    private void writeMessage(List<String> pins, String subject, String message) throws IOException 
    {
        if (!isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        // false skips the two-way command; the reply to the send command is not examined here.
        writeCommonPart(pins, subject, message, false);
        getCommandSet().doSendCommand();
        try 
        {
            // The page is already sent at this point, so a failing quit is only logged.
            getCommandSet().doQuitCommand();
        } 
        catch (Exception x) 
        {
            logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), x);
        }
    }
    
    private void writeMCRSMessage(List<String> pins, String subject, String message, List<String> mcrs, String claimChecker[]) throws IOException 
    {
        if (!isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        writeCommonPart(pins, subject, message, true);
        // Retype is optional: writeRetype only warns when the server rejects it, and the choices
        // still follow.
        writeRetype();
        int index = 0;
        // Choices are numbered from 1 in list order, e.g. ["Yes","No"] gives
        // doChoiceCommand(1,"Yes") then doChoiceCommand(2,"No").
        for (String mc : mcrs) 
        {
            getCommandSet().doChoiceCommand(++index, mc);
        }
        // The send reply is passed to processReply and then parsed for the claim checker pair
        // copied into the caller's array.
        String response = getCommandSet().doSendCommand();
        SnppReplyProcessor prc = SnppReplyProcessor.getInstance();
        prc.processReply(response);
        String[] chk = SnppReplyProcessor.getInstance().extracClaimChecker(response);
        
        claimChecker[0] = chk[0];
        claimChecker[1] = chk[1];
        
        try 
        {
            getCommandSet().doQuitCommand();
        } 
        catch (Exception x) 
        {
            logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), x);
        }
    }

    private void write2WayMessage(List<String> pins, String subject, String message, String claimChecker[]) throws IOException 
    {
        if (!isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        writeCommonPart(pins, subject, message, true);
        // Same as the choice flow minus retype and choices: login, two-way, pages, subject, data,
        // then send.
        String response = getCommandSet().doSendCommand();
        SnppReplyProcessor prc = SnppReplyProcessor.getInstance();
        prc.processReply(response);
        String[] chk = SnppReplyProcessor.getInstance().extracClaimChecker(response);
        
        claimChecker[0] = chk[0];
        claimChecker[1] = chk[1];
        
        try 
        {
            getCommandSet().doQuitCommand();
        } 
        catch (Exception x) 
        {
            logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), x);
        }
    }

    /**
     * The state check sits outside the try, so calling query while disconnected throws instead of
     * returning FAILED.
     */
    public QueryResult query(String claimChecker[]) 
    {
         QueryResult res = QueryResult.FAILED;

        if (!isConnected()) 
        {
            throw new TelviRoInvalidStateException();
        }
        try 
        {
            SnppServiceProvider sp = ((SnppServiceProvider) this.getServiceProvider());
            // Logs in only when an account is configured, passing the password exactly as the
            // provider returns it.
            if (!StringUtility.isEmptyString(sp.getAccount())) 
            {
                getCommandSet().doLoginCommand(sp.getAccount(), sp.getPassword());
            }
            getCommandSet().do2WayCommand();
            // claimChecker[0] and [1] are the two values taken from the send reply in the two-way
            // flows.
            String response = getCommandSet().doExtractMessageStatusCommand(claimChecker[0], claimChecker[1]);
            SnppReplyProcessor prc = SnppReplyProcessor.getInstance();
            res = prc.processReply(response);
            // The reply text is stored only for MSG_REPLIED; any other result leaves the previous
            // reply in place.
            if (res == QueryResult.MSG_REPLIED) 
            {
                this.setReply(prc.extractReply(response));
            }
            // The quit is inside the try, so a failing quit turns an otherwise good result into
            // FAILED.
            getCommandSet().doQuitCommand();
        } 
        catch (Exception x) 
        {
            logError(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.SNPP.toString(), x);
            res = QueryResult.FAILED;
        }
        return res;
    }

    /**
     * Synchronized so concurrent disconnect calls do not interleave their close and null steps.
     */
    @Override
    public synchronized void disconnect() 
    {
        try 
        {
            // Closes reader, then writer, then socket, clearing each field after its close.
            if (getClientInput() != null) 
            {
                getClientInput().close();
                setClientInput(null);
            }
            if (getClientOutput() != null) 
            {
                getClientOutput().close();
                setClientOutput(null);
            }
            if (getClientSocket() != null) 
            {
                getClientSocket().close();
                setClientSocket(null);
            }
        } 
        catch (Exception x) 
        { 
            //eat the exception
        } 
        finally 
        {
            setConnected(false);
        }
    }

    private Socket createSocket() throws SocksException, UnknownHostException, IOException 
    {
        Socket rv = null;
        SnppEngineSetting setting = (SnppEngineSetting) this.getEngineSettings();
        // Proxy sockets come from the device engine's proxy configuration, using address, port,
        // login, password and the local-resolve setting.
        if (setting.hasProxy()) 
        {
            rv = this.getDeviceEngine().getProxyConfiguration().createProxySocketFactory(setting.getProxyAddress(),
            		setting.getProxyPort(), setting.getProxyLoginID(), setting.getProxyPassword(), setting.isResolveAddrLocally()).createSocket();
        } 
        else 
        {
            rv = new Socket();
        }
        return rv;
    }

    private void writeCommonPart(List<String> pins, String subject, String message, boolean is2Way) throws IOException 
    {
        SnppServiceProvider sp = ((SnppServiceProvider) this.getServiceProvider());
        // An empty account skips login entirely; a null password is sent as "".
        if (!StringUtility.isEmptyString(sp.getAccount())) 
        {
            String password = sp.getPassword();
            if (sp.getPassword() == null)
            {
                password = "";
            }
            getCommandSet().doLoginCommand(sp.getAccount(), password);
        }
        // For two-way sends the two-way command precedes the page commands.
        if (is2Way) 
        {
            getCommandSet().do2WayCommand();
        }
        // One page command per normalized PIN, in list order.
        for (String pin : pins) 
        {
            getCommandSet().doPageCommand(pin);
        }
        // A null or empty subject sends no subject command.
        if (!StringUtility.isEmptyString(subject)) 
        {
            writeSubject(subject);
        }
        // The data command opens the message block, so it must follow login, pages and subject.
        getCommandSet().doDataCommand();
        getCommandSet().doDataBlockCommand(message);
    }
    
    @SuppressExceptionLogging
    private void writeRetype() 
    {
        try 
        {
            // Failure here is reduced to a warning so servers without retype can still take the
            // choice list.
            getCommandSet().doRetypeCommand();
        } 
        catch (Exception x) 
        {
            logWarn(LogMessages.SNPP_RETYPE_NOT_SUPPORTED);
        }
    }
    
    @SuppressExceptionLogging
    private void writeSubject(String subject) 
    {
        try 
        {
            // Failure is reduced to a warning so the page is still sent without a subject.
            getCommandSet().doSubjectCommand(subject);
        }
        catch (Exception x) 
        {
            logWarn(LogMessages.SNPP_SUBJECT_NOT_SUPPORTED);
        }

    }

    private boolean isConnected() 
    {
        return connected;
    }

    private void setConnected(boolean connected) 
    {
        this.connected = connected;
    }

    private BufferedReader getClientInput() 
    {
        return clientInput;
    }

    private void setClientInput(BufferedReader clientInput) 
    {
        this.clientInput = clientInput;
    }

    private PrintStream getClientOutput() 
    {
        return clientOutput;
    }

    private void setClientOutput(PrintStream clientOutput) 
    {
        this.clientOutput = clientOutput;
    }

    private Socket getClientSocket() 
    {
        return clientSocket;
    }

    private void setClientSocket(Socket clientSocket) 
    {
        this.clientSocket = clientSocket;
    }

    public String getReply() 
    {
        return reply;
    }

    private void setReply(String reply) 
    {
        this.reply = reply;
    }

    private LiveNotification getMessage() 
    {
        // No null check: sendMessage and the send helpers need setMessage to have been called
        // first.
        return message;
    }

    public void setMessage(LiveNotification message) 
    {
        // Holds the notification whose PINs, subject, choices and company name the next send uses.
        this.message = message;
    }

    private SnppCommand getCommandSet() 
    {
        return commandSet;
    }

    private void setCommandSet(SnppCommand commandSet) 
    {
        this.commandSet = commandSet;
    }

    private boolean isLastMessage() 
    {
        return lastMessage;
    }

    public void setLastMessage(boolean lastMessage) 
    {
        // Read only when a two-way send chooses between the choice flow and the plain two-way
        // flow.
        this.lastMessage = lastMessage;
    }   

    // Restores a string that is stored in encoded form
    private static String decode(String text) 
    {
        // Each character is XORed with one of five fixed keys chosen by its position modulo 5; a
        // one-character input is XORed once more before the loop, and the result is interned. An
        // empty input returns an empty string.
        char[] chars = text.toCharArray();
        if (chars.length == 1) 
        {
            chars[0] ^= 0x1c;
        }
        for (int i = 0; i < chars.length; i++) 
        {
            int key;
            switch (i % 5) 
            {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
