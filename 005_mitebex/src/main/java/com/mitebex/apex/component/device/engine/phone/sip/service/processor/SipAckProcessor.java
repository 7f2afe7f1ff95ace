/*
 * Handles a SIP ACK for the participant looked up through the request's server transaction, doing
 * nothing if either lookup yields null. For a participant in RE_INVITED state, the ACK completes a
 * re-invite: any body replaces the stored SDP, and the call session switches its remote address to
 * that SDP. For any other state, a non-empty body is stored and passed to the session as an SDP
 * offer. Either way the participant moves to CONNECTED on success, or to FAILED with an error
 * logged if the session throws.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.foundation.log.ExceptionLogging;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.message.Request;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

class SipAckProcessor extends SipProcessorAdaptor {
    /**
     * Join point handed to the exception-logging hook in both catch blocks.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] STRINGS;

    SipAckProcessor(SipSessionContext context) {
        super(context);
    }

    public void processRequest(RequestEvent requestEvent) {
        ServerTransaction serverTransaction = this.extractTransaction(requestEvent);
        if(serverTransaction != null) {
            SipParticipantImpl participant = this.extractParticipant(serverTransaction, STRINGS[0]);
            if(participant != null) {
                if(participant.getState() == SipParticipantState.RE_INVITED) {
                    Request reInviteRequest = requestEvent.getRequest();
                    ContentLengthHeader contentLengthHeader = reInviteRequest.getContentLength();
                    // Only a Content-Length header above zero causes the body to be read;
                    // otherwise the previously stored SDP is used for the address switch.
                    if(contentLengthHeader != null && contentLengthHeader.getContentLength() > 0) {
                        // Decodes the body bytes with the platform default charset.
                        String sdp = new String(reInviteRequest.getRawContent());
                        participant.setSdpDescription(sdp);
                    }

                    SipCallSession session = participant.getCall().getSession();

                    try {
                        session.switchRemoteAddress(participant.getSdpDescription());
                        participant.setState(SipParticipantState.CONNECTED, this.getContext());
                        // Returning here keeps a re-invite ACK from also running the offer
                        // handling below.
                        return;
                    } catch (Exception ex) {
                        ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
                        this.logError(LogMessages.SDP_PARSE_FAILED_1, new Object[]{participant.getCanonicalName(), ex.getMessage()});
                        // Here the error is logged before the FAILED transition; the other branch
                        // sets FAILED first.
                        participant.setState(SipParticipantState.FAILED, this.getContext());
                        return;
                    }
                }

                Request request = requestEvent.getRequest();
                ContentLengthHeader contentLength = request.getContentLength();

                try {
                    // An ACK with no body moves the participant to CONNECTED without any offer
                    // processing.
                    if(contentLength != null && contentLength.getContentLength() > 0) {
                        String sdpOffer = new String(request.getRawContent());
                        participant.setSdpDescription(sdpOffer);
                        participant.getCall().getSession().processSdpOffer(participant, sdpOffer);
                    }

                    // Reached only if storing and processing the offer did not throw.
                    participant.setState(SipParticipantState.CONNECTED, this.getContext());
                } catch (Exception ex) {
                    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, ajc$tjp_0);
                    participant.setState(SipParticipantState.FAILED, this.getContext());
                    this.logError(LogMessages.SIP_EXCEPTION, new Object[]{ex.getMessage()});
                }

            }
        }
    }

    // Single-character constants get an extra XOR before the main decoding pass.
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 0x39;
        }
        return chars;
    }

    // Reverses the rolling five-key XOR applied to string constants.
    private static String decode(char[] chars) {
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interned so equal decoded constants share one instance.
        return new String(chars).intern();
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Fills the string table and builds the join point used by the logging hook; the class
        // name for the factory is loaded by reflection.
        try {
            String[] strings = new String[3];
            strings[0] = decode(prepare(""));
            strings[1] = decode(prepare(""));
            strings[2] = decode(prepare(""));
            STRINGS = strings;
            Factory factory = new Factory(STRINGS[2], Class.forName(STRINGS[1]));
            ajc$tjp_0 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")), STRINGS[1], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 52);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so class initialization fails with the
            // real cause.
            throw sneakyThrow(thrown);
        }
    }
}
