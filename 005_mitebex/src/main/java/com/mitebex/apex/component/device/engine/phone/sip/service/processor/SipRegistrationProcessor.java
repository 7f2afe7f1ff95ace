/*
 * Turns the outcomes of SIP REGISTER transactions (responses, timeouts and transport errors) into
 * registration states stored on the shared session context. Each response is dispatched on its
 * status code. A 200 settles the granted expiration, a 401 or 407 is answered with credentials
 * built by the context's security manager, and a 423 is resent with a longer expiration. Failure
 * codes set CONNECTION_FAILED or AUTHENTICATION_FAILED. A per-instance counter limits how many
 * challenges in a row are answered, and non-failure responses refill it.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;

import gov.nist.javax.sip.header.MinExpires;

import javax.sip.ClientTransaction;
import javax.sip.IOExceptionEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipRegistrationProcessor extends SipProcessorAdaptor {

	/**
	 * Seconds added to the stored expiration when a 423 carries no Min-Expires header; for
	 * example, 3600 becomes 3900.
	 */
	private static final int DEFAULT_EXTRA_SECONDS = 300;
	private static final int DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED = 20;
	/**
	 * Counts down the challenges still allowed. Starting from 20, twenty challenges in a row are
	 * answered and the twenty-first sets AUTHENTICATION_FAILED.
	 */
	private int authenticationFailedCount = DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED;

	public SipRegistrationProcessor(SipSessionContext context) {

		super(context);
	}

	@Override
	public void processResponse(ResponseEvent event) {
		// The transaction whose REGISTER produced this response; its request supplies the
		// requested expiration and the request to resend.
		ClientTransaction clientTransaction = event.getClientTransaction();
		Response response = event.getResponse();
		// The provider that delivered the event; follow-up requests are sent through it.
		SipProvider sourceSipProvider = (SipProvider) event.getSource();
		switch (response.getStatusCode()) {
		case Response.OK:
			setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);

			processOK(clientTransaction, response);
			break;
		// The provisional 100 is ignored and does not refill the challenge counter.
		case Response.TRYING:
			break;
		case Response.UNAUTHORIZED:
		case Response.PROXY_AUTHENTICATION_REQUIRED:
			processAuthenticationChallenge(clientTransaction, response, sourceSipProvider);
			break;
		case Response.FORBIDDEN:
			processForbidden(clientTransaction, response, sourceSipProvider);
			break;
		case Response.INTERVAL_TOO_BRIEF:
			setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);

			processExpiredTooShort(clientTransaction, response, sourceSipProvider);
			break;
		case Response.NOT_IMPLEMENTED:
			processNotImplemented(clientTransaction, response);
			break;
		default:
			// Any code of 400 or above without its own case ends up here.
			if (response.getStatusCode() >= 400) {
				logError(LogMessages.SIP_REG_FAILED, response.getReasonPhrase());
				setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
			} else {
				// any other non-failure response resets the authentication attempts
				setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);
			}

			break;
		}

	}

	/**
	 * Reads the requested expiration from the request's Expires header, falling back to the
	 * Contact expires parameter. The response value then overrides it the same way. For example, a
	 * request for 3600 answered with 1800 stores 1800 and sets REGISTERED.
	 */
	private void processOK(ClientTransaction inviteTid, Response response) {
		int reqExpires = 0;
		Request req = inviteTid.getRequest();

		ExpiresHeader rExpire = req.getExpires();
		if (rExpire != null) {
			reqExpires = rExpire.getExpires();
		} else {
			ContactHeader rContact = (ContactHeader) req.getHeader(ContactHeader.NAME);
			if (rContact != null) {
				reqExpires = rContact.getExpires();
			}
		}

		getContext().getRegistrationsExpiration();
		// without an expiration in the response, the requested one applies
		int expires = reqExpires;
		ExpiresHeader expireHeader = response.getExpires();
		if (expireHeader != null) {
			expires = expireHeader.getExpires();
		} else {
			ContactHeader contactHeader = (ContactHeader) response.getHeader(ContactHeader.NAME);
			if (contactHeader != null) {
				expires = contactHeader.getExpires();
			}
		}

		// A zero request (a deregistration) gives UNREGISTERED even if the server reports a
		// positive value.
		if (expires <= 0 || reqExpires <= 0) {
			logDebug(LogMessages.SIP_REG_EXPIRED);
			setRegistrationState(SipRegistrationState.UNREGISTERED);
		} else {
			logInfo(LogMessages.SIP_REG_SUCCESS);
			getContext().setRegistrationsExpiration(expires);
			setRegistrationState(SipRegistrationState.REGISTERED);
		}
	}

	/**
	 * Used for 501; the log names the server URI from the context.
	 */
	public void processNotImplemented(ClientTransaction clientTransaction, Response response) {
		logError(LogMessages.SIP_REG_INVALID_SER, getContext().getServerSipAddress().getURI());
		setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
	}

	/**
	 * The counter is decremented before the retry is attempted, so a retry that fails still uses
	 * up one attempt.
	 */
	private void processAuthenticationChallenge(ClientTransaction clientTransaction, Response response, SipProvider sourceSipProvider) {
		if (getAuthenticationFailedCount() > 0) {
			setAuthenticationFailedCount(getAuthenticationFailedCount() - 1);
			try {
				ClientTransaction clientTransactionId = getContext().getSipSecurityManager().handleChallenge(response, clientTransaction, sourceSipProvider);
				// The rebuilt request gets the next CSeq from the shared context, replacing
				// whatever sequence number the security manager produced.
				CSeqHeader cSeq = getContext().getHeaderFactory().createCSeqHeader(getContext().getNextCSeqValue(), Request.REGISTER);
				clientTransactionId.getRequest().setHeader(cSeq);
				clientTransactionId.sendRequest();
				logDebug(LogMessages.SIP_TRAFFIC, RespOrReq.REQ, clientTransactionId.getRequest().toString());
			} catch (Exception e) {
				// Any exception while building or sending the retry ends the attempt as
				// AUTHENTICATION_FAILED.
				logError(LogMessages.SIP_REG_FAILED_AUTH, e.getMessage());
				setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
				return;
			}
		} else {
			setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
			logError(LogMessages.SIP_REG_FAILED_AUTH_TOO_MANY_TIMES);
		}
	}

	/**
	 * The security manager sees the 403 before the state changes; the challenge counter is left
	 * untouched.
	 */
	private void processForbidden(ClientTransaction clientTransaction, Response response, SipProvider sourceSipProvider) {
		getContext().getSipSecurityManager().handleForbiddenResponse(response, clientTransaction, sourceSipProvider);
		logError(LogMessages.SIP_REG_FAILED_AUTH_1, response.getReasonPhrase());
		setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
	}

	/**
	 * Handles 423. The stored expiration is raised first, because both the Contact and Expires
	 * headers of the resent request read it.
	 */
	private void processExpiredTooShort(ClientTransaction clientTransaction, Response response, SipProvider sourceSipProvider) {
		MinExpires minExpHeader = (MinExpires) response.getHeader(MinExpires.NAME);
		if (minExpHeader != null) {
			getContext().setRegistrationsExpiration(minExpHeader.getExpires());
		} else {
			// no minimum given by the server: extend the current expiration
			getContext().setRegistrationsExpiration(getContext().getRegistrationsExpiration() + DEFAULT_EXTRA_SECONDS);
		}

		try {
			// Edits a clone so the finished transaction's request is not changed.
			Request request = (Request) clientTransaction.getRequest().clone();
			ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
			request.removeHeader(ViaHeader.NAME);
			// The Via is rebuilt from the old host, port and transport without a branch, so the
			// old transaction's branch is not reused.
			request.setHeader(getContext().getHeaderFactory().createViaHeader(via.getHost(), via.getPort(), via.getTransport(), null));
			// must remove the To tag of the previous response
			request.removeHeader(ToHeader.NAME);
			request.removeHeader(RouteHeader.NAME);
			request.setHeader(getContext().getHeaderFactory().createCSeqHeader(getContext().getNextCSeqValue(), Request.REGISTER));
			// If the request has no Contact, the resulting exception is caught below and only
			// logged.
			ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
			contact.setExpires(getContext().getRegistrationsExpiration());
			request.setHeader(contact);
			request.setHeader(getContext().getHeaderFactory().createExpiresHeader(getContext().getRegistrationsExpiration()));

			ClientTransaction clientTransactionId = sourceSipProvider.getNewClientTransaction(request);
			clientTransactionId.sendRequest();
			logDebug(LogMessages.SIP_TRAFFIC, RespOrReq.REQ, clientTransactionId.getRequest().toString());

		} catch (Exception e) {
			// A failed resend is only logged; the registration state is not changed.
			logError(LogMessages.SIP_REG_FAILED_MINHERDERS, e.getMessage());
		}
	}

	/**
	 * A timeout while UNREGISTERED is ignored; in any other state it marks the connection as
	 * failed.
	 */
	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
		if (getRegistrationState() == SipRegistrationState.UNREGISTERED) {
			return;
		}
		logError(LogMessages.SIP_REG_TIMEOUT);
		setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
	}

	@Override
	public void processIOException(IOExceptionEvent exceptionEvent) {
		logError(LogMessages.SIP_IO_ERROR, exceptionEvent.getHost(), exceptionEvent.getPort(), exceptionEvent.getTransport());
		setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
	}

	/**
	 * State lives on the context, so other users of the same context see changes made here.
	 */
	private SipRegistrationState getRegistrationState() {
		return getContext().getState();
	}

	private void setRegistrationState(SipRegistrationState sipRegistrationState) {
		getContext().setState(sipRegistrationState);
	}

	/**
	 * Every usable instance is built with a context.
	 */
	private SipRegistrationProcessor() {
		super();
	}

	private int getAuthenticationFailedCount() {
		return authenticationFailedCount;
	}

	private void setAuthenticationFailedCount(int authenticationFailedCount) {
		this.authenticationFailedCount = authenticationFailedCount;
	}
}
