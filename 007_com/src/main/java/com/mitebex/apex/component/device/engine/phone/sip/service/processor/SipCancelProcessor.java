/*
 * Handles CANCEL requests in both directions through the session context held by the base class.
 * For an incoming CANCEL it finds the server transaction and the participant, answers the CANCEL
 * itself with 200 OK, and then sends 487 Request Terminated on the participant's initial server
 * transaction. After that it marks the participant DISCONNECTED, whether or not either send
 * succeeded. For responses to an outgoing CANCEL it finds the participant by dialog. A 200 or 487
 * leaves the state alone, a 401 or 407 is answered and resent in the dialog, and other responses
 * from 400 to 699 mark the participant FAILED.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Processes CANCEL requests.
 */
class SipCancelProcessor extends SipProcessorAdaptor {
    // texts kept in encoded form, restored when the class is loaded
    private static final String TEXT_0 = reveal("");
    private static final String TEXT_1 = reveal("");
    private static final String TEXT_2 = reveal("");
    private static final String TEXT_3 = reveal("");
    private static final String TEXT_4 = reveal("");
    private static final String TEXT_5 = reveal("");


    /**
     * Constructor.
     * @param context The SIP Stack context.
     */
    SipCancelProcessor(final SipSessionContext context) {
        super(context);
    }

