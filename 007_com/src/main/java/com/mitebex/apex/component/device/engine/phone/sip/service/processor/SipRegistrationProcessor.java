/*
 * Tracks registration with a SIP server by reacting to transaction outcomes: processResponse
 * dispatches on the response status code, and the timeout and I/O callbacks handle failures, each
 * ending by writing a SipRegistrationState into the shared SipSessionContext. The context also
 * supplies the header factory, the CSeq sequence, the registration expiry and the security manager
 * that the retry paths use. Authentication challenges are answered through the security manager
 * and resent with a fresh CSeq. A per-instance counter limits those retries, and a success and
 * several other responses reset it. Header names come from the STRINGS table, which toChars and
 * then decode fill when the class loads.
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
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The Class SipRegistrationProcessor.
 */
public class SipRegistrationProcessor extends SipProcessorAdaptor {

    /** The Constant DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED. */
    private static final int DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED = 20;

    /** The Constant DEFAULT_EXTRA_SECONDS. */
    private static final int DEFAULT_EXTRA_SECONDS = 300;

    /** Encoded string constants, decoded once when the class is loaded. */
    private static final String[] STRINGS = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    /** Remaining authentication attempts before giving up. */
    private int authenticationFailedCount = DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED;

    /**
     * Sets the authentication failed count.
     * 
     * @param authenticationFailedCount
     *            the new authentication failed count
     */
    private void setAuthenticationFailedCount(int authenticationFailedCount) {
        // Only processResponse and processAuthenticationChallenge change this value; it counts
        // down from DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED and goes back to that value on a 200,
        // a 423 and any non-error code that reaches the default branch.
        this.authenticationFailedCount = authenticationFailedCount;
    }

    /**
     * Gets the authentication failed count.
     * 
     * @return the authentication failed count
     */
    private int getAuthenticationFailedCount() {
        return authenticationFailedCount;
    }

    /**
     * Instantiates a new sIP registration processor.
     */
    private SipRegistrationProcessor() {

    }

