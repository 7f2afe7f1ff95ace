/*
 * Transceiver-bound SMPP connection that receives at most one PDU per poll call, answers it, and
 * sorts deliver_sm and data_sm bodies into the caller's lists. connect binds as a transceiver and
 * stores the session, which pollMessage then checks out and back in around each receive. While the
 * session is seen in use, polls are skipped for up to one minute, tracked by lastFailedTryTime;
 * after that, polling goes ahead regardless.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import org.smpp.NotSynchronousException;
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
     * Time in milliseconds when the session was first found in use; 0 means no wait is running.
     */
    private long lastFailedTryTime = 0;

    private static long DEFAULT_MAX_TRY_INTERVAL = 60 * 1000;
    private static final String bindAsName = "";
    @Override
    public void connect() {
        SmppDeviceEngine smppEng = (SmppDeviceEngine) getDeviceEngine();
        //#Connecting, get a session from connection pool
        logDebug(LogMessages.SMPP_BIND_AS, new Object[]{bindAsName});
        BindTransciever bp = new BindTransciever();
        SmppConnection session = this.doSmppConnection(bp);
        // Stored first so that pollMessage can find it; pollMessage returns at once while no
        // connection is set.
        setConnection(session);
        smppEng.getConnectionManager().addAndRemoveInvalidConnection(session);
        session.startEnquire();
    }

    public void pollMessage(List<DeliverSM> incomingDeliverSm, List<DataSM> incomingDataSm, long timeout) throws org.smpp.TimeoutException, PDUException, NotSynchronousException, IOException, WrongSessionStateException, NotEnoughDataInByteBufferException,
            TerminatingZeroNotFoundException {
        SmppConnection session = getConnection();
        if (session == null) return;
        synchronized (session) {
            if (session.isInUsed()) {
                if (getLastFailedTryTime() == 0) {
                    setLastFailedTryTime(System.currentTimeMillis());
                }
                // Example: if the session is first seen busy at time t, polls return without
                // receiving until t+60000 ms; after that the check falls through and checkOut is
                // tried.
                if (System.currentTimeMillis() - getLastFailedTryTime() < DEFAULT_MAX_TRY_INTERVAL) {
                    return;
                }
            }
        }
        try {
            session.checkOut();
            logDebug(LogMessages.SMPP_POLLING_MESSAGE,new Object[0]);
            //Reset failed try time
            setLastFailedTryTime(0);

            // The receiver's queue wait is set to the poll timeout only for this receive and put
            // back afterwards, so its earlier setting applies again after the poll.
            long oldQueueTimeout = getConnection().getSmppSession().getReceiver()
                .getQueueWaitTimeout();
            // set receive timeout to the desired value
            getConnection().getSmppSession().getReceiver()
                .setQueueWaitTimeout(timeout);

            // receive the request
            PDU request = getConnection().getSmppSession()
                .receive(timeout);

            // reset the receive timeout to its previous value
            getConnection().getSmppSession().getReceiver()
                .setQueueWaitTimeout(oldQueueTimeout);
            // A null result means nothing arrived within the timeout; responses go out only for
            // requests, and before any message is queued.
            if ((request != null) && request.isRequest()) {
                logDebug(LogMessages.SMPP_IN_TRAIFIC, new Object[]{((Request) request).debugString()});
                // create appropriate response for the request
                Response response = ((Request) request).getResponse();
                logDebug(LogMessages.SMPP_OUT_TRAIFIC, new Object[]{response.debugString()});
                // send the response back
                getConnection().getSmppSession().respond(response);

                // Command id 5 is deliver_sm; its body is copied into a fresh DeliverSM for the
                // caller.
                if (request.getCommandId() == 5) {
                    logDebug(LogMessages.SMPP_IN_INCOME_MSG,new Object[0]);
                    DeliverSM dsm = new DeliverSM();
                    dsm.setBody(request.getBody());
                    incomingDeliverSm.add(dsm);
                }

                // 259 (0x103) is data_sm, handled the same way with a DataSM.
                if (request.getCommandId() == 259) {
                    logDebug(LogMessages.SMPP_IN_INCOME_MSG,new Object[0]);
                    DataSM dsm = new DataSM();
                    dsm.setBody(request.getBody());
                    incomingDataSm.add(dsm);
                }

                // 6 is unbind: the response has already been sent, then the connection is dropped.
                if (request.getCommandId() == 6) {
                    logDebug(LogMessages.SMPP_IN_UNBOUND,new Object[0]);
                    //need to disconnect
                    disconnect();
                }

            }

        } finally {
            //# Release session
            session.checkIn();
        }
    }

    private long getLastFailedTryTime() {
        return lastFailedTryTime;
    }

    private void setLastFailedTryTime(long lastFailedTryTime) {
        this.lastFailedTryTime = lastFailedTryTime;
    }
}
