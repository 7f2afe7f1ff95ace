/*
 * Opens an XMPP connection with Smack using the first element of the Jabber engine settings,
 * optionally through a proxy socket factory. The read and write packet listeners log all traffic,
 * and a notification body is sent as a chat to the notification's device PIN. The transport also
 * listens to its own connection: a closed-on-error event stores a failure flag and exception,
 * which connect checks before logging in. Connect failures become recoverable transport
 * exceptions, except a 401 XMPP error, which is unrecoverable. setMessage must be called before
 * sendMessage.
 */
package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;
import com.mitebex.apex.model.engines.settings.JabberEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Transport used by Jabber Paging providers to connect Apex with the Jabber
 * servers where Jabber messages are being sent.
 */
public final class JabberTransport
    extends AbstractEngineTransport
    implements ConnectionListener {
    /**
     * XMPP error code for an unauthorized login. A rejection with this code is treated as
     * unrecoverable, since retrying would repeat the same credentials.
     */
    private static final int UNAUTH_ERROR_CODE = 401;

    /**
     * Rebuilt on every connect call from the current settings.
     */
    private ConnectionConfiguration config;
    private XMPPConnection connection;
    /**
     * Cleared at the start of connect and set by the connectionClosedOnError callback; connect
     * reads it together with connectionException.
     */
    private boolean connectionFailed = false;
    private Exception connectionException = null;
    /**
     * Created once per transport, so disconnect removes the same listener instances that connect
     * added.
     */
    private JabberPacketReadListener rListener = new JabberPacketReadListener();
    private JabberPacketWriteListener wListener =
        new JabberPacketWriteListener();
    /**
     * The notification being delivered; sendMessage uses its device PIN as the chat address.
     */
    private LiveNotification message;

    @Override
    public void connect() {
        // Clears any failure left by an earlier connection so a stale error cannot abort this
        // attempt.
        setConnectionFailed(false);
        setConnectionException(null);

        JabberEngineSetting jabberEngineSetting =
            (JabberEngineSetting)getEngineSettings();
        // Only the first element is used. If the list is empty, get(0) throws here, before the try
        // block, so that error is not wrapped in a transport exception.
        JabberEngineSettingElement settings =
            (JabberEngineSettingElement)jabberEngineSetting
                .getElementSettings().get(0);
        String loginName = settings.getAccount();
        String username = loginName;

        // An account of the form user@service selects the service name
        String serviceName = null;
        int pos = loginName.indexOf('@');
        if (pos > 0) {
            serviceName = loginName.substring(pos + 1);
            username = loginName.substring(0, pos);
        }

        // Without a service name, the two-argument constructor leaves the service name to the
        // library.
        if (serviceName == null) {
            setConfig(new ConnectionConfiguration(
                        settings.getServerAddress(),
                        settings.getServerPort()));
        } else {
            setConfig(
                    new ConnectionConfiguration(
                        settings.getServerAddress(),
                        settings.getServerPort(),
                        serviceName));
        }

        // When SSL is off, the TLS and certificate options stay at the library defaults.
        if (settings.isUsingSSL()) {
            // Self-signed server certificates are accepted
            getConfig().setSelfSignedCertificateEnabled(true);
            getConfig().setTLSEnabled(true);
        }

        // SASL is enabled whether or not SSL is used.
        getConfig().setSASLAuthenticationEnabled(true);
        try {
            if (jabberEngineSetting.hasProxy()) {
                //Connect to Jabber via a proxy server with the given IP:Port
                SocketFactory socketFactory =
                    getDeviceEngine().getProxyConfiguration()
                    .createProxySocketFactory(
                        jabberEngineSetting.getProxyAddress(),
                        jabberEngineSetting.getProxyPort(),
                        jabberEngineSetting.getProxyLoginID(),
                        jabberEngineSetting.getProxyPassword(),
                        jabberEngineSetting.isResolveAddrLocally());

                // The proxy socket factory comes from engine-level proxy settings, not from the
                // settings element.
                setConnection(new XMPPConnection(getConfig(), socketFactory));
            } else {
                setConnection(new XMPPConnection(getConfig()));
            }

            // If connectionClosedOnError has already fired by now, the recorded exception, or a
            // generic one carrying the logged message text, is thrown and handled by the catch
            // blocks below.
            connection.addConnectionListener(this);
            if (isConnectionFailed()) {
                if (getConnectionException() != null) {
                    throw getConnectionException();
                } else {
                    String message =  logString(
                        LogMessages.JABBER_CONNECTION_ERO_MSG);
                    throw new Exception(message);
                }
            }
            // A null filter passes every packet to both listeners, so traffic in both directions
            // is logged.
            getConnection().addPacketListener(getRListener(), null);
            getConnection().addPacketWriterListener(getWListener(), null);

            // Setup the conncetion and authenticate the user
            getConnection().login(username, settings.getPassword());
        } catch (XMPPException ex1) {
            // Only an XMPP error with code 401 is unrecoverable. An XMPPException that carries no
            // XMPP error falls through to the recoverable path.
            if (ex1.getXMPPError() != null
                    && ex1.getXMPPError().getCode() == UNAUTH_ERROR_CODE) {
                throw new TransportUnrecoverableException(ex1);
            }

            // When a proxy is configured, the logged error also names the proxy address, port and
            // login, so the unreachable hop can be told apart.
            if (jabberEngineSetting.hasProxy()) {
                logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR,
                        settings.getServerAddress(),
                        settings.getServerPort(),
                        jabberEngineSetting.getProxyAddress(),
                        jabberEngineSetting.getProxyPort(),
                        jabberEngineSetting.getProxyLoginID());
            } else {
                logError(LogMessages.SERVER_UNREACHABLE_ERROR,
                        settings.getServerAddress(),
                        settings.getServerPort());
            }

            throw new TransportRecoverableException(ex1);
        } catch (Exception ex2) {
            // Every other exception, including the one rethrown from the failure flag and any
            // raised while building the proxy socket factory, is logged the same way and treated
            // as recoverable.
            if (jabberEngineSetting.hasProxy()) {
                logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR,
                        settings.getServerAddress(),
                        settings.getServerPort(),
                        jabberEngineSetting.getProxyAddress(),
                        jabberEngineSetting.getProxyPort(),
                        jabberEngineSetting.getProxyLoginID());
            } else {
                logError(LogMessages.SERVER_UNREACHABLE_ERROR,
                        settings.getServerAddress(),
                        settings.getServerPort());
            }

            throw new TransportRecoverableException(ex2);
        }
    }

    @Override
    public synchronized void disconnect() {
        try {
            // Null when connect never created a connection. The listeners are removed before
            // close, so closing does not call back into this transport's listeners.
            if (getConnection() != null) {
                getConnection().removePacketListener(getRListener());
                getConnection().removePacketWriterListener(getWListener());
                getConnection().removeConnectionListener(this);
                getConnection().close();
            }
        } catch (Exception ex) {
            // Logged by the ExceptionLogging aspect
        }
    }

    /**
     * The recipient is the device PIN as a string. A missing connection or message causes a
     * NullPointerException, which is wrapped as recoverable like any other send failure.
     */
    public void sendMessage(String message) {
        try {
            getConnection().createChat(
                    getMessage().getDevicePIN().toString()).sendMessage(
                            message);
        } catch (Exception ex) {
            throw new TransportRecoverableException(ex);
        }
    }

    private ConnectionConfiguration getConfig() {
        return config;
    }

    private void setConfig(ConnectionConfiguration config) {
        this.config = config;
    }

    private XMPPConnection getConnection() {
        return connection;
    }

    private void setConnection(XMPPConnection connection) {
        this.connection = connection;
    }

    private LiveNotification getMessage() {
        return message;
    }

    public void setMessage(LiveNotification message) {
        this.message = message;
    }

    public void connectionClosed() {
        // Not implemented
    }

    /**
     * Stores the closure for connect's check. It is synchronized on the transport, like
     * disconnect.
     */
    public synchronized void connectionClosedOnError(Exception ex) {
        setConnectionFailed(true);
        setConnectionException(ex);
    }

    private boolean isConnectionFailed() {
        return connectionFailed;
    }

    private void setConnectionFailed(boolean connectionFailed) {
        this.connectionFailed = connectionFailed;
    }

    private Exception getConnectionException() {
        return connectionException;
    }

    private void setConnectionException(Exception connectionException) {
        this.connectionException = connectionException;
    }

    private JabberPacketReadListener getRListener() {
        return rListener;
    }

    private JabberPacketWriteListener getWListener() {
        return wListener;
    }

}
