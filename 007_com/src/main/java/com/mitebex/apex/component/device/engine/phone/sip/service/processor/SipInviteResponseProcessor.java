package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.text.ParseException;

import javax.media.format.UnsupportedFormatException;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The SipInviteResponseProcessor is responsible for processing incoming SIP
 * responses tied to an INVITE transaction/method call.
 */
class SipInviteResponseProcessor extends TelviRoObject {
	private static final JoinPoint.EnclosingStaticPart joinPoint0, joinPoint1, joinPoint2;
	private static final String[] strs;

	static
	{
		strs = new String[] {
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare(""))
		};
		try
		{
			Factory factory = new Factory(strs[15], Class.forName(strs[14]));
			joinPoint0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), strs[14], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 118);
			joinPoint1 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), strs[14], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 228);
			joinPoint2 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), strs[14], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 276);
		}
		catch (ClassNotFoundException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Create new SipInviteResponseProcessor object.
	 */
	SipInviteResponseProcessor() {
	}

	/**
	 * Process response code 100 (Trying).
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processTrying(ClientTransaction clientTransaction, Response response, SipSessionContext sessionContext) {
		// A "Trying" response indicates that the other SIP client has received the
		// INVITE request.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[9]);
		if (participant == null) {
			return;
		}

		// Only move the participant into connecting if it has not already been
		// connected or placed on hold.
		if (participant.getState() != SipParticipantState.CONNECTED &&
				participant.getState() != SipParticipantState.HOLDING &&
				participant.getState() != SipParticipantState.HOLD &&
				participant.getState() != SipParticipantState.UNHOLDING) {
			participant.setState(SipParticipantState.CONNECTING, sessionContext);
		}
	}

	/**
	 * Process response code 180 (Ringing).
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processRinging(ClientTransaction clientTransaction, Response response, SipSessionContext sessionContext) {
		// A "Ringing" response indicates that the other SIP client has received
		// the INVITE request and the call is being announced. If the response
		// carries a session description, the media is set up at this time.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[7]);
		if (participant == null) {
			return;
		}

		//Set partner state to CONNECTING
		participant.setState(SipParticipantState.CONNECTING, sessionContext);

		// Retrieve contact header so that we can find out the display name.
		ContactHeader contactHeader = (ContactHeader) response.getHeader(strs[8]);
		if (contactHeader != null) {
			String displayName = contactHeader.getAddress().getDisplayName();
			if (displayName != null && displayName.trim().length() > 0) {
				participant.setDisplayName(displayName);
			}
		}

		// If the response has some session description, place that information
		// into the partner so that we can evaluate the SDP.
		if (response.getContentLength().getContentLength() > 0) {
			participant.setSdpDescription(new String(response.getRawContent()));
			beginCommunication(participant, sessionContext);
		}

		// A failed media setup leaves the participant FAILED; keep that state.
		if (participant.getState() != SipParticipantState.FAILED) {
			participant.setState(SipParticipantState.RING_PARTNER, sessionContext);
		}
	}

	/**
	 * Process response code 200 (OK).
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processInviteOK(ClientTransaction clientTransaction, Response response,
			SipSessionContext sessionContext) {
		// A "OK" response indicates that the other SIP client has accepted the
		// call. The local SIP client sends an ACK and commences communication
		// with the other SIP client.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[2]);
		if (participant == null) {
			return;
		}

		try {
			// Set the new state for the partner. In most cases, the participant
			// should be CONNECTED; however, if it's HOLDING or UNHOLDING,
			// additional steps need to be taken.
			SipParticipantState newState = SipParticipantState.CONNECTED;

			// If the response has some session description, place that information
			// into the partner so that we can evaluate the SDP.
			if (response.getContentLength().getContentLength() > 0) {
				participant.setSdpDescription(new String(response.getRawContent()));
			}

			// If the participant is being placed on hold, stop sending and move
			// to the HOLD state.
			if (participant.getState() == SipParticipantState.HOLDING) {
				participant.getCall().getSession().stopSending();
				newState = SipParticipantState.HOLD;
			}
			// If the participant is being taken off hold, resume sending.
			else if (participant.getState() == SipParticipantState.UNHOLDING) {
				participant.getCall().getSession().startSending();
			} else {
				// If no media stream has been started yet, begin the communication.
				SipCallSession callSession = participant.getCall().getSession();
				if (callSession == null || !callSession.isStreamStarted()) {
					beginCommunication(participant, sessionContext);
					// A failed media setup leaves the participant FAILED; keep that state.
					if (participant.getState() == SipParticipantState.FAILED) {
						newState = SipParticipantState.FAILED;
					}
				}
			}

			// Create an ACK for the OK response.
			Request ackRequest = clientTransaction.createAck();

			// Strip these headers before the session context filters the request.
			ackRequest.removeHeader(strs[4]);
			ackRequest.removeHeader(strs[0]);
			sessionContext.filterHeader(ackRequest);

			// Send the ACK through the dialog.
			clientTransaction.getDialog().sendAck(ackRequest);

			// Log the outgoing request.
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {strs[1], ackRequest.toString()});

			// Mark the status of the partner to be the new state.
			participant.setState(newState, sessionContext);
		}
		catch (SipException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint0);
			logError(LogMessages.SIP_SEND_RESPONSE_FAILED, new Object[] {strs[3], strs[2], e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
	}

	/**
	 * Process response code 486 (Busy Here).
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processBusy(ClientTransaction clientTransaction, Response response,
			SipSessionContext sessionContext) {
		// A "Busy Here" response indicates that the other SIP client has received
		// the INVITE request and could not handle the call.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[10]);
		if (participant == null) {
			return;
		}

		participant.setState(SipParticipantState.BUSY, sessionContext);
	}

	/**
	 * Process response code 487 (Request Terminated).
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processRequestTerminted(ClientTransaction clientTransaction, Response response,
			SipSessionContext sessionContext) {
		// A "Request Terminated" response indicates that the INVITE request was
		// terminated; the participant is disconnected.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[6]);
		if (participant == null) {
			return;
		}

		participant.setState(SipParticipantState.DISCONNECTED, sessionContext);
	}

	/**
	 * Process a Session Progress response.
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sessionContext The SIP session context.
	 */
	void processSessionInProgress(ClientTransaction clientTransaction, Response response,
			SipSessionContext sessionContext) {
		// No state change is made for this response; the participant is only
		// looked up so that a missing one is reported.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[5]);
		if (participant == null) {
			return;
		}
	}

	/**
	 * Process an authentication challenge response.
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param response The SIP response.
	 * @param sipProvider The SIP provider.
	 * @param sessionContext The SIP session context.
	 */
	void processAuthenticationChallenge(ClientTransaction clientTransaction, Response response,
			SipProvider sipProvider, SipSessionContext sessionContext) {
		// Get the participant that is being challenged.
		SipParticipantImpl participant = extractParticipant(clientTransaction, sessionContext, strs[11]);
		if (participant == null) {
			return;
		}

		try {
			// The digest information on the Response is used to create the new
			// Request (creates new client transaction).
			ClientTransaction inviteTransaction = sessionContext.getSipSecurityManager().handleChallenge(response,
					clientTransaction, sipProvider);

			// If the participant isn't null, set the dialog.
			if (participant != null) {
				participant.setDialog(inviteTransaction.getDialog());

				// Place the client transaction into the participant object.
				participant.setInitialTransaction(inviteTransaction);

				// Set the SIP provider into the participant object.
				participant.setSipProvider(sipProvider);
			}

			// Replace the CSeq header with the next sequence number.
			CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(strs[13]);
			if (cseqHeader != null) {
				cseqHeader = sessionContext.getHeaderFactory().createCSeqHeader(cseqHeader.getSeqNumber() + 1L,
						strs[12]);
			} else {
				cseqHeader = sessionContext.getHeaderFactory().createCSeqHeader(sessionContext.getNextCSeqValue(),
						strs[12]);
			}
			inviteTransaction.getRequest().setHeader(cseqHeader);

			// Request is prepped, send it out to the participant.
			inviteTransaction.sendRequest();

			// Log the outgoing request.
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {strs[1], inviteTransaction.getRequest().toString()});
		}
		catch (Exception e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint1);
			logError(LogMessages.SIP_SEND_REQUEST_FAILED, new Object[] {strs[11], e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
	}

	/**
	 * Begin the communication of SDP descriptors.
	 *
	 * @param participant The SIP participant.
	 * @param sessionContext The SIP session context.
	 */
	private void beginCommunication(SipParticipantImpl participant, SipSessionContext sessionContext) {
		SipCallSession callSession = participant.getCall().getSession();

		try {
			if (callSession == null) {
				// Create the call session for the participant.
				callSession = sessionContext.createCallSession(participant.getCall());

				// Treat the received SDP as the first offer.
				callSession.processSdpOffer(participant, participant.getSdpDescription());
				return;
			}

			// Process the SDP answer of the remote partner.
			callSession.processSdpAnswer(participant, participant.getSdpDescription());
		}
		catch (SdpParseException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SDP_PARSE_FAILED, new Object[] {e.getLineNumber(), // Line number being parsed
					e.getCharOffset(), // Character offset being parsed
					e.getMessage()}); // Failure exception message

			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
		catch (SdpException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SDP_FAILE_GET_MEDIA, new Object[] {});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
		catch (IOException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SIP_IO_EXCEPTION, new Object[] {e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
		catch (ParseException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SDP_PARSE_FAILED_1, new Object[] {participant.getCanonicalName(), e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
		catch (TelviroMediaException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SDP_PARSE_FAILED_1, new Object[] {participant.getCanonicalName(), e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
		catch (UnsupportedFormatException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint2);
			logError(LogMessages.SDP_AUDIO_FORMAT, new Object[] {e.getMessage()});
			participant.setState(SipParticipantState.FAILED, sessionContext);
		}
	}

	/**
	 * Extract the partner in the dialog provided.
	 *
	 * @param clientTransaction The SIP client transaction.
	 * @param sessionContext The SIP session context.
	 * @param unknownErrorTextPut Text added to the warning when no participant is found.
	 * @return The participant, or null if none is found.
	 */
	private SipParticipantImpl extractParticipant(ClientTransaction clientTransaction, SipSessionContext sessionContext,
			String unknownErrorTextPut) {

		SipParticipantImpl participant = sessionContext.getActiveCallsRepository()
				.findCallParticipant(clientTransaction.getDialog());
		if (participant == null) {
			logWarn(LogMessages.SIP_UNKNOWN_PARTI, new Object[] {unknownErrorTextPut});
		}
		return participant;
	}

	/**
	 * First step of decoding a stored string: a single-character string has its
	 * character masked with a fixed key.
	 */
	private static char[] prepare(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= (char) (93);
		}
		return chars;
	}

	/**
	 * Second step of decoding a stored string: every character is masked with a
	 * rotating five-value key.
	 */
	private static String decode(char[] chars)
	{
		for (int offset = 0; offset < chars.length; offset++)
		{
			char mask;
			switch (offset % 5)
			{
			case 0:
				mask = (char) (100);
				break;
			case 1:
				mask = (char) (13);
				break;
			case 2:
				mask = (char) (40);
				break;
			case 3:
				mask = (char) (114);
				break;
			default:
				mask = (char) (93);
				break;
			}
			chars[offset] = (char) (chars[offset] ^ mask);
		}
		return (new String(chars)).intern();
	}
	
}
