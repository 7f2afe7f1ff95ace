package com.mitebex.apex.component.device.engine.bes;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.BesServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * BesTransport is the transport class to push the message to the device
 * through the BES MDS.
 */
public final class BesTransport extends AbstractEngineTransport {

    /** HTTP header. */
    private static final String HTTP_HEADER = decode("");

    /** Content type. */
    private static final String CONTENT_TYPE = decode("");

    /** Content type value. */
    private static final String CONTENT_TYPE_V = decode("");

    /** Content length. */
    private static final String CONTENT_LENGTH = decode("");

    /** Accept type. */
    private static final String ACCEPT_RANGE = decode("");

    /** Accept type value. */
    private static final String ACCEPT_RANGE_V = decode("");

    /** Location. */
    private static final String ACCEPT_LOCATION = decode("");

    /** Push title. */
    private static final String PUSH_TITLE = decode("");

    /** Push type. */
    private static final String PUSH_TYPE = decode("");

    /** Push type value. */
    private static final String PUSH_TYPE_V = decode("");

    /** Push notification URL. */
    private static final String PUSH_NOTIFY_URL = decode("");

    /** Push notification id. */
    private static final String PUSH_NOTIFY_ID = decode("");

    /** Default connection timeout. */
    private static final int DEFAULT_TIMEOUT = 120000;

    /** Default read timeout. */
    private static final int DEFAULT_READ_TIMEOUT = 120000;

    /** Location used when the notification does not provide one. */
    private static final String DUMMY_PUSH_URL = decode("");

