/*
 * Routes INVITE traffic for one SIP session. Incoming requests that have a server transaction go
 * to a SipInviteRequestProcessor. Responses are sent by status code to a
 * SipInviteResponseProcessor, and both helpers reuse the context held by the base adaptor. Trying,
 * ringing, session progress, OK, authentication challenges, request terminated and busy each have
 * their own handler. Other codes from 400 to 699 are logged, and the dialog's participant, if one
 * is found, is set to FAILED. One instance of each helper is created per processor and kept for
 * its lifetime.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.message.Response;

/**
 * This request/response node in the chain of responsibility processes
 * invite requests for:
 *  - initializing the calls and dialogs when inviting
 *  - signaling the further progress
 *  - finally asnwering and ACKnowledgeing
 *
 */
class SipInviteProcessor extends SipProcessorAdaptor {

    /**
     * Created once per processor and reached only through the private getters below.
     */
    SipInviteRequestProcessor requestProcessor = new SipInviteRequestProcessor();
    SipInviteResponseProcessor responseProcessor = new SipInviteResponseProcessor();


    SipInviteProcessor(SipSessionContext context) {
        super(context);
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        // retrieve the server transaction
        ServerTransaction serverTransaction = extractTransaction( requestEvent );
        // A request without a server transaction is ignored, so the request helper always receives
        // a non-null transaction.
        if (serverTransaction == null) {
            return;
        }

        getRequestProcessor().process(requestEvent, serverTransaction, getContext());

    }

    /**
     * Processes the response SIP message acording to the response code
     * and calls the response processor to handle it.
     *
     * @param responseEvent
     */
    @Override
    public void processResponse(ResponseEvent responseEvent) {
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();

        Response sipResponse = responseEvent.getResponse();

        // get the provider for which this response is received
        SipProvider sipProvider = (SipProvider)responseEvent.getSource();

        // Every handled case returns, so the code after the switch sees only status codes not
        // listed here.
        switch (sipResponse.getStatusCode()) {

            case Response.TRYING:
                getResponseProcessor().processTrying(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            case Response.RINGING:
                getResponseProcessor().processRinging(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            case Response.SESSION_PROGRESS:
                getResponseProcessor().processSessionInProgress(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            case Response.OK:
                getResponseProcessor().processInviteOK(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            // Proxy (407) and server (401) challenges share one handler, which also gets the
            // provider.
            case Response.PROXY_AUTHENTICATION_REQUIRED:
            case Response.UNAUTHORIZED:
                getResponseProcessor().processAuthenticationChallenge(
                        clientTransaction,
                        sipResponse,
                        sipProvider,
                        getContext());
                return;

            case Response.REQUEST_TERMINATED:
                getResponseProcessor().processRequestTerminted(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            case Response.BUSY_HERE:
                getResponseProcessor().processBusy(
                        clientTransaction,
                        sipResponse,
                        getContext());
                return;

            default:
                break;
        }

        if (sipResponse.getStatusCode() == Response.REQUEST_TERMINATED) {
                    logError ( LogMessages.SIP_REQUEST_TERMINATED, new Object[]{
                            new Integer(sipResponse.getStatusCode()),
                            sipResponse.getReasonPhrase()}
                    );
                    return;
        }

        // Codes such as 404 or 503 fall in the failure range below, while an unlisted code like
        // 302 is neither logged nor handled.
        int responseStatus = sipResponse.getStatusCode();

        if (responseStatus >= 400 && responseStatus < 700) {
            logError (LogMessages.SIP_ERROR_SIGNAL, new Object[]{new Integer(responseStatus), sipResponse.getReasonPhrase()});
            // The participant is looked up by the client transaction's dialog; if none is found,
            // the failure is only logged.
            SipParticipantImpl sipParticipant = getContext().getActiveCallsRepository().findCallParticipant(clientTransaction.getDialog());

            if (sipParticipant != null) {
                // The FAILED state change is given the session context along with the new state.
                sipParticipant.setState(SipParticipantState.FAILED, getContext());
            }
        }

    }

    private SipInviteRequestProcessor getRequestProcessor() {
        return requestProcessor;
    }

    private SipInviteResponseProcessor getResponseProcessor() {
        return responseProcessor;
    }

}
