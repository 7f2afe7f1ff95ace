/*
 * Handles BYE requests in both directions, working through the session context that the base class
 * holds. For an incoming BYE it gets the server transaction and the participant through the
 * base-class helpers, answers with 200 OK, and then moves the participant to DISCONNECTED. That
 * move is deferred while a REFER is pending and has not yet been accepted. For responses to an
 * outgoing BYE it finds the participant by the transaction's dialog. A 200 marks the participant
 * DISCONNECTED, a 401 or 407 is answered and resent in the dialog, and other final errors mark it
 * FAILED.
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
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Used for processing
 * BYE requests.
 */
class SipByeProcessor extends SipProcessorAdaptor {
    // texts kept in encoded form, restored when the class is loaded
    private static final String TEXT_0 = reveal("");
    private static final String TEXT_1 = reveal("");
    private static final String TEXT_2 = reveal("");
    private static final String TEXT_3 = reveal("");
    private static final String TEXT_4 = reveal("");


    /**
     * Constructor.
     * @param context The SIP Stack context.
     */
    SipByeProcessor(final SipSessionContext context) {
        super(context);
    }

    /**
     * Used for processing SIP Request
     * <br>i.e. handles BYE request.
     * @param requestEvent Incoming request event
     */
    @Override
    public void processRequest(final RequestEvent requestEvent) {
        // When the helper yields no transaction, the BYE is dropped without a response or any
        // state change.
        final ServerTransaction serverTransaction = this.extractTransaction(requestEvent);
        if (serverTransaction == null) {
            return;
        }

        //find participant relating to the transaction in the running session
        final SipParticipantImpl participant = this.extractParticipant(
                serverTransaction,
                TEXT_0);
        // An unknown participant ends processing here, so no 200 is sent for this BYE.
        if (participant == null) {
            return;
        }

        // send 200 response to call being hung up
        final Request request = requestEvent.getRequest();
        Response response = null;
        try {
            // The 200 is built from the incoming request, and then tagged against the
            // transaction's dialog and given the user agent header before it is sent.
            response = this.getContext().getMessageFactory().createResponse(Response.OK, request);
            this.getContext().attachToTag(response, serverTransaction.getDialog());
            response.setHeader(this.getContext().getSipCommUserAgentHeader());
        } catch (final Exception exception) {
            this.logError(LogMessages.SIP_SEND_RESPONSE_FAILED,
                    new Object[] {TEXT_2, TEXT_0, exception.getMessage()});
            // If building the response fails, nothing is sent and the participant keeps its
            // current state, because the method returns before the state update.
            return;
        }

        try {
            // A failure to send is only logged, and execution goes on to the state update, so
            // local teardown still happens when the 200 cannot be delivered.
            serverTransaction.sendResponse(response);
            this.logDebug(LogMessages.SIP_TRAFFIC,
                    new Object[] {TEXT_1, response.toString()});
        } catch (final Exception exception) {
            this.logError(
                    LogMessages.SIP_SEND_RESPONSE_FAILED,
                    new Object[]{TEXT_3, TEXT_0, exception.getMessage()});
        }

        // if the leg gets hung up while in the background do bookkeeping 
        if (participant.getState() == SipParticipantState.REFERRING) {

            // Example: with the state REFERRING and REFER_ACCEPTED in the buffer, the participant
            // becomes DISCONNECTED at once. Without REFER_ACCEPTED, DISCONNECTED is only appended
            // to the buffer and the state stays REFERRING.
            if (participant.getClonedStateBuffer().contains(SipParticipantState.REFER_ACCEPTED)) {
                participant.setState(SipParticipantState.DISCONNECTED, this.getContext());
            } else {
                participant.appendStateToBuffer(SipParticipantState.DISCONNECTED);
            }
        } else {
            // Every state other than REFERRING goes straight to DISCONNECTED.
            participant.setState(SipParticipantState.DISCONNECTED, this.getContext());
        }
    }

    /**
     * Used for processing SIP Responses.
     * @param responseEvent SIP response event
     */
    @Override
    public void processResponse(final ResponseEvent responseEvent) {
        final ClientTransaction transaction = responseEvent.getClientTransaction();
        final Response response = responseEvent.getResponse();
        // The event source is the provider that delivered the response; the challenge handler
        // needs it to answer on the same stack.
        final SipProvider sipProvider = (SipProvider) responseEvent.getSource();
        final SipSessionContext context = this.getContext();
        final SipParticipantImpl participant = context
                .getActiveCallsRepository()
                .findCallParticipant(transaction.getDialog());

        // unknown participant:
        if (participant == null) {
            this.logWarn(
                    LogMessages.SIP_UNKNOWN_PARTI,
                    new Object[] {TEXT_0});
            return;
        }

        //successful response, hangup completed:
        switch (response.getStatusCode()) {
            // A 200 to our BYE completes the hangup.
            case Response.OK:
                participant.setState(SipParticipantState.DISCONNECTED,
                        context);
                break;

            // challenged:
            case Response.PROXY_AUTHENTICATION_REQUIRED:
            case Response.UNAUTHORIZED:
                try {
                    // The security manager returns a client transaction for the answered
                    // challenge, and that transaction is sent through the participant's own
                    // dialog.
                    final ClientTransaction tx = context.getSipSecurityManager().handleChallenge(
                            response,
                            transaction,
                            sipProvider);
                    final Dialog dialog = participant.getDialog();
                    dialog.sendRequest(tx);
                    // After a successful resend the state is left unchanged while the next
                    // response is awaited.
                    break;
                } catch (final Exception exception) {
                    this.logError(LogMessages.SIP_SEND_REQUEST_FAILED,
                            new Object[] {TEXT_4, exception.getMessage()});
                    // If the challenge cannot be answered or resent, the call is treated as
                    // failed.
                    participant.setState(SipParticipantState.FAILED, context);
                }
                break;
            // not challenged: error if >= 400 && < 700, except 487
            default:
                // Example: 486 gives FAILED, while 487, any 1xx, and 302 (below 400) leave the
                // state unchanged.
                if (response.getStatusCode() >= 400 && response.getStatusCode() < 700
                        && response.getStatusCode() != Response.REQUEST_TERMINATED) {
                    this.logError(LogMessages.SIP_ERROR_SIGNAL, new Object[]{response.getStatusCode(), response.getReasonPhrase()});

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
            chars[0] ^= 0x58;
        }
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