    /** Further obfuscated literals used when building the request. */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };

    /** Message being sent. */
    private LiveNotification message;

    /** Connection. */
    private HttpURLConnection connection;

    /**
     * This method makes a connection to MDS and does the necessary setup to
     * send a message to the device.
     */
    @Override
    public void connect() {
        /*
         * In push transport, this method is not required. But to conform the
         * state diagram, put this method to follow the state diagram.
         */

        if (this.isConnected()) {
            throw new TelviRoInvalidStateException();
        }
    }

    /**
     * Attempt to disconnect any connections created.
     */
    @Override
    public synchronized void disconnect() {
        if (this.getConnection() != null) {
            this.getConnection().disconnect();
            this.setConnection(null);
        }

    }

    /**
     * Prepare the data and sends the message.
     * 
     * @param encoding
     *            value replacing the encoding placeholder in the message body
     */
    public void sendMessage(final String encoding) {

        try {
            final BesServiceProvider serviceProvider = 
                ((BesServiceProvider) this.getServiceProvider());

            // Use the location from the commodity, or the default one.
            String alertUrl =
                    getMessage().getNotificationCommodity()
                            .getStringValue(STRINGS[6]);
            if (StringUtility.isEmptyString(alertUrl)) {
                alertUrl = DUMMY_PUSH_URL;
            }

            // Use the title from the commodity, or the default one.
            String pushTitle =
                    getMessage()
                        .getNotificationCommodity()
                        .getStringValue(STRINGS[5]);
            if (StringUtility.isEmptyString(pushTitle)) {
                pushTitle =
                        this.logString(LogMessages.BES_PUSH_TITLE);
            }
            
            String htmlBody = getMessage().getNotificationCommodity().getHtmlBody();
            if (StringUtility.isEmptyString(htmlBody)) {
                //let Notification Fall back on the body 
                htmlBody = getMessage().getNotificationCommodity().getBody();
            }

            
            if (!StringUtility.isEmptyString(htmlBody)) {
                htmlBody = StringUtility.caseInsensitiveReplace(htmlBody, 
                        STRINGS[4],
                        encoding);             
            } 
            
            this.createConnection();

            final HttpURLConnection connection = this.getConnection();

            connection.setAllowUserInteraction(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            // set the header information
            connection.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_V);
            
            
            connection.setRequestProperty(CONTENT_LENGTH, Integer
                    .toString(htmlBody.length()));
            connection.setRequestProperty(ACCEPT_RANGE, ACCEPT_RANGE_V);
            connection.setRequestProperty(ACCEPT_LOCATION, alertUrl);
            connection.setRequestProperty(PUSH_TITLE, pushTitle);
            connection.setRequestProperty(PUSH_TYPE, PUSH_TYPE_V);
            // Add the notification property
            final String notificationURL = serviceProvider.getNotificationURL();
            if (!StringUtility.isEmptyString(notificationURL)) {
                connection.setRequestProperty(PUSH_NOTIFY_URL, 
                        notificationURL);
                connection.setRequestProperty(PUSH_NOTIFY_ID, Long
                        .toString(getMessage().getId()));
            }

            // Open a stream connection, and send the data
            final OutputStream pushStream = connection.getOutputStream();
            final PrintStream printStream = new PrintStream(pushStream);

            printStream.print(htmlBody);
            printStream.flush();

            connection.connect();

            this.logDebug(
                    LogMessages.BES_PUSH_CONNECTION_OK);

            final int responseCode = connection.getResponseCode();
            final String responseMsg = connection.getResponseMessage();

            this.logDebug(
                    LogMessages.BES_SERVER_RESPONSE,
                    new Object[] {responseCode, responseMsg });

            if (responseCode != HttpURLConnection.HTTP_OK) {

                throw new TransportRecoverableException(this.logString(
                    LogMessages.BES_SEND_FAILED, 
                    new Object[]{responseCode, responseMsg}));

            }

        } catch (final MalformedURLException muex) {
            this.setConnection(null);

            throw new TransportUnrecoverableException(muex);
        } catch (final Exception ex) {

            final BesServiceProvider serviceProvider = 
                ((BesServiceProvider) this.getServiceProvider());
            final String connectionURL =
                    HTTP_HEADER
                            + serviceProvider.getMdsHostAddress()
                            + "" + (serviceProvider.getMdsHostPort());

            this.logError(
                    LogMessages.BES_SEND_FAILED_1, new Object[] {connectionURL, ex.getMessage() });
            throw new TransportRecoverableException(ex);
        }
    }

    /**
     * This method prepares the HTTP connection to be used by MDS.
     * 
     * @throws MalformedURLException
     *             if the URL built from the MDS address and port is invalid
     * @throws IOException
     *             if the connection cannot be opened
     */
    private void createConnection() throws MalformedURLException, IOException {

        final BesServiceProvider serviceProvider = 
            ((BesServiceProvider) this.getServiceProvider());

        final URL url =
                new URL(STRINGS[1], serviceProvider.getMdsHostAddress(),
                        serviceProvider.getMdsHostPort(), STRINGS[3]
                                + getMessage().getDevicePIN().toString()
                                + STRINGS[2]
                                + serviceProvider.getDevicePort() + STRINGS[0]);

        this.setConnection((HttpURLConnection) url.openConnection());

        this.logDebug(
                LogMessages.BES_PUSH_URL, 
                new Object[] {url.toString()});
    }

    /**
     * Getter to obtain the message.
     * 
     * @return LiveNotification contains the message needs to be pushed and
     *         necessary header information needed to be push the data
     */
    private LiveNotification getMessage() {
        return message;
    }

    /**
     * Method to check whether the connection established with device.
     * 
     * @return true when there is a connection with device otherwise false
     */
    private boolean isConnected() {

        if (this.getConnection() != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sets the message to be sent.
     * 
     * @param msg
     *            LiveNotification
     */
    public void setMessage(final LiveNotification msg) {
        this.message = msg;
    }

    /**
     * Getter for HTTP Connection.
     * 
     * @return java.net.HTTPURLConnection connection
     */
    private HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Set the HTTPURLConnection with the BES MDS.
     * 
     * @param conn
     *            HTTPURLConnection connection with the MDS
     */
    private void setConnection(final HttpURLConnection conn) {
        this.connection = conn;
    }

    /**
     * Reverses the obfuscation applied to the string literals of this class.
     * 
     * @param encoded
     *            obfuscated literal
     * @return the plain, interned string
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5c;
        }
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
