/*
 * Drives the three phases of a TAP paging session over a TapTransport, each constant implementing
 * process on top of two shared helpers. One helper waits for a given text and the other classifies
 * the next reply line. Logon retries both the wake-up and the password three times each. Block
 * replies are read without sending anything. Disconnect sends EOT and waits for the terminal's
 * answer. Port configuration errors from the transport are rethrown as IOException carrying only
 * their message, so callers deal with a single exception type.
 */
package com.mitebex.apex.component.device.engine.tap.state;

import com.mitebex.apex.component.device.engine.misc.MessageStatus;
import com.mitebex.apex.component.device.engine.tap.TapProtocolBytesString;
import com.mitebex.apex.component.device.engine.tap.TapTransport;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

/**
 * Steps of a TAP (Telocator Alphanumeric Protocol) session on a connected line.
 * <ul>
 * <li>STATRT: log on (CR until the terminal asks "ID=", then ESC PG1 and the password).</li>
 * <li>SENDONESESSION: read the terminal's reply to the block just sent.</li>
 * <li>DISCONNECT: end the session (EOT) and wait for the terminal's ESC EOT.</li>
 * </ul>
 */
public enum TapState {

    STATRT {
        @Override
        public TapServerReply process(TapTransport transport, String password) throws IOException {
            boolean prompted = false;
            // Sends up to LOGON_TRIES wake-ups, each waiting PROMPT_TIMEOUT ms for the prompt, so
            // the terminal gets about 3 × 2000 = 6000 ms in all before the step reports FAILED.
            for (int n = 0; n < LOGON_TRIES && !prompted; n++) {
                transport.sendCmdMessage("");
                prompted = waitFor(transport, ID_PROMPT, PROMPT_TIMEOUT);
            }
            if (!prompted) {
                return TapServerReply.FAILED;
            }
            TapServerReply reply = TapServerReply.NACK;
            // Only NACK repeats the logon. An RS, TIMEOUT or disconnect leaves the loop at once,
            // and three NACKs in a row also end it.
            for (int n = 0; n < LOGON_TRIES && reply == TapServerReply.NACK; n++) {
                // A null password is sent as an empty one rather than as the text null.
                transport.sendCmdMessage(TapProtocolBytesString.ESC_STR + LOGON_PG1 + (password == null ? "" : password));
                reply = readReply(transport);
            }
            // Every outcome other than ACK, including RS and TIMEOUT, becomes FAILED, so callers
            // of STATRT only ever see ACK or FAILED.
            return reply == TapServerReply.ACK ? TapServerReply.ACK : TapServerReply.FAILED;
        }
    },

    SENDONESESSION {
        @Override
        public TapServerReply process(TapTransport transport, String data) throws IOException {
            return readReply(transport);
        }
    },

    DISCONNECT {
        @Override
        public TapServerReply process(TapTransport transport, String data) throws IOException {
            transport.sendCmdMessage(TapProtocolBytesString.EOT_STR);
            // ACK here means only that the terminal's disconnect answer arrived within
            // REPLY_TIMEOUT (10000 ms). Otherwise the result is TIMEOUT, never FAILED.
            return waitFor(transport, TapProtocolBytesString.RECEIVED_DISC_STR, REPLY_TIMEOUT)
                ? TapServerReply.ACK : TapServerReply.TIMEOUT;
        }
    };

    /** Logon: the terminal's prompt, the service/type of the sender (PG1 = alphanumeric paging). */
    private static final String ID_PROMPT = "ID=";
    private static final String LOGON_PG1 = "PG1";
    private static final int LOGON_TRIES = 3;
    private static final int PROMPT_TIMEOUT = 2000;
    private static final int REPLY_TIMEOUT = 10000;

    /**
     * Runs this step on the transport.
     *
     * @param data the password for STATRT, otherwise unused
     */
    public abstract TapServerReply process(TapTransport transport, String data) throws IOException;

    /** True if the expected text arrives before the timeout. */
    private static boolean waitFor(TapTransport transport, String expected, int timeout) throws IOException {
        try {
            return transport.getResponse(expected, timeout) == MessageStatus.SUCCESS;
        } catch (UnsupportedCommOperationException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads reply lines until one holds ACK, NAK, RS or ESC EOT; other lines (message text, the
     * go-ahead) are skipped (the port driver logs every line read). No line in time gives TIMEOUT.
     */
    private static TapServerReply readReply(TapTransport transport) throws IOException {
        try {
            String line;
            // Each line read gets its own REPLY_TIMEOUT, so a terminal that keeps sending
            // unrelated lines can hold this loop longer than 10 s. A null line means no line came
            // in time.
            while ((line = transport.getOneLineResponse(REPLY_TIMEOUT)) != null) {
                // Checked first, so a line that carries both the disconnect and an ACK is reported
                // as FAILED.
                if (line.contains(TapProtocolBytesString.RECEIVED_DISC_STR)) {
                    return TapServerReply.FAILED;
                }
                if (line.contains(TapProtocolBytesString.RECEIVED_ACK_STR)) {
                    return TapServerReply.ACK;
                }
                if (line.contains(TapProtocolBytesString.RECEIVED_NACK_STR)) {
                    return TapServerReply.NACK;
                }
                if (line.contains(TapProtocolBytesString.RECEIVED_RS_STR)) {
                    return TapServerReply.RS;
                }
            }
            return TapServerReply.TIMEOUT;
        } catch (UnsupportedCommOperationException e) {
            throw new IOException(e.getMessage());
        }
    }
}
