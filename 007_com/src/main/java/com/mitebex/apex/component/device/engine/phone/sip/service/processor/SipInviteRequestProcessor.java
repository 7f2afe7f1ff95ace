package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * <p>
 * Processes incoming SIP INVITE requests. An incoming SIP INVITE request may indicate:
 * <ul>
 * <li>a new incoming call</li>
 * <li>some action regarding an existing call (e.g. re-INVITE)</li>
 * </ul>
 */
class SipInviteRequestProcessor extends TelviRoObject {

    // @formatter:off
    private static final String CONTENT_TYPE = decode("");
    private static final String CONTENT_SUBTYPE = decode("");

    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };
    // @formatter:on

    /**
     * Processes an incoming SIP INVITE request, that can be either a new incoming call or some action regarding an existing call (e.g. re-INVITE).
     *
     * @param requestEvent
     *            request event we received
     * @param serverTransaction
     *            server transaction associated with the request
     * @param context
     *            sip session context (used for accessing components such as incoming call event notifier or
     *            active calls repository
     */
    void process(RequestEvent requestEvent, ServerTransaction serverTransaction,
            SipSessionContext context) {
        // try to find the active call whose dialog matches the dialog we received with the INVITE
        SipParticipantImpl activeParticipant = context.getActiveCallsRepository()
                .findCallParticipant(serverTransaction.getDialog());

        // serverTransaction.getDialog().getState() is null for new INVITEs initiated by the call originator and not null for
        // re-INVITEs (i.e. INVITEs with an existing dialog associated)
        if (serverTransaction.getDialog().getState() == null) {
            // we received a new call, so we need to process a new call
            processNewIncomingCall(requestEvent, serverTransaction, context);

            // always return after a new call has been processed
            return;
        }

        // if we could find an active participant using the dialog we received, assume that we received a re-INVITE
        if (activeParticipant != null &&
                activeParticipant.getCall() != null &&
                activeParticipant.getCall().getSession() != null) {
            // the request we received was actually a re-INVITE, so we need to process the re-INVITE
            processReinvite(requestEvent, serverTransaction, context, activeParticipant);
        }
    }

    /**
     * Processes an incoming call represented by specified {@code requestEvent} and {@code serverTransaction}.
     *
     * @param requestEvent
     *            request event we received
     * @param serverTransaction
     *            server transaction associated with the request
     * @param context
     *            sip session context (used for accessing components such as incoming call event notifier)
     */
    private void processNewIncomingCall(RequestEvent requestEvent, ServerTransaction serverTransaction,
            SipSessionContext context) {
        SipProvider sipProvider = (SipProvider) (requestEvent.getSource());
        Request request = requestEvent.getRequest();
        Dialog dialog = serverTransaction.getDialog();

        // create the new SIP participant
        SipParticipantImpl participant = context.createParticipant(serverTransaction, sipProvider);

        // set any SDP description attached to the SIP INVITE in our call participant
        ContentLengthHeader contentLengthHeader = request.getContentLength();
        if (contentLengthHeader != null && contentLengthHeader.getContentLength() > 0) {
            participant.setSdpDescription(new String(request.getRawContent()));
        }

        // send a 180 Ringing to notify the call originator of the incoming call
        Response response = null;
        try {
            response = context.getMessageFactory().createResponse(Response.RINGING, request); // RINGING (code 180)
            context.attachToTag(response, dialog);
            response.setHeader(context.getSipCommUserAgentHeader()); // replace the generic jain-sip User-Agent header with an appropriate one
            ((ToHeader) response.getHeader(strings[2])).getAddress().setDisplayName(context.getDisplayName());
            response.addHeader(context.getContactHeader()); // set the contact header in the response

            logDebug(LogMessages.SIP_TRAFFIC, new Object[] { strings[0], response.toString() });
            serverTransaction.sendResponse(response);

            participant.getCall().setIncomingCall(true);
            context.getSipIncomingCallEventNotifier().newIncomingCall(participant);
        } catch (Exception e) {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, new Object[] { strings[1], strings[3], e.getMessage() });
            participant.setState(SipParticipantState.FAILED, context);
        }
    }

    /**
     * Processes a SIP re-INVITE represented by specified {@code requestEvent} and {@code serverTransaction} regarding an active call specified by
     * {@code passiveParticipant}.
     *
     * @param requestEvent
     *            request event we received
     * @param serverTransaction
     *            server transaction associated with the request
     * @param context
     *            sip session context (used for accessing components such as incoming call event notifier)
     * @param passiveParticipant
     *            SIP participant whose call is affected by the re-INVITE
     */
    private void processReinvite(RequestEvent requestEvent, ServerTransaction serverTransaction,
            SipSessionContext context, SipParticipantImpl passiveParticipant) {
        Request request = requestEvent.getRequest();
        Dialog dialog = serverTransaction.getDialog();

        // send a 100 Trying and move the participant to the RE_INVITED state
        Response response = null;
        try {
            response = context.getMessageFactory().createResponse(Response.TRYING, request); // TRYING (code 100)
            context.attachToTag(response, dialog);
            response.setHeader(context.getSipCommUserAgentHeader()); // replace the generic jain-sip User-Agent header with an appropriate one
            ((ToHeader) response.getHeader(strings[2])).getAddress().setDisplayName(context.getDisplayName());
            response.addHeader(context.getContactHeader()); // set the contact header in the response

            logDebug(LogMessages.SIP_TRAFFIC, new Object[] { strings[0], response.toString() });
            serverTransaction.sendResponse(response);

            passiveParticipant.setState(SipParticipantState.RE_INVITED, context);
        } catch (Exception e) {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, new Object[] { strings[4], strings[3], e.getMessage() });
            passiveParticipant.setState(SipParticipantState.FAILED, context);
        }

        // answer with a 200 OK carrying the SDP offered by the call's session
        try {
            response = context.getMessageFactory().createResponse(Response.OK, request); // OK (code 200)
            context.attachToTag(response, dialog);
            response.setHeader(context.getSipCommUserAgentHeader()); // replace the generic jain-sip User-Agent header with an appropriate one
            ((ToHeader) response.getHeader(strings[2])).getAddress().setDisplayName(context.getDisplayName());
            response.addHeader(context.getContactHeader()); // set the contact header in the response

            ContentTypeHeader contentType = context.getHeaderFactory()
                    .createContentTypeHeader(CONTENT_TYPE, CONTENT_SUBTYPE);
            // and attach it to the response
            response.setContent(passiveParticipant.getCall().getSession().getSdpOffered(), contentType);

            logDebug(LogMessages.SIP_TRAFFIC, new Object[] { strings[0], response.toString() });
            serverTransaction.sendResponse(response);
        } catch (Exception e) {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED, new Object[] { strings[5], strings[3], e.getMessage() });
            passiveParticipant.setState(SipParticipantState.FAILED, context);
        }
    }

    // reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7e;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
