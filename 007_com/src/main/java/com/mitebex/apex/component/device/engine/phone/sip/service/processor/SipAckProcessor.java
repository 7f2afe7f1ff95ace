package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.message.Request;

/**
 * Process an ACK request
 */
class SipAckProcessor extends SipProcessorAdaptor {

    /**
     * Constructor
     * 
     * @param context The <code>SipSessionContext</code> for the <code>SipService</code>
     */
    SipAckProcessor(SipSessionContext context) {
        super(context);
    }

    /**
     * Process an incoming ACK request. For a re-invited participant the remote
     * address of the call session is switched using the SDP from the ACK;
     * otherwise any SDP offer in the ACK is processed. The participant is then
     * set to CONNECTED, or to FAILED if an error occurs.
     */
    @Override
    public void processRequest(RequestEvent requestEvent) {
    	ServerTransaction transaction = extractTransaction(requestEvent);
        if (transaction == null) {
        	return;
        }
    	SipParticipantImpl participant = 
    		extractParticipant(transaction, "");
        if (participant == null) {
        	return;
        }
        
    	if (participant.getState() == SipParticipantState.RE_INVITED) {
            // Take the new SDP from the ACK body, if any
            Request request = requestEvent.getRequest();
            ContentLengthHeader contentLengthHeader = request.getContentLength();
            if (contentLengthHeader != null
                    && contentLengthHeader.getContentLength() > 0) {
                participant.setSdpDescription(new String(request.getRawContent()));
            }

            // Update the SIP channels.
            SipCallSession session = participant.getCall().getSession();
            try {
                session.switchRemoteAddress(participant.getSdpDescription());
                participant.setState(SipParticipantState.CONNECTED, getContext());
            } catch (Exception e) {
            	logError(LogMessages.SDP_PARSE_FAILED_1, new Object[] {participant.getCanonicalName(), e.getMessage()});
                participant.setState(SipParticipantState.FAILED, getContext());
            }
        } else {
            Request request = requestEvent.getRequest();
            ContentLengthHeader contentLengthHeader = request.getContentLength();
            try {
        		if (contentLengthHeader != null
    					&& contentLengthHeader.getContentLength() > 0) {
    				String sdpDescription = new String(request.getRawContent());
    				participant.setSdpDescription(sdpDescription);
    				SipCallSession session = participant.getCall().getSession();
    				session.processSdpOffer(participant, sdpDescription);
    			}

        		participant.setState(SipParticipantState.CONNECTED, getContext());
            } catch (Exception e) {
            	participant.setState(SipParticipantState.FAILED, getContext());
            	logError(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()});
        	}
        }
    }
}
