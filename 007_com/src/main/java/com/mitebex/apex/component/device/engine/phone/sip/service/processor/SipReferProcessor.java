/*
 * Handles SIP responses to a REFER sent on a call dialog, finding the call participant through the
 * active calls repository by the response's dialog. A 202 Accepted either completes a disconnect
 * already queued for the participant or records REFER_ACCEPTED in its state buffer. 401 and 407
 * challenges are answered by resending the request through the session's security manager. Error
 * codes from 400 to 699, except 487, return the participant to CONNECTED and mark the refer as
 * failed.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.SipProvider;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Response;

/**
 * Package-private; the session context passed in supplies the calls repository, security manager,
 * header factory and CSeq counter used below.
 */
class SipReferProcessor extends SipProcessorAdaptor {
    // Encoded string table, decoded once on class load
    private static final String[] STRINGS;

    static {
        String[] strings = new String[4];
        strings[0] = decode(unmask(""));
        strings[1] = decode(unmask(""));
        strings[2] = decode(unmask(""));
        strings[3] = decode(unmask(""));
        STRINGS = strings;
    }

    SipReferProcessor(SipSessionContext context) {
        super(context);
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        // Without a client transaction there is no dialog to match a participant against, so the
        // response is ignored.
        if (clientTransaction == null) {
            return;
        }
        final SipParticipantImpl participant = getContext().getActiveCallsRepository().
                findCallParticipant(clientTransaction.getDialog());

        if (participant == null) {
            logWarn(LogMessages.SIP_UNKNOWN_PARTI, STRINGS[0]);
        } else {
            Response response = responseEvent.getResponse();
            SipProvider sipProvider = (SipProvider) responseEvent.getSource();
            switch (response.getStatusCode()) {
                case Response.ACCEPTED:
                    // A disconnect already in the buffer takes precedence over the transfer: the
                    // participant moves to DISCONNECTED and handling stops.
                    if (participant.getClonedStateBuffer().contains(SipParticipantState.DISCONNECTED)) {
                        participant.setState(SipParticipantState.DISCONNECTED, getContext());
                        return;
                    }
                    participant.appendStateToBuffer(SipParticipantState.REFER_ACCEPTED);
                    // The break falls through to the status checks below; 202 is under 400, so the
                    // method ends there without logging.
                    break;
                case Response.PROXY_AUTHENTICATION_REQUIRED:
                case Response.UNAUTHORIZED:
                    processAuthenticationChallenge(participant, clientTransaction, response, sipProvider, getContext());
                    // Returning here keeps challenges out of the error branch, although 401 and
                    // 407 lie in the 400–699 range.
                    return;
            }

            // 487 is only logged; the participant's state is left unchanged.
            if (response.getStatusCode() == Response.REQUEST_TERMINATED) {
                logError(LogMessages.SIP_REQUEST_TERMINATED, response.getStatusCode(), response.getReasonPhrase());
                return;
            }

            // Codes below 400, such as 180 or 302, and codes of 700 or more end here without any
            // state change.
            if (response.getStatusCode() < 400 || response.getStatusCode() >= 700) {
                return;
            }

            logError(LogMessages.SIP_ERROR_SIGNAL, response.getStatusCode(), response.getReasonPhrase());
            // The participant is looked up again by dialog; if none matches, only the log entry
            // remains.
            SipParticipantImpl participantImpl = getContext().getActiveCallsRepository().
                    findCallParticipant(clientTransaction.getDialog());
            if (participantImpl != null) {
                // Returning to CONNECTED keeps the call with the original party, while the
                // referFailed flag records the failed transfer.
                participantImpl.setState(SipParticipantState.CONNECTED, getContext());
                participantImpl.setReferFailed(true);
            }
        }
    }

    /**
     * Has the security manager build a new client transaction for the challenged request, rebinds
     * the participant to it and sends it with a fresh CSeq.
     */
    void processAuthenticationChallenge(SipParticipantImpl participant, ClientTransaction clientTransaction,
                                        Response response, SipProvider sipProvider, SipSessionContext context) {
        try {
            ClientTransaction challengeTransaction = 
                    context.getSipSecurityManager().handleChallenge(response, clientTransaction, sipProvider);

            // Rebinding dialog, transaction and provider lets later responses to the retried
            // request be matched to this participant.
            if (participant != null) {//set the new transaction
                participant.setDialog(challengeTransaction.getDialog());
                participant.setInitialTransaction(challengeTransaction);
                participant.setSipProvider(sipProvider);
            }

            // The new sequence number is one above the challenged response's, so 5 becomes 6;
            // without a CSeq header the context's next counter value is used.
            CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(STRINGS[1]);
            if (cseqHeader != null) {
                cseqHeader = context.getHeaderFactory().createCSeqHeader(cseqHeader.getSeqNumber() + 1, STRINGS[0]);
            } else {
                cseqHeader = context.getHeaderFactory().createCSeqHeader(context.getNextCSeqValue(), STRINGS[0]);
            }
            // The header is replaced before sending, so the retry does not reuse the challenged
            // request's sequence number.
            challengeTransaction.getRequest().setHeader(cseqHeader);
            
            challengeTransaction.sendRequest();
            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[3], challengeTransaction.getRequest().toString());
        } catch (Exception e) {
            logError(LogMessages.SIP_SEND_REQUEST_FAILED, STRINGS[2], e.getMessage());
            participant.setState(SipParticipantState.FAILED, context);
        }
    }

    // Single-character strings get their first char pre-masked
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        // A one-character input is XORed with 0x15 here and again in decode with the index-0 key
        // 69; longer inputs skip this step.
        if (chars.length == 1) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    // XORs each char with a repeating five-value key
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled canonical instance of the decoded text.
        return new String(chars).intern();
    }
}
