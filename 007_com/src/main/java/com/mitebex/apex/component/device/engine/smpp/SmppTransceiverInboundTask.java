/*
 * Inbound task for a transceiver SMPP binding: it creates a SmppTransceiverInboundTransport and,
 * on each poll, asks it for one incoming PDU, filling the given deliver_sm and data_sm lists.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.util.List;

public class SmppTransceiverInboundTask extends AbstractSmppInboundTask {
    /**
     * Receive wait in milliseconds passed to the transport on each poll.
     */
    private long timeout = 500;

    private static long DEFAULT_POLL_INTERVAL = 10000;

    @Override
    public EngineTransport createEngineTransport() {
        return new SmppTransceiverInboundTransport();
    }

    @Override
    protected void pollMessage(List<DeliverSM> incomingDeliverSm, List<DataSM> incomingDataSm) {
        SmppTransceiverInboundTransport tranceiver = (SmppTransceiverInboundTransport) getEngineTransport();
        try {
            //Wait for time out
            tranceiver.pollMessage(incomingDeliverSm, incomingDataSm, timeout);
            // When both lists are still empty, the task pauses 10 seconds before the caller polls
            // again.
            if (incomingDataSm.size() <= 0 && incomingDeliverSm.size() <= 0) {
                Thread.sleep(DEFAULT_POLL_INTERVAL);
            }
        } catch (org.smpp.TimeoutException e) {
            //log it only
            logWarn(LogMessages.UNHANDLED_EXCEPTION_NO_PROTOCOL, new Object[]{e.getMessage()});
        } catch (Exception e) {
            // Any failure other than an SMPP receive timeout, which is only logged, is rethrown as
            // unrecoverable.
            throw new TransportUnrecoverableException(e);
        }
    }

    @Override
    public void stop() {
    }
}
