/*
 * Inbound SMPP task tied to a receiver transport. It builds an SmppReceiverTransport and forwards
 * each poll to it, which may add a deliver_sm or data_sm to the lists its caller supplies; stop()
 * does nothing.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.engine.EngineTransport;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.util.List;

public class SmppReceiverTask extends AbstractSmppInboundTask {

	@Override
	public EngineTransport createEngineTransport() {
		return new SmppReceiverTransport();
	}
	
	/**
	 * The cast succeeds only while the current transport is an SmppReceiverTransport, the type
	 * that createEngineTransport builds.
	 */
	@Override
	protected void pollMessage(List<DeliverSM> deliverSMs, List<DataSM> dataSMs) {
		((SmppReceiverTransport) getEngineTransport()).pollMessage(deliverSMs, dataSMs);
	}

	@Override
	public void stop() {
		// Not Used
	}
	
}