    /**
     * Instantiates a new sip registration processor.
     * 
     * @param context
     *            the context
     */
    public SipRegistrationProcessor(SipSessionContext context) {
        // The context passed here holds the registration state and the expiry that every handler
        // below reads and writes.
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processResponse(ResponseEvent responseEvent) {
        ClientTransaction clientTransaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        // The event source is cast to SipProvider because the challenge path and the 423 path send
        // their retries through it.
        SipProvider sipProvider = (SipProvider) responseEvent.getSource();

        switch (response.getStatusCode()) {
        // A 100 is ignored and leaves the counter alone, so an attempt in progress keeps its
        // remaining retries.
        case Response.TRYING:
            break;
        case Response.OK:
            // A success restores the full retry budget, so a later challenge again gets 20
            // attempts.
            setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);
            processOK(clientTransaction, response);
            break;
        case Response.UNAUTHORIZED:
        // A 401 and a 407 share one path, and each one uses up one unit of the retry budget.
        case Response.PROXY_AUTHENTICATION_REQUIRED:
            processAuthenticationChallenge(clientTransaction, response, sipProvider);
            break;
        case Response.FORBIDDEN:
            processForbidden(clientTransaction, response, sipProvider);
            break;
        case Response.INTERVAL_TOO_BRIEF:
            // A 423 resets the counter instead of decrementing it, so interval retries do not
            // count toward the authentication limit.
            setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);
            processExpiredTooShort(clientTransaction, response, sipProvider);
            break;
        case Response.NOT_IMPLEMENTED:
            processNotImplemented(clientTransaction, response);
            break;
        default:
            // Any other code of 400 or more marks the connection failed; lower codes, such as 180
            // or a 3xx, only reset the counter and leave the state as it is.
            if (response.getStatusCode() >= 400) {
                logError(LogMessages.SIP_REG_FAILED, response.getReasonPhrase());
                setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
            } else {
                setAuthenticationFailedCount(DEFAULT_MAX_NUMBER_AUTHENTICATION_FAILED);
            }
            break;
        }
    }

    /**
     * Process ok.
     * 
     * @param clientTransaction
     *            the client transaction
     * @param response
     *            the response
     */
    private void processOK(ClientTransaction clientTransaction, Response response) {
        // Stays 0 when the request carries neither an Expires header nor the header looked up by
        // STRINGS[0], which later forces UNREGISTERED.
        int expires = 0;

        Request request = clientTransaction.getRequest();

        // The requested expiry comes from the Expires header first and falls back to the
        // contact-typed header only when that header is absent.
        ExpiresHeader requestExpires = request.getExpires();
        if (requestExpires != null) {
            expires = requestExpires.getExpires();
        } else {
            ContactHeader contactHeader = (ContactHeader) request.getHeader(STRINGS[0]);
            if (contactHeader != null) {
                expires = contactHeader.getExpires();
            }
        }

        getContext().getRegistrationsExpiration();

        ExpiresHeader expiresHeader = response.getExpires();

        // Defaults to the requested value, so a response with no expiry of its own is treated as
        // granting what was asked.
        int expiresHeaderValue = expires;
        if (expiresHeader != null) {
            expiresHeaderValue = expiresHeader.getExpires();
        } else {
            ContactHeader contactHeader = (ContactHeader) response.getHeader(STRINGS[0]);
            if (contactHeader != null) {
                expiresHeaderValue = contactHeader.getExpires();
            }
        }
        // Compare with the original expires value
        if ((expiresHeaderValue <= 0) || (expires <= 0)) {
            // A value at or below zero on either side counts as a removed registration: a request
            // sent with expiry 0 ends in UNREGISTERED whatever the server returns.
            logDebug(LogMessages.SIP_REG_EXPIRED);
            setRegistrationState(SipRegistrationState.UNREGISTERED);
        } else {
            logInfo(LogMessages.SIP_REG_SUCCESS);
            // The server's value wins over the requested one, so asking for 3600 and getting
            // Expires 1800 stores 1800.
            getContext().setRegistrationsExpiration(expiresHeaderValue);
            setRegistrationState(SipRegistrationState.REGISTERED);
        }
    }

    /**
     * Process not implemented.
     * 
     * @param clientTransaction
     *            the client transaction
     * @param response
     *            the response
     */
    public void processNotImplemented(ClientTransaction clientTransaction, Response response) {
        // A 501 logs the server URI from the context and fails the connection without any retry.
        logError(LogMessages.SIP_REG_INVALID_SER, getContext().getServerSipAddress().getURI());
        setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
    }

    /**
     * Process authentication challenge.
     * 
     * @param clientTransaction
     *            the client transaction
     * @param response
     *            the response
     * @param sipProvider
     *            the sip provider
     */
    private void processAuthenticationChallenge(ClientTransaction clientTransaction, Response response,
            SipProvider sipProvider) {

        // With the counter at 1, this challenge is answered and the counter drops to 0; the next
        // challenge skips straight to the failure lines at the end.
        if (getAuthenticationFailedCount() > 0) {
            setAuthenticationFailedCount(getAuthenticationFailedCount() - 1);
            try {
                ClientTransaction retryTransaction = getContext().getSipSecurityManager().handleChallenge(response, clientTransaction,
                        sipProvider);

                // The retry request built by the security manager gets the context's next CSeq
                // value, so it is not numbered the same as the challenged request.
                CSeqHeader cseqHeader = getContext().getHeaderFactory().createCSeqHeader(getContext().getNextCSeqValue(), STRINGS[4]);

                retryTransaction.getRequest().setHeader(cseqHeader);
                retryTransaction.sendRequest();
                logDebug(LogMessages.SIP_TRAFFIC, STRINGS[5], retryTransaction.getRequest().toString());
                // Returning here keeps a sent retry from falling through to the failure state
                // below.
                return;
            } catch (Exception ex) {
                // Any exception while building or sending the retry ends authentication at once,
                // and the counter stays decremented for this attempt.
                logError(LogMessages.SIP_REG_FAILED_AUTH, ex.getMessage());
                setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
                return;
            }
        }
        // Reached only when the retry budget is spent.
        setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
        logError(LogMessages.SIP_REG_FAILED_AUTH_TOO_MANY_TIMES);
    }

    /**
     * Process forbidden.
     * 
     * @param clientTransaction
     *            the client transaction
     * @param response
     *            the response
     * @param sipProvider
     *            the sip provider
     */
    private void processForbidden(ClientTransaction clientTransaction, Response response, SipProvider sipProvider) {
        // The security manager handles the 403 first; the state then becomes AUTHENTICATION_FAILED
        // whatever it did, and no retry is sent from here.
        getContext().getSipSecurityManager().handleForbiddenResponse(response, clientTransaction, sipProvider);
        logError(LogMessages.SIP_REG_FAILED_AUTH_1, response.getReasonPhrase());
        setRegistrationState(SipRegistrationState.AUTHENTICATION_FAILED);
    }

    /**
     * Process expired too short.
     * 
     * @param clientTransaction
     *            the client transaction
     * @param response
     *            the response
     * @param sipProvider
     *            the sip provider
     */
    private void processExpiredTooShort(ClientTransaction clientTransaction, Response response, SipProvider sipProvider) {
        // The header named by STRINGS[3] is cast to MinExpires, and its value replaces the stored
        // expiry outright.
        MinExpires minHeader = (MinExpires) response.getHeader(STRINGS[3]);

        if (minHeader != null) {
            getContext().setRegistrationsExpiration(minHeader.getExpires());
        } else {
            // Without that header the stored expiry grows by DEFAULT_EXTRA_SECONDS, so 60 becomes
            // 360, and each further 423 adds another 300.
            getContext().setRegistrationsExpiration(getContext().getRegistrationsExpiration() + DEFAULT_EXTRA_SECONDS);
        }

        try {
            Request request = (Request) clientTransaction.getRequest().clone();

            ViaHeader viaHeader = (ViaHeader) request.getHeader(STRINGS[1]);
            request.removeHeader(STRINGS[1]);
            // The Via header is rebuilt from the old host, port and transport with a null branch
            // argument, replacing the one from the earlier transaction.
            request.setHeader(getContext().getHeaderFactory().createViaHeader(viaHeader.getHost(), viaHeader.getPort(), viaHeader.getTransport(), null));
            // Two more headers named in STRINGS are dropped, and the CSeq is replaced with the
            // context's next value.
            request.removeHeader(STRINGS[2]);
            request.removeHeader(STRINGS[6]);
            request.setHeader(getContext().getHeaderFactory().createCSeqHeader(getContext().getNextCSeqValue(), STRINGS[4]));

            ContactHeader contactHeader = (ContactHeader) request.getHeader(STRINGS[0]);
            // Both the contact-typed header and a new Expires header carry the updated expiry, so
            // processOK reads the same value back from this request.
            contactHeader.setExpires(getContext().getRegistrationsExpiration());
            request.setHeader(contactHeader);
            request.setHeader(getContext().getHeaderFactory().createExpiresHeader(getContext().getRegistrationsExpiration()));

            ClientTransaction newClientTransaction = sipProvider.getNewClientTransaction(request);

            newClientTransaction.sendRequest();
            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[5], newClientTransaction.getRequest().toString());
        } catch (Exception ex) {
            // Failures here are only logged, and the registration state is left unchanged.
            logError(LogMessages.SIP_REG_FAILED_MINHERDERS, ex.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // A timeout while already UNREGISTERED is dropped silently; in any other state it counts
        // as a lost connection.
        if (getRegistrationState() == SipRegistrationState.UNREGISTERED) {
            return;
        }
        logError(LogMessages.SIP_REG_TIMEOUT);
        setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        logError(LogMessages.SIP_IO_ERROR, exceptionEvent.getHost(), exceptionEvent.getPort(), exceptionEvent.getTransport());
        // Logs the failing host, port and transport, and sets the state to CONNECTION_FAILED
        // whatever it was before.
        setRegistrationState(SipRegistrationState.CONNECTION_FAILED);
    }

    /**
     * Gets the registration state.
     * 
     * @return the registration state
     */
    private SipRegistrationState getRegistrationState() {
        // The state lives in the shared context and not in this processor, so every holder of the
        // context sees each change.
        return getContext().getState();
    }

    /**
     * Sets the registration state.
     * 
     * @param state
     *            the new registration state
     */
    private void setRegistrationState(SipRegistrationState state) {
        getContext().setState(state);
    }

    /**
     * First decoding step: a single-character value gets its character masked.
     */
    private static char[] toChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only a value of exactly one character is changed here, by XOR with 4; empty and longer
        // values pass to decode untouched.
        if (chars.length == 1) {
            chars[0] ^= 4;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is masked with a repeating five-value key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key cycles by position modulo 5, so index 7 uses 7 % 5 = 2 and mask 103. A
            // one-character value gets 4 from toChars and 112 at index 0, a combined XOR of 116.
            switch (i % 5) {
            case 0:
                mask = 112;
                break;
            case 1:
                mask = 107;
                break;
            case 2:
                mask = 103;
                break;
            case 3:
                mask = 21;
                break;
            default:
                mask = 4;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The result is interned, so equal decoded names share one String instance.
        return new String(chars).intern();
    }

}
