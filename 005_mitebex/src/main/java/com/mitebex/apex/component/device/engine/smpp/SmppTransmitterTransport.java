/*
 * Opens or reuses the SMPP transmitter connection and tears it down once its session has expired
 * or the connection is invalid. connect reuses a pooled connection only after the manager already
 * holds the engine's configured number of connections. Otherwise, or when no pooled connection is
 * free, it binds a new transmitter, registers it, starts enquire-link and a session, and checks
 * the connection out. disconnect leaves a healthy, unexpired connection alone; otherwise it
 * removes the connection from the manager and unbinds.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import org.smpp.pdu.BindTransmitter;

public class SmppTransmitterTransport extends AbstractSmppOutboundTransport {
    /**
     * Tracks this transport's session start so disconnect can tell whether the session has timed
     * out.
     */
    private final SessionUtility sessionUtility;
    /**
     * STRINGS[0] is logged as the bind mode and STRINGS[1] is the setting key.
     */
    private static final String[] STRINGS = { unmask("".toCharArray()), unmask("".toCharArray()) };

    public SmppTransmitterTransport() {
        super();
        sessionUtility = new SessionUtility();
    }

    @Override
    public void connect() {
        final SmppDeviceEngine engine = (SmppDeviceEngine) getDeviceEngine();
        final SmppServerSetting ptpSetting = (SmppServerSetting) getResource().getSetting(STRINGS[1]);
        SmppConnection connection = null;

        // With a configured count of 3, a manager holding 2 connections goes straight to a new
        // bind, while one holding 3 first tries a checkout.
        if (engine.getConnectionManager().getNumberConnection() >= engine.getNumberConnections()) {
            connection = engine.getConnectionManager().
                checkOutConnection(ptpSetting.getServerAddress(), ptpSetting.getServerPort());
        }

        // A failed checkout at the limit also lands here, so a new connection is bound even when
        // the pool is full.
        if (connection == null) {
            final BindTransmitter bind = new BindTransmitter();
            logDebug(LogMessages.SMPP_BIND_AS, STRINGS[0]);
            // The server must be set before doSmppConnection binds to it.
            setServer(ptpSetting);
            connection = doSmppConnection(bind);
            // Registering the connection with the manager makes it available for later checkouts.
            engine.getConnectionManager().addAndRemoveInvalidConnection(connection);
            connection.startEnquire();
            // A new connection is checked out just as a reused one would be, which matches the
            // checkIn SmppTransmitterTask performs after each part.
            connection.checkOut();
            // The session timer starts only for freshly bound connections.
            getSessionUtility().startSession(getResource());
        }
        setConnection(connection);
    }

    @Override
    public void disconnect() {
        final SmppConnection connection = getConnection();
        // Either an expired session or an invalid connection leads to teardown.
        if (connection != null && (getSessionUtility().isSessionTimeout(getResource())
            || !connection.isConnectionValid())) {
            final SmppDeviceEngine engine = (SmppDeviceEngine) getDeviceEngine();
            // The connection is removed from the manager before unbinding so it cannot be checked
            // out again.
            engine.getConnectionManager().removeConnection(connection);
            doSmppDisconnect();
        }
    }

    private SessionUtility getSessionUtility() {
        return sessionUtility;
    }

    /** Decodes a masked string literal by XOR-ing each character with a rotating key. */
    private static String unmask(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Key values repeat with period five; for example index 9 gives 9 % 5 = 4, which falls to the
     * default and returns 83.
     */
    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 48;
            case 1:
                return 72;
            case 2:
                return 121;
            case 3:
                return 32;
            default:
                return 83;
        }
    }

}
