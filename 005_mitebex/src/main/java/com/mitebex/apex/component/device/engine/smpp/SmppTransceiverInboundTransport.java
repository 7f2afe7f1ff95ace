/*
 * Binds to the SMSC as a transceiver and pulls incoming PDUs from the shared connection. connect
 * must run first; until then pollMessage finds no connection and returns. Each poll receives at
 * most one PDU and acknowledges it with its default response. DELIVER_SM and DATA_SM bodies are
 * copied into the caller's lists, while UNBIND disconnects. Polling yields to a connection that is
 * busy sending, but only for a limited time.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import org.smpp.Data;
import org.smpp.NotSynchronousException;
import org.smpp.TimeoutException;
import org.smpp.WrongSessionStateException;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.TerminatingZeroNotFoundException;

import java.io.IOException;
import java.util.List;

public class SmppTransceiverInboundTransport extends AbstractSmppInboundTransport {
    /**
     * Longest time, in milliseconds, that polling waits for a busy connection before it polls
     * anyway.
     */
    private static long DEFAULT_MAX_TRY_INTERVAL = 60000;
    /**
     * Time when polling first found the connection in use; 0 means no wait is in progress.
     */
    private long lastFailedTryTime = 0;
    private static final String BIND_AS_ARG;

    static {
        BIND_AS_ARG = decode("");
    }

    public void connect() {
        SmppDeviceEngine engine = (SmppDeviceEngine) getDeviceEngine();
        logDebug(LogMessages.SMPP_BIND_AS, new Object[]{BIND_AS_ARG});

        BindTransciever bindTransceiver = new BindTransciever();

        // The bind PDU decides the session type; the resulting connection is stored before it is
        // registered and kept alive.
        SmppConnection connection = doSmppConnection(bindTransceiver);
        setConnection(connection);

        // Registers the new connection with the engine's manager, which also drops connections it
        // finds invalid.
        engine.getConnectionManager().addAndRemoveInvalidConnection(connection);

        // Starts the keep-alive enquiries only after the connection is stored and registered.
        connection.startEnquire();
    }

    public void pollMessage(List<DeliverSM> deliverSM, List<DataSM> dataSm, long timeout)
            throws TimeoutException, PDUException, 
            NotSynchronousException, IOException, WrongSessionStateException,
            NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException {
        SmppConnection connection = getConnection();
        // Returns without a connection, before connect or after a failed one, leaving both lists
        // unchanged.
        if (connection == null) {
        	return;
        }
        synchronized (connection) {
            if (connection.isInUsed()) {
                // Records only the first skip, so the wait is measured from when the connection
                // first became busy.
                if (getLastFailedTryTime() == 0) {
                    setLastFailedTryTime(System.currentTimeMillis());
                }

                // For example, if the first skip is at t=0, polls at 30s still return, but a poll
                // at 61s goes on to receive even though the connection is still busy.
                if ((System.currentTimeMillis() - getLastFailedTryTime()) < DEFAULT_MAX_TRY_INTERVAL) {
                    // Since this connection is in active sending, will skip this
                    // method to cease polling action
                    return;
                }
            }
        }

        try {
            // Checked out for the whole receive and always checked back in by the finally block
            // below.
            connection.checkOut();
            logDebug(LogMessages.SMPP_POLLING_MESSAGE, new Object[0]);
            // Clears the busy-wait clock so that the next busy period starts a new 60-second
            // window.
            setLastFailedTryTime(0);
            long originTimeout = getConnection().getSmppSession().getReceiver().getQueueWaitTimeout();
            // Swaps in the short poll timeout for this receive only and restores the session's own
            // value afterwards.
            getConnection().getSmppSession().getReceiver().setQueueWaitTimeout(timeout);

            PDU pdu = getConnection().getSmppSession().receive(timeout);

            getConnection().getSmppSession().getReceiver().setQueueWaitTimeout(originTimeout);
            
            if (pdu != null && pdu.isRequest()) {
                logDebug(LogMessages.SMPP_IN_TRAIFIC, new Object[]{((Request) pdu).debugString()});
                // The response is sent before the PDU is handed on, so the SMSC is acknowledged
                // even if later processing fails.
                Response resp = ((Request) pdu).getResponse();
                logDebug(LogMessages.SMPP_OUT_TRAIFIC, new Object[]{resp.debugString()});
                getConnection().getSmppSession().respond(resp);

                if (pdu.getCommandId() == Data.DELIVER_SM) {
                    logDebug(LogMessages.SMPP_IN_INCOME_MSG, new Object[0]);
                    // Copies only the body into a new DeliverSM, and the caller reads the message
                    // from that copy.
                    DeliverSM dsm = new DeliverSM();
                    dsm.setBody(pdu.getBody());
                    deliverSM.add(dsm);
                }
                if (pdu.getCommandId() == Data.DATA_SM) {
                    logDebug(LogMessages.SMPP_IN_INCOME_MSG, new Object[0]);
                    DataSM dsm = new DataSM();
                    dsm.setBody(pdu.getBody());
                    dataSm.add(dsm);
                }
                // An UNBIND from the SMSC disconnects this transport, after its response has
                // already been sent.
                if (pdu.getCommandId() == Data.UNBIND) {
                    logDebug(LogMessages.SMPP_IN_UNBOUND, new Object[0]);
                    // push engine into disconnect status
                    disconnect();
                }
            }
        } finally {
            // Checks in the local reference taken at the start, even when receive or respond
            // throws.
            connection.checkIn();
        }
    }

	private long getLastFailedTryTime() {
		return lastFailedTryTime;
	}

	private void setLastFailedTryTime(long lastFailedTryTime) {
		this.lastFailedTryTime = lastFailedTryTime;
	}

    // the bind type name is stored xor-encoded
    private static String decode(String encoded) {
        // XORs each character with one of five fixed keys, chosen in turn by the index mod 5, and
        // interns the result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 49;
                break;
            case 1:
                key = 38;
                break;
            case 2:
                key = 71;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 62;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
