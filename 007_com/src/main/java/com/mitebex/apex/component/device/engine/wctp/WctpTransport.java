package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.engines.settings.WctpEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.NonNullElementArrayList;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import java.util.Base64;

final class WctpTransport extends AbstractEngineTransport
{

    /** Timeout to set for connection in milliseconds */
    private static final int DEFAULT_TIMEOUT = 120000;

    /** Timeout to set for reading from stream in milliseconds */
    private static final int DEFAULT_READ_TIMEOUT = 120000;

    /** Proxy Authentication string */
    private static final String PROXY_AUTH = decode(decode(""));

    /** Proxy Authentication method string */
    private static final String PROXY_AUTH_METHOD = decode(decode(""));

    /** Value for determining value of read buffer */
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Value of the minimum failed code threshold. If the WCTP request returns
     * a code less than this value, it will not be considered a failure
     */
    private static final int WCTP_FAILED_CODE_TRASHHOLD = 300;

    /** The connection for the transport to use */
    private HttpURLConnection connection;

    /** Any data returned from the server */
    private String reply = "";

    /** Used to create WCTP messages */
    private WctpClientMessenger creator = new WctpClientMessenger();

    /** used to parse WCTP responses from the server */
    private WctpClientParser parser = new WctpClientParser();

    /** Current message to deliver */
    private LiveNotification message;

    /** True if message is last message in series (only applicable to multi 2 way or multi cell flows */
    private boolean lastMessage;

