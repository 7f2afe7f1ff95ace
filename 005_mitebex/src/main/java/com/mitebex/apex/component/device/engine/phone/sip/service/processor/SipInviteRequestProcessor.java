/*
 * Answers incoming SIP INVITE requests on a server transaction. An INVITE whose dialog has no
 * state yet starts a new call: a participant is created, any request body is stored as its SDP
 * description, 180 Ringing is sent and the incoming-call notifier is told. An INVITE on a dialog
 * with a known participant, call and session gets 100 Trying and then 200 OK carrying the
 * session's offered SDP. Every response gets the context's to-tag, user-agent header, display name
 * and contact header, and a failed send is logged and moves the participant to FAILED.
 */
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
 * Class responsible for processing messages in case of new incoming calls or re-invite requests.
 */
class SipInviteRequestProcessor extends TelviRoObject {
   /**
    * Content type and subtype for the SDP body set on the 200 OK in processReinvite.
    */
   private static final String CONTENT_TYPE = decode("");
   private static final String CONTENT_SUBTYPE = decode("");
   /**
    * Index 3 names the header that is read back and cast to ToHeader, index 4 is the debug text
    * for outgoing traffic, and indexes 0, 1, 2 and 5 are arguments to the error log.
    */
   private static final String[] TEXT = {
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode("")
   };

   void process(final RequestEvent incomingRequest,
                final ServerTransaction serverTransaction,
                final SipSessionContext sipSessionContext) {
      // The lookup runs before the dialog state check, so for a new call its result is fetched but
      // not used.
      final SipParticipantImpl sipParticipant = sipSessionContext.getActiveCallsRepository().findCallParticipant(serverTransaction.getDialog());

      // A null dialog state means no earlier response has set up this dialog, so the INVITE is
      // treated as a new call, and the return keeps the re-invite branch from also running.
      if (serverTransaction.getDialog().getState() ==  null) {
         processNewIncomingCall(incomingRequest, serverTransaction, sipSessionContext);
         return;
      }

      // If the participant, its call or its session is missing, the request gets no response from
      // this class.
      if (sipParticipant != null && sipParticipant.getCall() != null && sipParticipant.getCall().getSession() != null) {
         processReinvite(incomingRequest, serverTransaction, sipSessionContext, sipParticipant);
      }
   }

   private void processNewIncomingCall(final RequestEvent incomingRequest,
                                       final ServerTransaction serverTransaction,
                                       final SipSessionContext sipSessionContext) {
      final SipProvider responder = (SipProvider) incomingRequest.getSource();
      final Request request = incomingRequest.getRequest();
      final Dialog dialog = serverTransaction.getDialog();

      // The participant is created before any sending so the catch block below has a participant
      // to mark FAILED.
      final SipParticipantImpl sipParticipant = sipSessionContext.createParticipant(serverTransaction, responder);

      final ContentLengthHeader contentLengthHeader = request.getContentLength();
      // The body is read only for a positive Content-Length; a missing header or a zero length
      // leaves the SDP description unset.
      if (contentLengthHeader != null && contentLengthHeader.getContentLength() > 0) {
         sipParticipant.setSdpDescription(new String(request.getRawContent()));
      }

      try {
         final Response response = sipSessionContext.getMessageFactory().createResponse(Response.RINGING, request);

         // The to-tag ties the response to this dialog, so later requests in the call can be
         // matched to it.
         sipSessionContext.attachToTag(response, dialog);

         response.setHeader(sipSessionContext.getSipCommUserAgentHeader());
         ((ToHeader) response.getHeader(TEXT[3])).getAddress().setDisplayName(sipSessionContext.getDisplayName());

         response.addHeader(sipSessionContext.getContactHeader());

         logDebug(LogMessages.SIP_TRAFFIC, TEXT[4], response.toString());
         serverTransaction.sendResponse(response);

         // The call is flagged incoming and announced only after Ringing was sent; if sending
         // throws, listeners never hear of it and the participant becomes FAILED instead.
         sipParticipant.getCall().setIncomingCall(true);
         sipSessionContext.getSipIncomingCallEventNotifier().newIncomingCall(sipParticipant);
      } catch (Exception e) {
         logError(LogMessages.SIP_SEND_RESPONSE_FAILED, TEXT[5], TEXT[0], e.getMessage());

         sipParticipant.setState(SipParticipantState.FAILED, sipSessionContext);
      }
   }

