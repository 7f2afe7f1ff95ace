/*
 * Sends UCP messages over a client socket connection taken from the device engine's connection
 * manager, and logs in with a UCP 60 session message when that connection is newly opened.
 * connect() reads the server address, port and credentials from the service provider and hands
 * them, with the settings, to the protected connect overload. sendUcpMessage() builds text from
 * the current notification through the message factory, then writes it and reads framed replies in
 * sendMessage() and readMessage(). connect() must run before sending, because the client input and
 * output come from the stored connection. The message counter is static, so all instances share
 * it.
 */
package com.mitebex.apex.component.device.engine.ucp.sucp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.device.engine.ucp.AbstractUcpMessage;
import com.mitebex.apex.component.device.engine.ucp.Ucp52Message;
import com.mitebex.apex.component.device.engine.ucp.Ucp60Message;
import com.mitebex.apex.component.device.engine.ucp.UcpAckMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpInboundMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpMessageFactory;
import com.mitebex.apex.component.device.engine.ucp.UcpReplyMessage;
import com.mitebex.apex.component.device.engine.ucp.UcpTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.UcpSocketServiceProvider;
import com.mitebex.apex.model.engines.settings.UcpSocketEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

public class UcpSocketTransport extends AbstractEngineTransport implements UcpTransport
{
    /**
     * Source of the client reader and print stream. It is set by the protected connect overload
     * and handed back to the connection manager on disconnect.
     */
    private UcpSocketConnectionManager.ClientSocketConnection connection;

    /**
     * Notification that the factory turns into UCP text on each sendUcpMessage() call.
     */
    private LiveNotification noticationMessage;
    /**
     * Reply from the latest sendUcpMessage() call, cleared at its start.
     */
    private UcpReplyMessage replyMsg;
    /**
     * Shared counter passed to the factory and used for login transaction references.
     */
    protected static AtomicInteger messageCount;
    private UcpMessageFactory messageFactory;
    private boolean connected;

    // Encoded labels used in the traffic log.
    private static final String[] STRINGS = { unmask(unmask("")), unmask(unmask("")) };

    public void connect()
    {
        // The connected flag is only cleared in this class, by disconnect().
        if (isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        UcpSocketServiceProvider provider = (UcpSocketServiceProvider)getServiceProvider();
        // The casts require UCP socket provider, settings and engine types; any other type fails
        // with ClassCastException.
        connect((UcpSocketEngineSetting)getEngineSettings(), (UcpSocketDeviceEngine)getDeviceEngine(),
                provider.getServerAddress(), provider.getServerPort(), provider.getUserName(), provider.getPassword());
    }

    public void disconnect()
    {
        UcpSocketDeviceEngine dce = (UcpSocketDeviceEngine)getDeviceEngine();
        try
        {
            // The flag is reset in finally, so it is cleared even when close throws.
            dce.getConnectionManager().close(getConnection());
        }
        finally
        {
            synchronized (this)
            {
                setConnected(false);
            }
        }
    }

    public void sendUcpMessage(String phoneNumber)
    {
        // Cleared first so a reply left from an earlier send is never checked against this one.
        setReplyMsg(null);
        try
        {
            String msg = getMessageFactory().createUcpMessage(getMessage(), messageCount, phoneNumber);
            AbstractUcpMessage reply = sendMessage(msg);

            if (reply instanceof UcpReplyMessage)
            {
                setReplyMsg((UcpReplyMessage)reply);
            }
        }
        catch (Exception e)
        {
            // Failures while building or exchanging the message become recoverable errors.
            throw new TransportRecoverableException(e);
        }

        // A missing reply is recoverable, while a reply that is not an acknowledgement is
        // unrecoverable.
        if (this.getReplyMsg() == null)
        {
            throw new TransportRecoverableException(logString(LogMessages.UCP_EMPTY_REPLY));
        }
        else if (!getReplyMsg().isAck())
        {
            throw new TransportUnrecoverableException(getReplyMsg().getErrorString());
        }
    }

    /**
     * Writes and flushes the message, then reads frames until a reply arrives, returning it, or an
     * empty frame arrives, returning null.
     */
    protected AbstractUcpMessage sendMessage(String msg) throws IOException
    {
        UcpReplyMessage reply = null;
        AbstractUcpMessage ucpMsg;

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], StringUtility.getPrintableString(msg));

        getClientOutput().print(msg);
        getClientOutput().flush();

