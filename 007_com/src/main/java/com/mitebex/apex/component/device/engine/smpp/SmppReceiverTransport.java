/*
 * Receiver-side SMPP transport. connect() binds as a receiver, stores the connection and starts
 * its enquire cycle. pollMessage waits up to the server's receive timeout for one PDU and answers
 * any request with its default response. It then copies a deliver_sm or data_sm body into a new
 * PDU on the caller's list, or disconnects on an unbind. Any exception during a poll is rethrown
 * as TransportUnrecoverableException.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;

import java.util.List;

public class SmppReceiverTransport extends AbstractSmppInboundTransport {
	
	/**
	 * Bind type name, used only in the debug line that connect writes.
	 */
	private static final String BIND_TYPE = decode(keyChars(""));
	
	@Override
	public void connect() {
		logDebug(LogMessages.SMPP_BIND_AS, BIND_TYPE);
		// A BindReceiver request makes this session a receive-only bind.
		SmppConnection smppConnection = doSmppConnection(new BindReceiver());
		// Stored before enquiring starts, so pollMessage, which returns at once while no
		// connection is set, can reach it.
		setConnection(smppConnection);
		smppConnection.startEnquire();
	}
	
	public void pollMessage(List<DeliverSM> deliverSMs, List<DataSM> dataSMs) throws TransportRecoverableException, TransportUnrecoverableException {
		// With no connection the poll does nothing, and both lists stay unchanged.
		if (getConnection() == null) {
			return;
		}
		logDebug(LogMessages.SMPP_POLLING_MESSAGE);
		try {
			PDU pdu = getConnection().getSmppSession().receive(getServer().getReceiveTimeout());
			// A null result or a non-request PDU is skipped and the lists stay unchanged.
			if (pdu != null && pdu.isRequest()) {
				logDebug(LogMessages.SMPP_IN_TRAIFIC, ((Request) pdu).debugString());
				Response response = ((Request) pdu).getResponse();
				logDebug(LogMessages.SMPP_OUT_TRAIFIC, response.debugString());
				// The response is sent before the command ID is checked, so every request,
				// including ones not handled below, is acknowledged.
				getConnection().getSmppSession().respond(response);
				
				// Accept incoming message if it comes and the command matches (5 = deliver_sm).
				if (pdu.getCommandId() == 5) {
					logDebug(LogMessages.SMPP_IN_INCOME_MSG);
					DeliverSM deliverSM = new DeliverSM();
					// Only the body is copied, so the list gets a fresh DeliverSM rather than the
					// PDU read from the session.
					deliverSM.setBody(pdu.getBody());
					deliverSMs.add(deliverSM);
					// Returning here means a single poll adds at most one message across both
					// lists.
					return;
				}
				// 259 = data_sm
				if (pdu.getCommandId() == 259) {
					logDebug(LogMessages.SMPP_IN_INCOME_MSG);
					DataSM dataSM = new DataSM();
					dataSM.setBody(pdu.getBody());
					dataSMs.add(dataSM);
					return;
				}
				
				// Handle unbind message (6 = unbind) if it comes from the provider/server.
				if (pdu.getCommandId() == 6) {
					logDebug(LogMessages.SMPP_IN_UNBOUND);
					// After an unbind the method falls through and returns normally.
					disconnect();
				}
			}	
		} catch (Exception e) {
			// Any failure in the try, including from respond or disconnect, leaves as
			// TransportUnrecoverableException, never as the recoverable type the signature also
			// declares.
			throw new TransportUnrecoverableException(e);
		}
	}

	// First step of decoding an encoded string constant.
	private static char[] keyChars(String text) {
		char[] chars = text.toCharArray();
		// Text shorter than two characters has its first char XORed with 6 before the cycle below.
		if (chars.length < 2) {
			chars[0] ^= 6;
		}
		return chars;
	}

	// Second step of decoding an encoded string constant.
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			// Position modulo 5 picks the key; for example, index 9 gives 9 % 5 = 4 and the
			// default key 6.
			switch (index % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 84;
					break;
				default:
					key = 6;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
