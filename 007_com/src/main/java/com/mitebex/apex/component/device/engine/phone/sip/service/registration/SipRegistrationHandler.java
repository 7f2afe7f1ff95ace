/*
 * Registers and unregisters one SIP account with its server through the JAIN SIP API. The
 * constructor fixes the account URI, and that URI's transport parameter later picks both the
 * listening point and the SIP provider from the shared SipSessionContext. The context also
 * supplies the header and message factories, the CSeq counter, the expiration settings and the
 * registration state itself. register builds, sends and keeps a fresh request; unregister needs
 * that kept request, because it clones it with zero expiration. When building or sending fails,
 * the state becomes CONNECTION_FAILED and the error is rethrown as TelviroSipException.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;

import java.text.ParseException;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

/**
 * Manages registration state for a session.
 * 
 */
public class SipRegistrationHandler extends TelviRoObject {

	/**
	 * Used in unregister as the name of the parameter stripped from the Via header of the cloned
	 * request.
	 */
	private static final String BRANCH;
	/**
	 * Looked up by position: index 4 is the method for both the CSeq header and the request line,
	 * indexes 0, 1 and 3 are header names read in unregister, and index 2 is a log argument.
	 */
	private static final String[] STRINGS;
	static {
		// Decode the scrambled string constants.
		BRANCH = unscrambleString(unscrambleChars(""));
		STRINGS = new String[] {
				unscrambleString(unscrambleChars("")),
				unscrambleString(unscrambleChars("")),
				unscrambleString(unscrambleChars("")),
				unscrambleString(unscrambleChars("")),
				unscrambleString(unscrambleChars("")) };
	}

	/**
	 * Shared with other session code; it holds the registration state, so this handler keeps no
	 * state field of its own.
	 */
	private SipSessionContext context;
	private SipURI accountURI;
	/**
	 * Set only after a successful send, so it stays null until the first register succeeds and
	 * keeps the last good request after a later failure.
	 */
	private Request registerRequest;

	/**
	 * The URI gets only a host part and a null user part; the context is assigned last, after the
	 * URI is fully built.
	 */
	public SipRegistrationHandler(String address, int port, String transport,
			SipSessionContext context) throws ParseException,
			PeerUnavailableException {
		// make sure that our accountURI is a sip uri (not tel)
		accountURI = context.getAddressFactory().createSipURI(null,
				address);
		// 5060 is the standard SIP port, so for it the URI carries no explicit port; any other
		// value, such as 5080, is written into the URI.
		if (port != 5060) {
			accountURI.setPort(port);
		}

		accountURI.setTransportParam(transport);
		setContext(context);
	}