    /** Encoded string constants, decoded when the class is loaded */
    private static final String[] STRINGS = {
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode("")),
            decode(decode(""))
    };

    /**
     * Creates a connection for the passed channel
     */
    @Override
    public void connect()
    {
        if (isConnected())
        {
            throw new TelviRoInvalidStateException();
        }
        try
        {
            createConnection();

            getConnection().setDoInput(true);
            getConnection().setDoOutput(true);
            getConnection().setAllowUserInteraction(false);

            // Set timeouts
            getConnection().setConnectTimeout(DEFAULT_TIMEOUT);
            getConnection().setReadTimeout(DEFAULT_READ_TIMEOUT);

            // Finish connection
            getConnection().connect();
        }
        catch (MalformedURLException e)
        {
            setConnection(null);
            throw new TransportUnrecoverableException(e);
        }
        catch (Exception e)
        {
            final WctpEngineSetting settings = (WctpEngineSetting) getEngineSettings();
            final WctpServiceProvider provider = (WctpServiceProvider) getServiceProvider();

            logError(LogMessages.SERVER_UNREACHABLE_URL_PROXY_ERROR, provider.getServerUrl(),
                    settings.getProxyAddress(), settings.getProxyPort(), settings.getProxyLoginID());
            throw new TransportRecoverableException(e);
        }
    }

    /**
     * Sends the given message over WCTP.
     * 
     * @param modifiedMessage the message text to send
     * @return the provider delivered event
     */
    public ProcessNotificationResponseMessage sendMessage(final String modifiedMessage)
    {
        final WctpServiceProvider provider = (WctpServiceProvider) getServiceProvider();

        String[] trackingCode = new String[1];
        List<String> pins = new NonNullElementArrayList<String>();
        final LiveNotification message = getMessage();
        pins.add(Converter.getInstance().convertPIN(message.getDevicePIN().toString(), provider));

        final List<String> multipageCodes = message.getNotificationCommodity().getStringListValue(STRINGS[3]);

        final String messageText = message.getNotificationCommodity().getStringValue(STRINGS[2]);
        try
        {
            if (message.getDevice2WayCapability())
            {
                // Perform a two-way MCRS write if both MCRS codes and last message are present
                if (multipageCodes.size() > 0 && isLastMessage()) 
                {
                    writeMCRSMessage(pins, messageText, multipageCodes, trackingCode, modifiedMessage);
                }
                else 
                {
                    write2WayMessage(pins, messageText, trackingCode, modifiedMessage);
                }
                if (StringUtility.isEmptyString(trackingCode[0]))
                {
                    logWarn(LogMessages.WCTP_EMPTY_CLAIM);
                }
            }
            else
            {
                writeMessage(pins, messageText, modifiedMessage);
            }
            
        }
        catch (IOException e)
        {
            throw new TransportRecoverableException(e);
        }

        ProcessNotificationResponseMessage event = NotificationStatusEventFactory.getInstance()
                .createProviderDeliveredEvent(message.getId(), getDeviceEngine().getNode(), trackingCode);
        event.setCompanyName(message.getCompanyName());

        return event;
    }

    /**
     * write a basic one-way WCTP message to the closed connection
     * 
     * @param recipientPINs -- list of PINs to send the message to
     * @param messageId -- ID of message (comes from input commodities in processNotification())
     * @param messageText -- message text
     * @throws IOException
     */
    private void writeMessage(List<String> recipientPINs, String messageId, String messageText) throws IOException
    {
        boolean oneway = true;

        String message = createSimpleMessage(recipientPINs.get(0), messageId, messageText, oneway, null);

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], message);
        String[] trackingCode = new String[1]; // not used here
        getConnection().getOutputStream().write(message.getBytes());
        checkResponse(trackingCode);
    }

    /**
     * write a MULTI CELL RESPONSE SERVICE WCTP message to a closed connection
     * 
     * @param recipientPINs -- list of PINs to send the message to
     * @param messageId -- ID of message (comes from input commodities in processNotification())
     * @param pageCodes -- codes of pages to retrieve
     * @param serviceProviderTrackingCodes contains tracking codes returned from service provider
     * @param messageText -- message text
     * @throws IOException
     */
    private void writeMCRSMessage(List<String> recipientPINs, String messageId, List<String> pageCodes,
            String[] serviceProviderTrackingCodes, String messageText) throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        final String[] pageCodesToSet = new String[pageCodes.size()];
        String message = createSimpleMessage(recipientPINs.get(0), messageId, messageText, false,
                pageCodes.toArray(pageCodesToSet));

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], message);
        getConnection().getOutputStream().write(message.getBytes());

        checkResponse(serviceProviderTrackingCodes);
    }

    /**
     * write a TWO WAY WCTP message to a closed connection
     * 
     * @param recipientPINs -- list of PINs to send the message to
     * @param messageId -- ID of message (comes from input commodities in processNotification())
     * @param serviceProviderTrackingCodes contains tracking codes returned from service provider
     * @param messageText -- message text
     * @throws IOException
     */
    private void write2WayMessage(List<String> recipientPINs, String messageId,
            String[] serviceProviderTrackingCodes, String messageText) throws IOException
    {
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        String message = createSimpleMessage(recipientPINs.get(0), messageId, messageText, false, null);

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], message);
        getConnection().getOutputStream().write(message.getBytes());

        checkResponse(serviceProviderTrackingCodes);
    }

    /**
     * Queries the service provider and determines the status of a notification
     * given the provider notification id.
     * 
     * @param providerNotificationId -- provider notification id
     * @param notificationId -- notification id
     * @param trackingCode -- tracking code of the message to query
     * @return the query result
     */
    public QueryResult query(String providerNotificationId, String notificationId, String[] trackingCode)
    {
        QueryResult queryResult = QueryResult.FAILED;

        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        String message = getCreator().createQueryMessage(providerNotificationId, notificationId, trackingCode[0]);

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], message);

        try
        {
            getConnection().getOutputStream().write(message.getBytes());

            if (getConnection().getResponseCode() >= WCTP_FAILED_CODE_TRASHHOLD)
            {
                // If there is an issue with the HTTP response
                logError(LogMessages.WCTP_SERVER_ERROR, getConnection().getResponseMessage());
                return queryResult;
            }

            String status = readResponse();
            final int code = getParser().getResponseCode(status);
            if (code >= WCTP_FAILED_CODE_TRASHHOLD || code == 0)
            {
                // If there is an issue from the WCTP server
                logError(LogMessages.WCTP_SERVER_ERROR, getParser().findCode(code));
                return queryResult;
            }

            // If there is a reply set sets message replied even in case of
            // delivered
            if (getParser().checkForReply(status) != null)
            {
                setReply(getParser().checkForReply(status));
                queryResult = QueryResult.MSG_REPLIED;
            }
            else if (getParser().checkIfDelivered(status))
            {
                queryResult = QueryResult.MSG_DELIVERED;
            }
            else if (getParser().checkIfQueued(status))
            {
                queryResult = QueryResult.MSG_QUEUED;
            }
            else
            { 
            // if all other checks fail then report that the query was successful
            queryResult = QueryResult.SUCCESS;
            }
            return queryResult;
        }
        catch (IOException e)
        {
            throw new TransportUnrecoverableException(e);
        }
    }

    @Override
    public synchronized void disconnect()
    {
        // disconnect from the machine
        if (getConnection() != null)
        {
            getConnection().disconnect();
            setConnection(null);
        }
    }

    /**
     * createConnection: create connection
     */
    private void createConnection() throws MalformedURLException, IOException
    {
        final WctpEngineSetting settings = (WctpEngineSetting) getEngineSettings();
        final WctpServiceProvider provider = (WctpServiceProvider) getServiceProvider();
        URL url = new URL(provider.getServerUrl());

        if (settings.hasProxy())
        {
            // getting authorization if needed
            String proxyAuth = null;

            // set proxy server

            setConnection((HttpURLConnection) (url.openConnection((new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    settings.getProxyAddress(), settings.getProxyPort())))))); // to use proxy server

            if (settings.hasAuthentication())
            {
                // set proxy authorization
                Base64.Encoder encoder = Base64.getEncoder();
                proxyAuth = encoder.encodeToString((settings.getProxyLoginID().trim() + "" + settings.getProxyPassword())
                        .getBytes());

                proxyAuth = STRINGS[8] + proxyAuth;
                getConnection().addRequestProperty(PROXY_AUTH, proxyAuth);
            }
        }
        else
        {
            setConnection((HttpURLConnection) url.openConnection());
        }
    }

    /**
     * Check the response and determines if the request was successful or not.
     * 
     * @param trackingCode to handle tracking code of message that
     *            sent from our system
     * @throws IOException if it is not possible to create regular HTTP response
     *             stream object
     */
    private void checkResponse(String[] trackingCode) throws IOException
    {
        // read the response code from the HTTP response
        if (getConnection().getResponseCode() >= WCTP_FAILED_CODE_TRASHHOLD)
        {
            logError(LogMessages.WCTP_SERVER_ERROR, getConnection().getResponseMessage());
            throw new TransportUnrecoverableException(getConnection().getResponseMessage());
        }

        // get response code from the WCTP response
        String response = readResponse();

        final int reponseCode = getParser().getResponseCode(response);
        if (reponseCode >= WCTP_FAILED_CODE_TRASHHOLD || reponseCode == 0)
        {
            logError(LogMessages.WCTP_SERVER_ERROR, getParser().findCode(reponseCode));
            throw new TransportUnrecoverableException(getParser().findCode(reponseCode));
        }

        trackingCode[0] = getParser().getTrackingCode(response);

        if (StringUtility.isEmptyString(trackingCode[0]))
        {
            trackingCode[0] = "";
            return;
        }

        if (trackingCode[0].trim().toLowerCase().indexOf(STRINGS[1]) >= 0)
        {
            trackingCode[0] = "";
        }
    }

    /**
     * CreateSimpleMessage: create message text to transfer.
     * 
     * @param recipient - recipient
     * @param messageId - message identifier
     * @param message - message
     * @param oneWay - oneWay
     * @param pageIDs - page identifiers (for MCRS)
     * @return the XML message
     */
    private String createSimpleMessage(String recipient, String messageId, String message, boolean oneWay,
            String[] pageIDs)
    {
        String account = "";

        final WctpServiceProvider provider = (WctpServiceProvider) getServiceProvider();
        if (!isConnected())
        {
            throw new TelviRoInvalidStateException();
        }

        if (!StringUtility.isEmptyString(provider.getAccount()))
        {
            account = provider.getAccount();
        }
        else if (messageId != null)
        {
            account = (messageId.endsWith(STRINGS[7])) ? messageId : (messageId + STRINGS[7]);
        }

        String request;
        if (oneWay)
        {
            request = (getCreator().createMessage(Converter.getInstance().convert2WctpTimestampString(new Date()),
                    recipient, message, account, provider.getPassword(), false));
        }
        else
        {
            if (pageIDs == null)
            { // not MCRS:
                request = (getCreator().createMessage(Converter.getInstance().convert2WctpTimestampString(new Date()),
                        recipient, message, account, provider.getPassword(), true));
            }
            else
            {
                request = (getCreator().createMCRMessage(
                        Converter.getInstance().convert2WctpTimestampString(new Date()), recipient, message, account,
                        provider.getPassword(), pageIDs, true));
            }
        }

        if (!StringUtility.isEmptyString(provider.getXmlVariable()))
        {
            request = (provider.getXmlVariable() + "" + request);
        }

        return request;
    }

    /**
     * Gets the WCTP response sent back from the server as a string
     * 
     * @return the response from the server
     */
    private String readResponse() throws IOException
    {
        byte[] byteResponse = null;
        String response;
        int readLength = 0;
        final int bytesArrayLength;
        final String contentType;
        InputStream in;

        bytesArrayLength = getConnection().getContentLength();
        contentType = getConnection().getContentType();
        in = getConnection().getInputStream();

        StringBuffer stringBuffer = new StringBuffer();

        if (bytesArrayLength > 0)
        {
            byteResponse = new byte[bytesArrayLength];

            while (readLength < byteResponse.length)
            {
                int currentReadLength = in.read(byteResponse);
                stringBuffer.append(new String(byteResponse, 0, currentReadLength));
                readLength += currentReadLength;
            }
        }
        else
        {
            byteResponse = new byte[DEFAULT_BUFFER_SIZE]; //as we don't know how many bytes will be read
            int currentReadLength;
            while ((currentReadLength = in.read(byteResponse)) > 0)
            {
               stringBuffer.append(new String(byteResponse, 0, currentReadLength));
            }
        }

        if (contentType != null && contentType.toLowerCase().contains(STRINGS[4]))
        {
            response = URLDecoder.decode(stringBuffer.toString(), STRINGS[6]);
        }
        else
        {
            response = stringBuffer.toString();
        }

        logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[5], response);
        return response;
    }

    /**
     * @return boolean of if connected/connection is up
     */
    private boolean isConnected()
    {
        return (getConnection() != null);
    }

    /**
     * @return reply
     */
    public String getReply()
    {
        return reply;
    }

    /**
     * @param reply reply
     */
    private void setReply(final String reply)
    {
        if (!StringUtility.isEmptyString(reply))
        {
            this.reply = reply.trim();
        }
        else
        {
            this.reply = reply;
        }
    }

    /**
     * @return message
     */
    public LiveNotification getMessage()
    {
        return message;
    }

    /**
     * @param message message
     */
    public void setMessage(final LiveNotification message)
    {
        this.message = message;
    }

    /**
     * @return connection connection
     */
    private HttpURLConnection getConnection()
    {
        return connection;
    }

    /**
     * @return parser
     */
    private WctpClientParser getParser()
    {
        return parser;
    }

    /**
     * @return creator
     */
    private WctpClientMessenger getCreator()
    {
        return creator;
    }

    /**
     * @param connection connection
     */
    private void setConnection(HttpURLConnection connection)
    {
        this.connection = connection;
    }

    public boolean isLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(boolean lastMessage)
    {
        this.lastMessage = lastMessage;
    }

    /**
     * First decoding step: flips the single character of one-character strings.
     */
    private static char[] decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x19;
        }
        return chars;
    }

    /**
     * Second decoding step: XORs every character with a repeating five-value pattern.
     */
    private static String decode(char[] chars)
    {
        int index = 0;
        do
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        while (index < chars.length);
        return new String(chars).intern();
    }

}
