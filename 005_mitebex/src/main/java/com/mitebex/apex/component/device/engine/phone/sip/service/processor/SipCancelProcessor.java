/*
 * Handles SIP CANCEL traffic for a call participant. For an incoming CANCEL it first answers 200
 * OK on the CANCEL's own transaction. It then answers the original INVITE with 487 Request
 * Terminated on the participant's initial server transaction, and finally marks the participant
 * DISCONNECTED. For responses to an outgoing CANCEL, 200 and 487 end handling, authentication
 * challenges are answered with a resent request, and other 4xx–6xx codes mark the call FAILED.
 * State is shared through the inherited session context and the participant's dialog and initial
 * transaction.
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

class SipCancelProcessor extends SipProcessorAdaptor
{
    // string table, decoded at class load
    private static final String[] STRINGS = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    SipCancelProcessor(SipSessionContext context)
    {
        super(context);
    }


    public void processRequest(RequestEvent receivedEvent)
    {
        // A null transaction means nothing can be answered, so the CANCEL is dropped with no state
        // change.
        ServerTransaction transaction = extractTransaction(receivedEvent);
        if (transaction == null) return;

        // find the call participant
        SipParticipantImpl participant = extractParticipant(transaction, STRINGS[1]);
        if (participant == null) return;

        // send response for [CANCEL]

        try
        {
            Request request = receivedEvent.getRequest();

            // Building and sending the 200 share one catch. A failure sets FAILED but does not
            // stop processing, so the 487 attempt still runs and the state is later overwritten
            // with DISCONNECTED.
            Response response = getContext().getMessageFactory().createResponse(Response.OK, request);

            getContext().attachToTag(response, transaction.getDialog());

            response.setHeader(getContext().getSipCommUserAgentHeader());

            transaction.sendResponse(response);

            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[3], response.toString());
        }
        catch (Exception ex)
        {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, STRINGS[4], STRINGS[1], ex.getMessage());

            participant.setState(SipParticipantState.FAILED, getContext());
        }


        try
        {
            // send a 487 response on the initial transaction

            Transaction initialTransaction = participant.getInitialTransaction();

            // The 487 is only possible when the initial transaction is a server transaction, that
            // is, when the INVITE was received here. For any other transaction, including null
            // (instanceof is false for null), only an error is logged.
            if (initialTransaction instanceof ServerTransaction == false)
            {
                logError(LogMessages.SIP_FIND_TRANS_FAILED, STRINGS[1]);
            }
            else
            {
                ServerTransaction serverTransaction = (ServerTransaction) initialTransaction;

                // The 487 answers the INVITE of the initial transaction, not the CANCEL, and takes
                // its tag from the participant's dialog rather than from the CANCEL's transaction.
                Request invite = participant.getInitialTransaction().getRequest();

                Response response = getContext().getMessageFactory().createResponse(Response.REQUEST_TERMINATED, invite);

                response.setHeader(getContext().getSipCommUserAgentHeader());

                getContext().attachToTag(response, participant.getDialog());

                // send response
                serverTransaction.sendResponse(response);
                logDebug(LogMessages.SIP_TRAFFIC, STRINGS[3], response.toString());
            }
        }
        catch (Exception ex)
        {
            // A failure while sending the 487 is logged and does not prevent the disconnect below.
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, STRINGS[2], STRINGS[5], ex.getMessage());
        }

        // Runs for every participant that was found, whatever happened with either response.
        participant.setState(SipParticipantState.DISCONNECTED, getContext());

    }

    /**
     * Handles the answer to a CANCEL sent from this side. The participant is looked up by the
     * client transaction's dialog, so the response must belong to an outgoing transaction.
     */
    public void processResponse(ResponseEvent responseReceivedEvent)
    {
        ClientTransaction transaction = responseReceivedEvent.getClientTransaction();

        Response response = responseReceivedEvent.getResponse();

        SipProvider provider = (SipProvider) responseReceivedEvent.getSource();

        SipSessionContext context = getContext();

        SipParticipantImpl participant = context.getActiveCallsRepository().findCallParticipant(transaction.getDialog());

        if (participant == null)
        {
            logWarn(LogMessages.SIP_UNKNOWN_PARTI, STRINGS[1]);
            return;
        }


        int responseCode = response.getStatusCode();

        switch (responseCode)
        {
            // 200 confirms the CANCEL and 487 is the expected final answer for the cancelled
            // INVITE; neither changes the participant's state.
            case (Response.OK):
            case (Response.REQUEST_TERMINATED):

                return;


            // On 401 or 407 the security manager builds an authenticated transaction from the
            // challenge, which is sent on the participant's dialog. Any exception marks the call
            // FAILED.
            case (Response.PROXY_AUTHENTICATION_REQUIRED):
            case (Response.UNAUTHORIZED):

                try
                {
                    ClientTransaction challengeTransaction = context.getSipSecurityManager().handleChallenge(response, transaction, provider);

                    Dialog dialog = participant.getDialog();

                    dialog.sendRequest(challengeTransaction);
                    return;

                }
                catch (Exception ex)
                {
                    logError(LogMessages.SIP_SEND_REQUEST_FAILED, STRINGS[0], ex.getMessage());

                    participant.setState(SipParticipantState.FAILED, context);

                    return;
                }


            // Every other code falls through to the range check below.
            default:

                break;
        }

        // general error for [CANCEL]
        if (response.getStatusCode() >= 400 && response.getStatusCode() < 700)
        {
            logError(LogMessages.SIP_ERROR_SIGNAL, response.getStatusCode(), response.getReasonPhrase());
            participant.setState(SipParticipantState.FAILED, getContext());
            return;
        }

        if (response.getStatusCode() == Response.REQUEST_TERMINATED)
        {
            logError(LogMessages.SIP_REQUEST_TERMINATED, response.getStatusCode(), response.getReasonPhrase());
        }

    }

    /**
     * Returns the literal as a char array. A one-character literal has its single char XORed with
     * 0x41 first; longer ones are passed through unchanged.
     */
    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by index modulo 5, repeating every five chars,
     * then interns the resulting String.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