	public void register() throws TelviroSipException {
		// Set the current account status to "Registering..."
		setRegistrationState(SipRegistrationState.REGISTERING);

		try {

			// todo: need to keep the from and call id for the duration of the
			// registration?
			final FromHeader fromHeader = getContext()
					.getHeaderFactory()
					.createFromHeader(getContext().getServerSipAddress(),
							SipSessionContext.generateLocalTag());

			// Each call asks the provider for a new Call-ID, so a re-register does not reuse the
			// previous request's Call-ID.
			final CallIdHeader callIdHeader = getRemoteJainSipProvider()
					.getNewCallId();

			// Draws the next value from the context's shared counter, which unregister also
			// advances.
			CSeqHeader cSeqHeader = getContext()
					.getHeaderFactory()
					.createCSeqHeader(getContext().getNextCSeqValue(),
							STRINGS[4]);
			Request request = null;
			ToHeader toHeader = getContext().getHeaderFactory()
					.createToHeader(getContext().getServerSipAddress(), null);
			List<ViaHeader> local = getContext().getLocalViaHeaders(
					getRemoteListeningPoint());
			MaxForwardsHeader maxForwards = getContext()
					.getMaxForwardsHeader();

			ExpiresHeader expHeader = null;
			request = getContext()
					.getMessageFactory()
					.createRequest(getAccountURI(), STRINGS[4],
							callIdHeader, cSeqHeader, fromHeader, toHeader,
							local, maxForwards);

			// add user agent
			final UserAgentHeader userAgentHeader = getContext()
					.getSipCommUserAgentHeader();
			if (userAgentHeader != null) {
				request.addHeader(userAgentHeader);
			}

			// The context value is the default; the account's UI timeout replaces it only when the
			// account asks for that.
			int registrationsExpiration = getRegistrationsExpiration();
			// if we are keeping the registration timeout from the ui, override
			// the value when registering
			if (getContext().getAccount().isKeepSessionTimeoutFromUI()) {
				registrationsExpiration = getContext().getAccount()
						.getRegistrationTimeout();
			}

			expHeader = null;
			// If the factory rejects the value, the context expiration is reset to 3600 and the
			// header is built again from it; this also discards a UI timeout, and a second
			// rejection falls to the outer catch.
			try {
				expHeader = getContext().getHeaderFactory()
						.createExpiresHeader(registrationsExpiration);
			} catch (final InvalidArgumentException ex) {
				getContext().setRegistrationsExpiration(3600);
				registrationsExpiration = getRegistrationsExpiration();
				expHeader = getContext().getHeaderFactory()
						.createExpiresHeader(registrationsExpiration);
			}

			request.addHeader(expHeader);

			// The Contact expiry is kept equal to the Expires header value chosen above.
			final ContactHeader contactHeader = getContext()
					.createRegistrationContactHeader();
			contactHeader.setExpires(registrationsExpiration);
			request.addHeader(contactHeader);

			ClientTransaction clientTransaction = null;

			getContext().getJainSipStack().getSipProviders();
			clientTransaction = getRemoteJainSipProvider()
					.getNewClientTransaction(request);

			// Only transactions that already belong to a dialog advance that dialog's local
			// sequence number.
			if (clientTransaction.getDialog() != null) {
				clientTransaction.getDialog().incrementLocalSequenceNumber();
			}

			logDebug(LogMessages.SIP_TRAFFIC, STRINGS[2], request.toString());

			clientTransaction.sendRequest();

			// Stored after sendRequest returns, so a send that throws leaves the earlier request
			// in place.
			setRegisterRequest(request);

		} catch (Exception ex) {
			// If we have an exception, the registration failed
			setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION,
					ex.getMessage()), ex);
		}
	}

	/**
	 * Calling it while UNREGISTERED only logs a warning and returns without an exception or a
	 * state change.
	 */
	public void unregister() throws TelviroSipException {
		if (getRegistrationState() == SipRegistrationState.UNREGISTERED) {
			logWarn(LogMessages.SIP_INVALID_UNREG);
			return;
		}

		if (getRegisterRequest() == null) {
			// Registration state must be wrong if we're attempting to
			// unregister && we don't have a request to base the unregister
			// message on.
			setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
			throw new TelviroSipException(logString(LogMessages.SIP_LOST_REQUEST));
		}

		// Set before anything is sent; nothing in this method moves the state past UNREGISTERING
		// on success.
		setRegistrationState(SipRegistrationState.UNREGISTERING);

		try {
			// A clone keeps the stored request unchanged, so unregister can be built from it
			// again.
			Request request = (Request) getRegisterRequest().clone();

			// set the expires header to 0 and modify the cseq
			request.getExpires().setExpires(0);
			// enter a valid CSeq, it needs to increment
			final CSeqHeader cSeq = (CSeqHeader) request
					.getHeader(STRINGS[1]);
			// A new number from the shared counter gives the unregister a higher CSeq than the
			// register it is cloned from.
			cSeq.setSeqNumber(getContext().getNextCSeqValue());

			request.setHeader(cSeq);

			final ViaHeader via = ((ViaHeader) request
					.getHeader(STRINGS[3]));
			if (via != null) {
				via.removeParameter(BRANCH);
			}

			final ContactHeader contactHeader = ((ContactHeader) request
					.getHeader(STRINGS[0]));
			// A failure here is only logged, and the request is still sent.
			try {
				contactHeader.setExpires(0);
			} catch (InvalidArgumentException ex) {
				logWarn(
						LogMessages.SIP_CRE_EHANDER_1,
						getRegistrationsExpiration(),
						ex);
			}

			ClientTransaction transaction = null;
			// The provider is picked by the same transport as in register, so the unregister goes
			// out the same way.
			transaction = getRemoteJainSipProvider().getNewClientTransaction(
					request);

			logDebug(LogMessages.SIP_TRAFFIC, STRINGS[2], transaction.getRequest()
					.toString());

			transaction.sendRequest();
		} catch (Exception ex) {
			setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION,
					ex.getMessage()), ex);
		}
	}

	public SipRegistrationState getRegistrationState() {
		return getContext().getState();
	}

	/**
	 * Calls setState only when the state really changes, so setting the current state does
	 * nothing.
	 */
	private void setRegistrationState(SipRegistrationState state) {
		if (getContext().getState() == state) {
			return;
		}
		getContext().setState(state);
	}

	/**
	 * Looked up on each call from the transport the constructor set.
	 */
	private ListeningPoint getRemoteListeningPoint() {
		return getContext().getListeningPoint(accountURI.getTransportParam());
	}

	private SipProvider getRemoteJainSipProvider() {
		return getContext().getJainSipProvider(accountURI.getTransportParam());
	}

	private SipSessionContext getContext() {
		return context;
	}

	public void setContext(SipSessionContext context) {
		this.context = context;
	}

	private SipURI getAccountURI() {
		return accountURI;
	}

	private int getRegistrationsExpiration() {
		return getContext().getRegistrationsExpiration();
	}

	private Request getRegisterRequest() {
		return registerRequest;
	}

	private void setRegisterRequest(Request registerRequest) {
		this.registerRequest = registerRequest;
	}

	/**
	 * Only a one-character input is changed, by XOR on its single character; empty and longer
	 * inputs come back unchanged.
	 */
	private static char[] unscrambleChars(String scrambledString) {
		char[] chars = scrambledString.toCharArray();
		if (chars.length < 2) {
			if (chars.length != 0) {
				chars[0] ^= 90;
			}
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, so index 7
	 * uses the key for case 2; the result is interned.
	 */
	private static String unscrambleString(char[] scrambledChars) {
		for (int i = 0, len = scrambledChars.length; i < len; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 117;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 90;
			}
			scrambledChars[i] ^= key;
		}
		return new String(scrambledChars).intern();
	}

}
