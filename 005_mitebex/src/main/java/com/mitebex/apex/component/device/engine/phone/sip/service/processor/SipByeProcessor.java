/*
 * Handles SIP BYE traffic for a call participant. An incoming BYE is answered with 200 OK and
 * normally moves the participant to DISCONNECTED. A response to a BYE sent from this side either
 * confirms the hang-up, triggers an authenticated resend, or marks the call FAILED. Both paths use
 * the inherited session context for message creation, the active-calls repository and challenge
 * handling. A participant that is mid-transfer (REFERRING) is disconnected at once only if
 * REFER_ACCEPTED is already in its state buffer; otherwise the disconnect is queued in that
 * buffer.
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

class SipByeProcessor extends SipProcessorAdaptor
{
    // string table, decoded at class load
    private static final String[] STRINGS = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    SipByeProcessor(final SipSessionContext context)
    {
        super(context);
    }


    // receiving a [BYE] from the recipient.

    public void processRequest(RequestEvent receivedEvent)
    {
        // A null transaction leaves nothing to reply on, so the BYE is dropped without any
        // response or state change.
        ServerTransaction transaction = extractTransaction(receivedEvent);
        if (transaction == null) return;

        // find the call participant
        SipParticipantImpl participant = extractParticipant(transaction, STRINGS[0]);
        // Without a known participant no 200 OK is sent, so the BYE goes unanswered by this
        // method.
        if (participant == null) return;

        // send response
        Request request = receivedEvent.getRequest();
        Response response;
        try
        {
            // The 200 OK is built from the received request and then given the dialog's To tag and
            // the user-agent header. If any of these steps throws, the method returns before
            // sending, and the participant's state is left unchanged.
            response = getContext().getMessageFactory().createResponse(Response.OK, request);
            getContext().attachToTag(response, transaction.getDialog());
            response.setHeader(getContext().getSipCommUserAgentHeader());
        }
        catch (Exception ex)
        {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, STRINGS[3], STRINGS[0], ex.getMessage());
            return;
        }

        try
        {
            // A send failure is only logged; unlike a build failure, processing continues, so the
            // participant is still disconnected.
            transaction.sendResponse(response);
            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[2], response.toString());
        }
        catch (Exception ex)
        {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, STRINGS[4], STRINGS[0], ex.getMessage());
        }

        // During a transfer the outcome depends on whether the transfer was already accepted,
        // checked against the buffer returned by getClonedStateBuffer.
        if (participant.getState() == SipParticipantState.REFERRING)
        {
            if (participant.getClonedStateBuffer().contains(SipParticipantState.REFER_ACCEPTED))
            {
                // Transfer already accepted: disconnect now. Both REFERRING branches return early
                // and skip the hang-up log below.
                participant.setState(SipParticipantState.DISCONNECTED, getContext());
                return;
            }
            else
            {
                // Transfer not yet accepted: DISCONNECTED is only appended to the buffer, so the
                // current state stays REFERRING.
                participant.appendStateToBuffer(SipParticipantState.DISCONNECTED);
                return;
            }
        }

        participant.setState(SipParticipantState.DISCONNECTED, getContext());
        logInfo(LogMessages.SIP_PHONE_HANGUP_BY_USER);
    }


    /**
     * Handles the answer to a BYE sent from this side. The participant is found through the dialog
     * of the client transaction, so the response must belong to an outgoing transaction.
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
            logWarn(LogMessages.SIP_UNKNOWN_PARTI, STRINGS[0]);
            return;
        }


        int responseCode = response.getStatusCode();

        switch (responseCode)
        {
            case (Response.OK):
                participant.setState(SipParticipantState.DISCONNECTED, context);
                break;

            // On 401 or 407 the security manager builds a new transaction from the challenge,
            // which is sent within the participant's dialog. If either step throws, the call is
            // marked FAILED instead.
            case (Response.PROXY_AUTHENTICATION_REQUIRED):
            case (Response.UNAUTHORIZED):

                try
                {
                    ClientTransaction challengeTransaction = context.getSipSecurityManager().handleChallenge(response, transaction, provider);

                    Dialog dialog = participant.getDialog();

                    dialog.sendRequest(challengeTransaction);

                }
                catch (Exception ex)
                {
                    logError(LogMessages.SIP_SEND_REQUEST_FAILED, STRINGS[1], ex.getMessage());

                    participant.setState(SipParticipantState.FAILED, context);
                }

                break;

            default:

                // set error state, except for a terminated request
                if (responseCode >= 400 && responseCode < 700 && responseCode != Response.REQUEST_TERMINATED)
                {
                    logError(LogMessages.SIP_ERROR_SIGNAL, responseCode, response.getReasonPhrase());
                    participant.setState(SipParticipantState.FAILED, getContext());
                }

                break;
        }

    }

    /**
     * Returns the literal as a char array. A one-character literal first has its single char XORed
     * with 0x7d; longer literals pass through unchanged before decode applies its own keys.
     */
    private static char[] toChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so the key sequence repeats
     * every five chars. The modified array is then turned into an interned String.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
