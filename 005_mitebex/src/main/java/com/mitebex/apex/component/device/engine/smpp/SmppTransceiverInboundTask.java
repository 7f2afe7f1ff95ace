/*
 * Runs the inbound side of an SMPP transceiver bind by polling its transport. Each poll waits a
 * short time for a PDU. When nothing arrives, the task sleeps before the next poll so that it does
 * not spin.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import org.smpp.TimeoutException;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.util.List;

/**
 * SMPP transceiver inbound task.
 */
public class SmppTransceiverInboundTask extends AbstractSmppInboundTask {
    public EngineTransport createEngineTransport()
    {
        // Supplies the transceiver transport, which pollMessage later casts back to this concrete
        // type.
        return new SmppTransceiverInboundTransport();
    }

    /**
     * Receive wait, in milliseconds, passed to each transport poll.
     */
    private long timeout = 500;
    /**
     * Pause, in milliseconds, after a poll that filled neither list.
     */
    private static long DEFAULT_POLL_INTERVAL = 10000;

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.device.engine.smpp.AbstractSmppInboundTask#pollMessage(java.util.List, java.util.List)
     */
    protected void pollMessage(List<DeliverSM> deliverSM, List<DataSM> dataSm)
    {
        SmppTransceiverInboundTransport transport = (SmppTransceiverInboundTransport)getEngineTransport();
        try
        {
            transport.pollMessage(deliverSM, dataSm, timeout);
            // Empty lists after a poll mean either that nothing arrived or that the transport
            // skipped a connection in use; both cases back off.
            if (dataSm.size() <= 0 && deliverSM.size() <= 0)
            {
                Thread.sleep(DEFAULT_POLL_INTERVAL);                
            }
        }
        /*
         * A timeout is only logged so that no TransportUnrecoverableException is thrown.
         * Caught exceptions are also logged by the ExceptionLogging aspect.
         */
        catch (TimeoutException e)
        {
        	logWarn(LogMessages.UNHANDLED_EXCEPTION_NO_PROTOCOL, new Object[]{e.getMessage()});
        }         
        catch (Exception e)
        {
            // Every other failure is fatal to the transport, including an InterruptedException
            // from the sleep.
            throw new TransportUnrecoverableException(e);
        }
    }

    /**
     * Nothing to release here; the connection belongs to the transport.
     */
    public void stop()
    {
    }
}
