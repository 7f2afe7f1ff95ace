/*
 * Provides the transceiver connection by borrowing an existing connection from the engine's
 * SmppConnectionManager instead of binding one. connect keeps trying to check out a valid
 * connection for the configured server address and port, within a limited number of tries. Each
 * empty checkout or invalid connection uses up one try, and a failed connect throws
 * TransportRecoverableException. disconnect only checks the connection back in. The static block
 * prepares the key strings and the join point passed to the exception-logging advice when a wait
 * is interrupted.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Description: SMPP Duplex Outbound connection, extend from abstract outbound transport
 */
public class SmppTransceiverOutboundTransport extends AbstractSmppOutboundTransport {

    /**
     * Total tries shared by empty checkouts and invalid connections, so with 10 tries connect
     * gives up after ten misses of either kind.
     */
    private static int MAX_TRY_TIMES = 10;
    /**
     * Pause in milliseconds after an empty checkout only; an invalid connection is retried without
     * waiting.
     */
    private static long TRY_INTERVAL = 1000L;
    private static final JoinPoint.EnclosingStaticPart CATCH_JOIN_POINT;
    private static final String[] STRINGS;

    // Join point handed to the exception-logging advice in connect()
    static {
        try {
            // STRINGS[0] is the setting key used in connect, and STRINGS[1] and STRINGS[2] are
            // passed to the Factory, with STRINGS[2] also loaded as a class.
            STRINGS = new String[] { unmask(mask("")), unmask(mask("")), unmask(mask("")) };
            final Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[2]));
            CATCH_JOIN_POINT = factory.makeESJP(unmask(mask("")),
                    factory.makeMethodSig("", unmask(mask("")), STRINGS[2], "", "", "", unmask(mask(""))), 34);
        } catch (Throwable undeclared) {
            // Any failure, including a checked one from Class.forName, escapes the initializer
            // unwrapped.
            throw rethrow(undeclared);
        }
    }

    @Override
    public void connect() {
        final SmppServerSetting ptpSetting = (SmppServerSetting) getResource().getSetting(STRINGS[0]);
        int trycount = MAX_TRY_TIMES;
        // Starting from the current connection means an already connected transport skips the loop
        // entirely.
        SmppConnection connection = getConnection();
        final SmppConnectionManager connectionManager = ((SmppDeviceEngine) getDeviceEngine()).getConnectionManager();
        boolean needToTry = true;

        // The loop ends when a valid connection is stored, the tries run out, or a connection is
        // held.
        while (needToTry && (trycount > 0) && (connection == null)) {
            connection = connectionManager.checkOutConnection(ptpSetting.getServerAddress(), 
                    ptpSetting.getServerPort());
            if (connection == null) {
                trycount--;

                try {
                    Thread.sleep(TRY_INTERVAL);
                } catch (Exception e) {
                    // An interrupted wait is reported to the ExceptionLogging aspect with the
                    // catch join point, then aborts connect as a RuntimeException.
                    ExceptionLogging.aspectOf()
                            .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, CATCH_JOIN_POINT);
                    throw new RuntimeException(e);
                }
            } else if (connection.isConnectionValid()) {
                setConnection(connection);
                needToTry = false;
            } else {
                // An invalid connection is handed back and discarded, so the next pass checks out
                // afresh.
                connection.checkIn();
                connection = null;
                trycount--;
            }
        }

        // Tests the stored connection rather than the local one, so only a connection that passed
        // isConnectionValid counts as success.
        if (getConnection() == null) {
            throw new TransportRecoverableException(
                    logString(LogMessages.SMPP_DUPLEX_SESSION_NOT_INITIALIZED));
        }
    }

    @Override
    public void disconnect() {
        if (getConnection() != null) {
            // The connection is returned to the manager rather than unbound.
            getConnection().checkIn();
        }
    }

    private static char[] mask(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x52;
        return chars;
    }

    /** Decodes a masked string literal by XOR-ing each character with a rotating key. */
    private static String unmask(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * Key values repeat with period five; for example index 6 gives 6 % 5 = 1, which returns 122.
     */
    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 24;
            case 1:
                return 122;
            case 2:
                return 43;
            case 3:
                return 34;
            default:
                return 82;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast lets any Throwable be thrown without declaring it, and the
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
