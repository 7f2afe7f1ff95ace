package com.mitebex.apex.component.device.engine.phone.sip.service.security;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.ListIterator;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipSecurityManager extends TelviRoObject {
	private HeaderFactory		   headerFactory		 = null;
	private SipAccount			   account				 = null;
	private SipSecurityDigestHelper securityHelper		 = new SipSecurityDigestHelper();
	private Hashtable<String, SipCredentialElement> realms = new Hashtable<String, SipCredentialElement>();

	// encoded string table
	private static final String[] STRINGS = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	/**
	 * Decodes an entry of the string table.
	 * @param value the encoded string
	 * @return the decoded string
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 75;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 60;
					break;
				default:
					mask = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public SipSecurityManager(SipAccount account) {
		this.account = account;
	}

	/**
	 * Sets the Header Factory
	 * @param headerFactory
	 */
	public void setHeaderFactory(HeaderFactory headerFactory) {
		this.headerFactory = headerFactory;
	}

	public ClientTransaction handleChallenge(Response response, ClientTransaction transactionResponse, SipProvider sipProvider) throws SipException,
			  InvalidArgumentException, ParseException, TelviroSipException, NullPointerException {
		String branchID = transactionResponse.getBranchId();
		Request request = (Request) transactionResponse.getRequest().clone();
		// Update the via header
		// remove the old ID before attempting to insert a new ID
		removeBranchID(request);
		ListIterator<?> authHeaders = null;
		if (response != null && request != null) {
			if (response.getStatusCode() == Response.UNAUTHORIZED) {
				authHeaders = response.getHeaders(STRINGS[2]);
			} else if (response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED) {
				authHeaders = response.getHeaders(STRINGS[0]);
			}
			// check to make sure we still have our headers
			if (authHeaders == null) {
				throw new NullPointerException(logString(LogMessages.SIP_SE_LOST_HEADER, new Object[0]));
			}
			// Remove headers left from a previous attempt, in case we have multiple authentication steps
			request.removeHeader(STRINGS[1]);
			request.removeHeader(STRINGS[3]);
			// create a new transaction for the retried request
			ClientTransaction retryTran = sipProvider.getNewClientTransaction(request);

			// go through every authentication header we have, and check to see if we:
			// 		1.) have created a CredentialsElement object for the realm
			// 		2.) have used it yet
			// then add these values to the authentication headers
			while (authHeaders.hasNext()) {
				WWWAuthenticateHeader authHeader = (WWWAuthenticateHeader) authHeaders.next();
				String realm = authHeader.getRealm();
				SipCredentialElement elem = getRealms().remove(realm);
				boolean removedBranchId = false;
				// if there is an element, then use it
				if (elem != null) {
					removedBranchId = elem.popBranchID(branchID);
				}
				String password = loadPassword(account);
				// build the element if it doesn't exist for this realm yet
				// or if we've already used it for this branch

				if (elem == null) {
					if (password != null) {
						// we have the password, just build the new CC element that we will add
						elem = createCcEntryWithStoredPassword(password);
					} else {
						// build the element with the account credentials
						elem = createCcEntryWithNewCredentials(realm);
					}
				} else if (removedBranchId) {
					// build a new credential element with the account credentials
					elem = createCcEntryWithNewCredentials(realm);
				}
				// no credentials are available for this realm
				if (elem.getSipUserCredentials() == null) {
					throw new TelviroSipException(logString(LogMessages.SIP_SE_USER_FAULT, new Object[] {realm}));
				}
				// Calculate the Authorization header for this challenge
				AuthorizationHeader authorization = getAuthorization(request.getMethod(), request.getRequestURI().toString(), request.getContent() == null ? ""
						  : request.getContent().toString(), authHeader, elem.getSipUserCredentials());
				// remember the branch id of the new transaction
				elem.pushBranchID(retryTran.getBranchId());
				// now add in the real credential object
				getRealms().put(realm, elem);
				request.addHeader(authorization);
			}

			return retryTran;
		} else {
			throw new NullPointerException(logString(LogMessages.SIP_INVALID_SE_PARAM_2, new Object[0]));
		}
	}

	public void handleForbiddenResponse(Response response, ClientTransaction transaction, SipProvider sipProvider) {
		//there isn't really anything we can do
		getRealms().clear();
	}

	private AuthorizationHeader getAuthorization(String method, String uri, String requestBody, WWWAuthenticateHeader authHeader, SipUserCredentials pcc)
			  throws NullPointerException,
			  ParseException {
		String username = "";
		if (pcc.getUserName() != null) {
			username = pcc.getUserName();
		}

		String password = "";
		if (pcc.getPassword() != null) {
			password = new String(pcc.getPassword());
		}
		String response = getSecurityHelper().calculateResponse(authHeader.getAlgorithm(), username, authHeader.getRealm(), password, authHeader.getNonce(), null,
				  null, method, uri, requestBody, authHeader.getQop());

		AuthorizationHeader authHead = null;
		if (authHeader instanceof ProxyAuthenticateHeader) {
			authHead = headerFactory.createProxyAuthorizationHeader(authHeader.getScheme());
		} else {
			authHead = headerFactory.createAuthorizationHeader(authHeader.getScheme());
		}

		authHead.setUsername(pcc.getUserName());
		authHead.setRealm(authHeader.getRealm());
		authHead.setNonce(authHeader.getNonce());
		authHead.setParameter(STRINGS[5], uri);
		authHead.setResponse(response);
		if (authHeader.getAlgorithm() != null) {
			authHead.setAlgorithm(authHeader.getAlgorithm());
		}
		if (authHeader.getOpaque() != null) {
			authHead.setOpaque(authHeader.getOpaque());
		}
		authHead.setResponse(response);
		return authHead;
	}

	/**
	 * This functions removes the branch Id from the via header
	 * uses the host provided in the via header.
	 * @param request
	 * @throws ParseException
	 * @throws InvalidArgumentException
	 */
	private void removeBranchID(Request request) throws ParseException, InvalidArgumentException {
		// replace the old via header with one without a branch ID
		ViaHeader oldVia = (ViaHeader) request.getHeader(STRINGS[4]);
		request.removeHeader(STRINGS[4]);
		ViaHeader newVia = headerFactory.createViaHeader(oldVia.getHost(), oldVia.getPort(), oldVia.getTransport(), null);
		request.setHeader(newVia);
	}

	/**
	 * Creates SipCredentialElement with the username and password of the account
	 * @param realm realm that the credentials would be for
	 * @return a CredentialElement that would be used in authentication
	 */
	private SipCredentialElement createCcEntryWithNewCredentials(String realm) {
		// generate the new element
		SipCredentialElement elem = new SipCredentialElement();
		SipUserCredentials up = new SipUserCredentials();
		up.setUserName(account.getUserId());
		//first check to see what the password is
		if (account.getPassword() == null) {
			//an empty password
			up.setPassword("".toCharArray());
		} else {
			up.setPassword(account.getPassword().toCharArray());
		}
		elem.setSipUserCredentials(up);

		return elem;
	}

	/**
	 * Creates SipCredentialElement with a username and password that is already stored
	 * @param password the stored password
	 * @return a CredentialElement that would be used in authentication
	 */
	private SipCredentialElement createCcEntryWithStoredPassword(String password) {
		// generate the new element
		SipCredentialElement elem = new SipCredentialElement();
		elem.setSipUserCredentials(new SipUserCredentials());
		elem.getSipUserCredentials().setUserName(account.getUserId());
		elem.getSipUserCredentials().setPassword(password.toCharArray());
		return elem;
	}

	/**
	 * Function to get the user password from storage
	 * @return the stored user password
	 */
	protected String loadPassword(SipAccount account) {
		return account.getPassword();
	}

	private SipSecurityDigestHelper getSecurityHelper() {
		return this.securityHelper;
	}

	private Hashtable<String, SipCredentialElement> getRealms() {
		return this.realms;
	}
}