    /**
     * Processes incoming CANCEL request. <br/>
     * If participant is found this method responses to CANCEL request with (200 OK)
     * and back to the participant it sends( 487 Request Terminated)
     *
     * @param requestEvent the request to process
     */
    @Override
    public void processRequest(final RequestEvent requestEvent) {
        // get server transaction.
        final ServerTransaction serverTransaction = this.extractTransaction(requestEvent);
        // Without a transaction the CANCEL is ignored, with no response and no state change.
        if (serverTransaction == null) {
            return;
        }

        //find participant relating to transaction in running session
        final SipParticipantImpl participant = this.extractParticipant(
                serverTransaction,
                TEXT_1);
        // An unknown participant ends processing before any response is sent.
        if (participant == null) {
            return;
        }

        // Respond with (200) OK
        try {
            final Request request = requestEvent.getRequest();
            // The 200 answers only the CANCEL transaction; the request being cancelled is answered
            // separately below.
            final Response response = this.getContext().getMessageFactory().createResponse(Response.OK, request);
            this.getContext().attachToTag(response, serverTransaction.getDialog());
            response.setHeader(this.getContext().getSipCommUserAgentHeader());
            serverTransaction.sendResponse(response);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] {TEXT_5, response.toString()});
        } catch (final Exception exception) {
            this.logError(LogMessages.SIP_SEND_RESPONSE_FAILED, new Object[] {TEXT_3, TEXT_1, exception.getMessage()});
            // This FAILED is not final: the method goes on to send the 487 and ends by setting
            // DISCONNECTED.
            participant.setState(SipParticipantState.FAILED,
                    this.getContext());
        }

        // Respond with (487) Request Terminated
        try {
            // The 487 must go on the participant's initial transaction, not on the CANCEL's
            // transaction, because that is the request being terminated.
            final Transaction initialTransaction = participant.getInitialTransaction();
            // Only a server-side initial transaction can carry a response. If the participant's
            // initial transaction is a client transaction, only a lookup error is logged and no
            // 487 is sent.
            if (initialTransaction instanceof ServerTransaction) {
                final ServerTransaction initialServerTransaction = (ServerTransaction) initialTransaction;
                // The 487 is built from the initial request, so it answers that request rather
                // than the CANCEL.
                final Request request2 = participant.getInitialTransaction().getRequest();
                final Response response2 = this.getContext().getMessageFactory().createResponse(Response.REQUEST_TERMINATED, request2);
                response2.setHeader(this.getContext().getSipCommUserAgentHeader());
                // The tag is taken from the participant's dialog, because the dialog of the
                // initial transaction is the one being closed.
                this.getContext().attachToTag(response2, participant.getDialog());
                initialServerTransaction.sendResponse(response2);
                this.logDebug(LogMessages.SIP_TRAFFIC, new Object[]{TEXT_5, response2.toString()});
            } else {
                this.logError(LogMessages.SIP_FIND_TRANS_FAILED, new Object[] {TEXT_1});
            }
        } catch (final Exception exception) {
            // A failed 487 is only logged; the participant is still marked DISCONNECTED
            // afterwards.
            this.logError(
                    LogMessages.SIP_SEND_RESPONSE_FAILED,
                    new Object[] {TEXT_4, TEXT_2, exception.getMessage()});
        }

        // mark participant as disconnected:
        participant.setState(SipParticipantState.DISCONNECTED,
                this.getContext());
    }

    /**
     * Processes responses to outgoing CANCEL requests. <br/>
     * Produces a warning and exits if the participant of the response is unknown.
     * Answers authentication challenges and marks the participant as failed
     * on error responses (400 to 699).
     *
     * @param responseEvent the response to process
     */
    @Override
    public void processResponse(final ResponseEvent responseEvent) {
        final ClientTransaction transaction = responseEvent.getClientTransaction();
        final Response response = responseEvent.getResponse();
        // The provider that delivered the response is passed on to the challenge handler.
        final SipProvider sipProvider = (SipProvider) responseEvent.getSource();
        final SipSessionContext context = this.getContext();
        final SipParticipantImpl participant = context
                .getActiveCallsRepository()
                .findCallParticipant(transaction.getDialog());

        // produce warning if participant wasn't found - and exit processor
        if (participant == null) {
            this.logWarn(
                    LogMessages.SIP_UNKNOWN_PARTI,
                    new Object[] {TEXT_1});
            return;
        }

        //successful responses to outgoing CANCEL:
        switch (response.getStatusCode()) {
            // A 200 to our CANCEL needs no state change here.
            case Response.OK:
                break;
            case Response.UNAUTHORIZED:
            case Response.PROXY_AUTHENTICATION_REQUIRED:
                // challenged:
                try {
                    final ClientTransaction tx = context.getSipSecurityManager().handleChallenge(
                            response,
                            transaction,
                            sipProvider);
                    final Dialog dialog = participant.getDialog();
                    // The transaction returned for the answered challenge is resent through the
                    // participant's dialog.
                    dialog.sendRequest(tx);
                    // Returning here keeps the state unchanged while the next response is awaited.
                    return;
                } catch (final Exception exception) {
                    this.logError(LogMessages.SIP_SEND_REQUEST_FAILED,
                            new Object[] {TEXT_0, exception.getMessage()});
                    // If the challenge cannot be answered or resent, the participant is marked
                    // FAILED.
                    participant.setState(SipParticipantState.FAILED, context);
                }
                break;
            // A 487 received here is accepted without any state change.
            case Response.REQUEST_TERMINATED:
                break;
            default:
                // not challenged and request terminated:
                if (response.getStatusCode() == Response.REQUEST_TERMINATED) {

                    this.logError(LogMessages.SIP_REQUEST_TERMINATED,
                            new Object[] {response.getStatusCode(), response.getReasonPhrase()});

                    return;
                }
                // not challenged: error if >= 400 && < 700
                if (response.getStatusCode() >= 400 && response.getStatusCode() < 700) {

                    this.logError(LogMessages.SIP_ERROR_SIGNAL, new Object[] {response.getStatusCode(), response.getReasonPhrase()});
                    participant.setState(SipParticipantState.FAILED, this.getContext());
                }
        }
    }

    /**
     * Restores a text stored in encoded form.
     */
    private static String reveal(final String encoded) {
        // Each character is XORed with one of five keys, chosen by its index modulo 5, and the
        // result is interned so equal texts share one instance.
        final char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x18;
        }
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