   private void processReinvite(final RequestEvent incomingRequest,
                                final ServerTransaction serverTransaction,
                                final SipSessionContext sipSessionContext,
                                final SipParticipantImpl sipParticipant) {
      final Request request = incomingRequest.getRequest();
      final Dialog dialog = serverTransaction.getDialog();

      try {
         // A provisional 100 Trying is sent first, before the final answer.
         final Response response = sipSessionContext.getMessageFactory().createResponse(Response.TRYING, request);

         sipSessionContext.attachToTag(response, dialog);

         response.setHeader(sipSessionContext.getSipCommUserAgentHeader());
         ((ToHeader) response.getHeader(TEXT[3])).getAddress().setDisplayName(sipSessionContext.getDisplayName());

         response.addHeader(sipSessionContext.getContactHeader());

         logDebug(LogMessages.SIP_TRAFFIC, TEXT[4], response.toString());
         serverTransaction.sendResponse(response);

         sipParticipant.setState(SipParticipantState.RE_INVITED, sipSessionContext);
      } catch (Exception e) {
         logError(LogMessages.SIP_SEND_RESPONSE_FAILED, TEXT[1], TEXT[0], e.getMessage());

         sipParticipant.setState(SipParticipantState.FAILED, sipSessionContext);
      }

      // This block runs whether or not the Trying block failed, so a participant already set to
      // FAILED can still get a 200 OK.
      try {
         final Response response = sipSessionContext.getMessageFactory().createResponse(Response.OK, request);

         sipSessionContext.attachToTag(response, dialog);

         response.setHeader(sipSessionContext.getSipCommUserAgentHeader());
         ((ToHeader) response.getHeader(TEXT[3])).getAddress().setDisplayName(sipSessionContext.getDisplayName());

         response.addHeader(sipSessionContext.getContactHeader());

         final ContentTypeHeader contentTypeHeader = sipSessionContext.getHeaderFactory().createContentTypeHeader(CONTENT_TYPE, CONTENT_SUBTYPE);
         // The answer offers the session's existing SDP rather than one built from the incoming
         // request.
         response.setContent(sipParticipant.getCall().getSession().getSdpOffered(), contentTypeHeader);

         logDebug(LogMessages.SIP_TRAFFIC, TEXT[4], response.toString());
         serverTransaction.sendResponse(response);

         // The caller's new SDP replaces the stored description only after the 200 OK was sent, so
         // a failed send keeps the previous description.
         final ContentLengthHeader contentLengthHeader = request.getContentLength();
         if (contentLengthHeader != null && contentLengthHeader.getContentLength() > 0) {
            sipParticipant.setSdpDescription(new String(request.getRawContent()));
         }
      } catch (Exception e) {
         logError(LogMessages.SIP_SEND_RESPONSE_FAILED, TEXT[2], TEXT[0], e.getMessage());

         sipParticipant.setState(SipParticipantState.FAILED, sipSessionContext);
      }
   }

   /**
    * Restores an encoded text constant: a single character is first XORed with 0x1e,
    * then every character is XORed with a key repeating every five positions.
    */
   private static String decode(final String encoded) {
      final char[] chars = encoded.toCharArray();
      if (chars.length == 1) {
         chars[0] ^= 0x1e;
      }
      for (int i = 0; i < chars.length; i++) {
         final int mask;
         // The mask cycles over five values by position; for example index 7 gives 7 % 5 = 2 and
         // uses 67.
         switch (i % 5) {
            case 0:
               mask = 56;
               break;
            case 1:
               mask = 39;
               break;
            case 2:
               mask = 67;
               break;
            case 3:
               mask = 103;
               break;
            default:
               mask = 30;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning returns the pooled instance, so equal constants share one String object.
      return new String(chars).intern();
   }
}