        while (true)
        {
            String str = readMessage();

            // An empty frame means no STX was read before ETX or the end of the stream.
            if (StringUtility.isEmptyString(str))
            {
                break;
            }

            // Frames that are neither replies nor 52 messages are skipped, and the loop reads the
            // next one.
            ucpMsg = UcpInboundMessage.getInstance().parseMessage(str);

            if (ucpMsg instanceof UcpReplyMessage)
            {
                reply = (UcpReplyMessage)ucpMsg;
                break;
            }
            else if (ucpMsg instanceof Ucp52Message)
            {
                // Acknowledge incoming 52 messages while waiting for the reply
                try
                {
                    // An acknowledgement that fails is only logged, so waiting for the real reply
                    // continues.
                    msg = new UcpAckMessage(52, ucpMsg.getTransactionReference(),
                            ((Ucp52Message)ucpMsg).getRecipient()).toSendString();
                    logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], StringUtility.getPrintableString(msg));
                    getClientOutput().print(msg);
                    getClientOutput().flush();
                }
                catch (Exception e)
                {
                    logStackTrace(e);
                }
            }
        }

        return reply;
    }

    /**
     * Blocks reading one char at a time until ETX or end of stream. Every char read is logged, but
     * only the part from the first STX through ETX is returned. For input "ab", STX, "x", ETX, it
     * returns STX, "x", ETX. With no STX it returns an empty string. If the stream ends after STX,
     * it returns the partial frame.
     */
    private String readMessage() throws IOException
    {
        StringBuffer ucpMsg = new StringBuffer();
        StringBuffer input = new StringBuffer();
        boolean init = false;
        int cur;

        // Read until ETX or end of stream, keeping only the part from STX on
        while ((cur = getClientInput().read()) != -1)
        {
            char ch = (char)cur;
            input.append(ch);

            if (!init && ch == AbstractUcpMessage.STX_STR.charAt(0))
            {
                init = true;
            }
            if (init)
            {
                ucpMsg.append(ch);
            }
            if (ch == AbstractUcpMessage.ETX_STR.charAt(0))
            {
                break;
            }
        }

        // The whole input is logged, including any bytes before STX.
        String inString = input.toString();
        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[1], StringUtility.getPrintableString(inString));
        return ucpMsg.toString();
    }

    protected void connect(UcpSocketEngineSetting setting, UcpSocketDeviceEngine dce, String ip, int port,
            String uid, String password)
    {
        try
        {
            // The returned connection may be reused, as its newConnection flag shows.
            setConnection(dce.getConnectionManager().connect(setting, dce, ip, port));
        }
        catch (Exception e)
        {
            // Proxy address, port and login ID are logged only when a proxy is configured.
            if (setting.hasProxy())
            {
                logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, ip, port, setting.getProxyAddress(),
                        setting.getProxyPort(), setting.getProxyLoginID());
            }
            else
            {
                logError(LogMessages.SERVER_UNREACHABLE_ERROR, ip, port);
            }
            throw new TransportRecoverableException(e);
        }

        // Login runs only with a non-empty user ID and a newly opened connection, so a reused
        // connection is not logged in again.
        if (!StringUtility.isEmptyString(uid) && getConnection().newConnection)
        {
            sendLoginMessage(uid, password);
        }
    }

    private void sendLoginMessage(String uid, String password)
    {
        Ucp60Message login = new Ucp60Message();
        login.setSessionMessage(uid, password);
        // The modulo keeps the reference within 0 to 99; for example, a count of 123 gives 23.
        login.setTransactionReference(messageCount.incrementAndGet() % 100);

        AbstractUcpMessage reply = null;
        try
        {
            reply = sendMessage(login.toSendString());
        }
        catch (Exception e)
        {
            throw new TransportRecoverableException(e);
        }

        // A null reply is accepted without error; only a reply that is not an acknowledgement
        // throws.
        if (reply != null && reply instanceof UcpReplyMessage)
        {
            UcpReplyMessage ucpReply = (UcpReplyMessage)reply;
            if (!ucpReply.isAck())
            {
                throw new TransportUnrecoverableException(ucpReply.getErrorString());
            }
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
        return getConnection().clientInput;
    }

    private PrintStream getClientOutput()
    {
        return getConnection().clientOutput;
    }

    public LiveNotification getMessage()
    {
        return noticationMessage;
    }

    public void setMessage(LiveNotification msg)
    {
        this.noticationMessage = msg;
    }

    private UcpReplyMessage getReplyMsg()
    {
        return replyMsg;
    }

    private void setReplyMsg(UcpReplyMessage replyMessage)
    {
        this.replyMsg = replyMessage;
    }

    protected UcpSocketConnectionManager.ClientSocketConnection getConnection()
    {
        return connection;
    }

    protected void setConnection(UcpSocketConnectionManager.ClientSocketConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Created on first use and then kept for this instance.
     */
    private UcpMessageFactory getMessageFactory()
    {
        if (messageFactory == null)
        {
            messageFactory = new UcpMessageFactory();
        }
        return messageFactory;
    }

    /**
     * A one-char string is XORed with 0x1a; longer or empty strings keep their chars unchanged.
     */
    private static char[] unmask(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x1a;
        }
        return chars;
    }

    /**
     * XORs each char with a key chosen by its index modulo 5 and returns the interned result.
     */
    private static String unmask(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static
    {
        // Starts at zero, so the first incrementAndGet() in login yields 1.
        messageCount = new AtomicInteger(0);
    }
}
