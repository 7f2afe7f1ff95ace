/*
 * Implements the receiving side of an SMPP link. connect() binds as a receiver through the
 * inherited doSmppConnection, stores the connection and then starts enquire handling on it.
 * pollMessage() does one receive bounded by the server's receive timeout and answers any request
 * with its default response. It then copies deliver_sm and data_sm bodies into the caller's lists
 * and disconnects on unbind. It does nothing until connect() has stored a connection.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import org.smpp.Data;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;

import java.util.List;

public class SmppReceiverTransport extends AbstractSmppInboundTransport {

	private static final String BIND_TYPE = decode("");

	@Override
	public void connect() {
	    this.logDebug(LogMessages.SMPP_BIND_AS, new Object[] { BIND_TYPE });
		SmppConnection connection = doSmppConnection(new BindReceiver());
		setConnection(connection);
		// Enquire handling starts only after setConnection, so getConnection already returns this
		// connection.
		connection.startEnquire();
	}

	public void pollMessage(List<DeliverSM> smses, List<DataSM> sessms) throws TransportRecoverableException, TransportUnrecoverableException {
        // With no connection, the method returns at once and leaves both lists untouched.
        if (getConnection() == null) {
            return;
        }
        
        logDebug(LogMessages.SMPP_POLLING_MESSAGE, new Object[0]);

        PDU in = null;
        
        try {
        	in = getConnection().getSmppSession().receive(getServer().getReceiveTimeout());
		
	        if (in != null && in.isRequest()) {
	            
	            this.logDebug(LogMessages.SMPP_IN_TRAIFIC, new Object[] { ((Request) in).debugString() });
	            
	            Response r = ((Request) in).getResponse();
	            
                this.logDebug(LogMessages.SMPP_OUT_TRAIFIC, new Object[] { r.debugString() });
	            
	          	// Every request is answered before it is classified, including unbind and command
	          	// IDs that are not handled below.
	          	getConnection().getSmppSession().respond(r);
	          	
	          	if (in.getCommandId() == Data.DELIVER_SM) {
	          		this.logDebug(LogMessages.SMPP_IN_INCOME_MSG, new Object[0]);
	          		
	          		// Only the body is copied into a new PDU, so the header of the added object is
	          		// its own, not the received one's.
	          		DeliverSM sms = new DeliverSM();
	          		sms.setBody(in.getBody());
	          		smses.add(sms);
	          	}
	          	
	          	if (in.getCommandId() == Data.DATA_SM) {
	          		this.logDebug(LogMessages.SMPP_IN_INCOME_MSG, new Object[0]);
	          		
	          		DataSM sms = new DataSM();
	          		sms.setBody(in.getBody());
	          		sessms.add(sms);
	          	}
	          	
	            if (in.getCommandId() == Data.UNBIND) {
                    this.logDebug(LogMessages.SMPP_IN_UNBOUND, new Object[0]);
	                // Disconnect comes after respond, so the unbind response is sent while the
	                // session is still open.
	                disconnect();
	            }
	        }
        } catch (Exception e) {
			throw new TransportUnrecoverableException(e);
		}
	}

	// Restores an obfuscated string constant
	private static String decode(String encoded) {
		// This uses the same position-mod-5 XOR scheme as the other decode methods, but with its
		// own five keys and its own single-character pre-XOR.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6b;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 107;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
