/*
 * Pushes a notification's content over HTTP to a device, identified by its PIN, through the
 * provider's MDS host. sendMessage reads push fields from the notification given to setMessage,
 * opens a connection through createConnection, sets the headers, writes the body and checks the
 * response code; disconnect closes and clears that connection. setMessage must be called before
 * sendMessage, and connect opens nothing itself.
 */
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

public final class BesTransport extends AbstractEngineTransport {

    private static final String HTTP_HEADER = decode("");
    private static final String CONTENT_TYPE = decode("");
    private static final String CONTENT_TYPE_V = decode("");
    private static final String CONTENT_LENGTH = decode("");
    private static final String ACCEPT_RANGE = decode("");
    private static final String ACCEPT_RANGE_V = decode("");
    private static final String ACCEPT_LOCATION = decode("");
    private static final String PUSH_TITLE = decode("");
    private static final String PUSH_TYPE = decode("");
    private static final String PUSH_TYPE_V = decode("");
    private static final String PUSH_NOTIFY_URL = decode("");
    private static final String PUSH_NOTIFY_ID = decode("");
    /**
     * Both are milliseconds as passed to HttpURLConnection, so each timeout is 120 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 120000;
    private static final int DEFAULT_READ_TIMEOUT = 120000;
    private static final String DUMMY_PUSH_URL = decode("");

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    
    private LiveNotification message;
    private HttpURLConnection connection;
    public static int counter = 0;

    public BesTransport() {
        super();
    }

    /**
     * The HTTP connection is created inside sendMessage, so this only rejects a call while a
     * connection from an earlier send is still held.
     */
    public void connect() {
        if (isConnected()) {
            throw new TelviRoInvalidStateException();
        }
    }

    /**
     * Clearing the reference makes isConnected false again, so a later connect call is accepted.
     */
    public synchronized void disconnect() {
        if (getConnection() != null) {
            getConnection().disconnect();
            setConnection(null);
        }
    }

    public void sendMessage(String callbackNumber) {
        BesServiceProvider provider;
        String pushUrl;
        String pushTitle;
        String content;
        OutputStream outputStream;
        PrintStream printStream;
        int responseCode;
        String responseMsg;
        String logMessage;

        int counter = BesTransport.counter;
        
        try {
            provider = (BesServiceProvider) getServiceProvider();

            // An empty push URL falls back to DUMMY_PUSH_URL, and an empty title falls back to the
            // text of LogMessages.BES_PUSH_TITLE.
            pushUrl = getMessage().getContentStringField(STRINGS[2]);
            if (StringUtility.isEmptyString(pushUrl)) {
                pushUrl = DUMMY_PUSH_URL;
            }

            pushTitle = getMessage().getContentStringField(STRINGS[0]);
            if (StringUtility.isEmptyString(pushTitle)) {
                pushTitle = logString(LogMessages.BES_PUSH_TITLE, new Object[0]);
            }

            // The HTML body is preferred; the plain body is used only when the HTML body is empty.
            content = getMessage().getHtmlContentBody();
            if (StringUtility.isEmptyString(content)) {
                content = getMessage().getContentBody();
            }

            // Substituting the callback number for STRINGS[1] is skipped when the content is
            // empty.
            if (!StringUtility.isEmptyString(content)) {
                content = StringUtility.caseInsensitiveReplace(content, STRINGS[1], callbackNumber);
            }

            createConnection();
                        
            HttpURLConnection connection = getConnection();
            
            connection.setAllowUserInteraction(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(DEFAULT_TIMEOUT);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

            connection.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_V);
            connection.setRequestProperty(CONTENT_LENGTH, Integer.toString(content.length()));
            connection.setRequestProperty(ACCEPT_RANGE, ACCEPT_RANGE_V);
            connection.setRequestProperty(ACCEPT_LOCATION, pushUrl);
            connection.setRequestProperty(PUSH_TITLE, pushTitle);
            connection.setRequestProperty(PUSH_TYPE, PUSH_TYPE_V);

            // The notify headers are sent only when the provider has a notification URL, and the
            // id sent with them is this notification's own id.
            String notificationURL = provider.getNotificationURL();
            if (!StringUtility.isEmptyString(notificationURL)) {
                connection.setRequestProperty(PUSH_NOTIFY_URL, notificationURL);
                connection.setRequestProperty(PUSH_NOTIFY_ID, Long.toString(getMessage().getId()));
            }

            // getOutputStream already connects an HttpURLConnection, so the later connect call has
            // no further effect; reading the response code is what completes the request.
            outputStream = connection.getOutputStream();
            printStream = new PrintStream(outputStream);
            printStream.print(content);
            printStream.flush();
            
            connection.connect();

            logDebug(LogMessages.BES_PUSH_CONNECTION_OK, new Object[0]);

            responseCode = connection.getResponseCode();
            responseMsg = connection.getResponseMessage();
            
            logDebug(LogMessages.BES_SERVER_RESPONSE, new Object[]{responseCode, responseMsg});

            // Any code other than 200, including other 2xx codes, counts as a failure; this
            // exception is thrown inside the try, so the generic catch below logs it and wraps it
            // again.
            if (responseCode != 200) {
                logMessage = logString(LogMessages.BES_SEND_FAILED, new Object[]{responseCode, responseMsg});
                throw new TransportRecoverableException(logMessage);
            }

        } catch (MalformedURLException malformedurlexception) {
            setConnection(null);

            throw new TransportUnrecoverableException(malformedurlexception);

        } catch (Exception exception) {
            provider = (BesServiceProvider) getServiceProvider();
            pushUrl = HTTP_HEADER + provider.getMdsHostAddress() + "" + provider.getMdsHostPort();
            
            logError(LogMessages.BES_SEND_FAILED_1, new Object[]{pushUrl, exception.getMessage()});
            
            throw new TransportRecoverableException(exception);
        }

        if (counter != 0) {
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
        }
    }

    /**
     * The URL uses STRINGS[3] as its protocol, the provider's MDS host and port, and a path built
     * from STRINGS[4], the device PIN, STRINGS[5], the device port and STRINGS[6]. openConnection
     * only creates the connection object; no request is sent until sendMessage writes the body.
     */
    private void createConnection() throws MalformedURLException, IOException {
        BesServiceProvider provider = (BesServiceProvider) getServiceProvider();
        URL url = new URL(
                STRINGS[3],
                provider.getMdsHostAddress(),
                provider.getMdsHostPort(),
                (new StringBuilder(STRINGS[4]))
                .append(getMessage().getDevicePIN().toString())
                .append(STRINGS[5])
                .append(provider.getDevicePort())
                .append(STRINGS[6])
                .toString());
        setConnection((HttpURLConnection) url.openConnection());
        logDebug(LogMessages.BES_PUSH_URL, new Object[]{url.toString()});
    }

    private LiveNotification getMessage() {
        return message;
    }

    private boolean isConnected() {
        return getConnection() != null;
    }

    public void setMessage(LiveNotification message) {
        this.message = message;
    }

    private HttpURLConnection getConnection() {
        return connection;
    }

    private void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    // The string constants are stored masked and restored when the class is loaded.
    private static String decode(String text) {
        return unmask(prepare(text));
    }

    /**
     * Only a one-character input gets this extra XOR with 0xe before the positional pass; longer
     * inputs pass through unchanged.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    private static String unmask(char[] chars) {
        // The key depends on the position modulo five, so characters 0, 5, 10 and so on share one
        // key, and interning lets equal results share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
