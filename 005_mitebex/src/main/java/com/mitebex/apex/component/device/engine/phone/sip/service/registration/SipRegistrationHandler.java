package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_CRE_EHANDER_1;
import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_EXCEPTION;
import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_INVALID_UNREG;
import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_LOST_REQUEST;
import static com.mitebex.apex.component.device.engine.phone.sip.LogMessages.SIP_TRAFFIC;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.CONNECTION_FAILED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.REGISTERING;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.UNREGISTERED;
import static com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState.UNREGISTERING;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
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
 * Class used as request handler for SIP registrations
 */
public class SipRegistrationHandler extends TelviRoObject {

    /** Via header parameter removed before unregistering. */
    private static final String BRANCH = decode("");

    /** Obfuscated string constants. */
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode(""), decode("") };

    /** SIP URI of client. */
    private SipURI accountURI;

    /** Context for this registration. */
    private SipSessionContext context;

    /** Register request used. */
    private Request registerRequest;

    /**
     * Instantiate a new instance.
     *
     * @param host Host address of registry server.
     * @param port Registry port of registry server.
     * @param transport Transport protocol to use with registry server.
     * @param context Context for this registration.
     * @throws ParseException the parse exception
     * @throws PeerUnavailableException the peer unavailable exception
     */
    public SipRegistrationHandler(final String host, final int port,
            final String transport, final SipSessionContext context)
            throws ParseException, PeerUnavailableException {
        final SipURI uri = context.getAddressFactory().createSipURI(null, host);
        if (port != 5060) {
            uri.setPort(port);
        }
        uri.setTransportParam(transport);

        this.accountURI = uri;
        setContext(context);
    }

    /**
     * Register with registry server.
     *
     * @throws TelviroSipException the telviro sip exception
     */
    public void register() throws TelviroSipException {
        setRegistrationState(REGISTERING);
        try {
            final FromHeader fromHeader = getContext().getHeaderFactory()
                    .createFromHeader(getContext().getServerSipAddress(),
                            SipSessionContext.generateLocalTag());

            final CallIdHeader callIdHeader = getRemoteJainSipProvider()
                    .getNewCallId();

            final CSeqHeader cSeqHeader = getContext().getHeaderFactory()
                    .createCSeqHeader(getContext().getNextCSeqValue(),
                            STRINGS[0]);

            final ToHeader toHeader = getContext().getHeaderFactory()
                    .createToHeader(getContext().getServerSipAddress(), null);

            final List localViaHeaders = getContext().getLocalViaHeaders(getRemoteListeningPoint());

            final MaxForwardsHeader maxForwardsHeader = getContext()
                    .getMaxForwardsHeader();

            final Request registerRequest = getContext().getMessageFactory()
                    .createRequest(getAccountURI(), STRINGS[0],
                            callIdHeader, cSeqHeader, fromHeader, toHeader,
                            localViaHeaders, maxForwardsHeader);

            final UserAgentHeader userAgentHeader = getContext()
                    .getSipCommUserAgentHeader();
            if (userAgentHeader != null) {
                registerRequest.addHeader(userAgentHeader);
            }

            int interval = getRegistrationsExpiration();
            if (getContext().getAccount().isKeepSessionTimeoutFromUI()) {
                interval = getContext().getAccount().getRegistrationTimeout();
            }
            ExpiresHeader expires = null;
            try {
                expires = getContext().getHeaderFactory()
                        .createExpiresHeader(interval);
            } catch (InvalidArgumentException ex) {
                // try with different registration timeout
                getContext().setRegistrationsExpiration(3600);
                interval = getRegistrationsExpiration();
                expires = getContext().getHeaderFactory()
                        .createExpiresHeader(interval);
            }
            registerRequest.addHeader(expires);

            final ContactHeader contactHeader = getContext().createRegistrationContactHeader();
            contactHeader.setExpires(interval);
            registerRequest.addHeader(contactHeader);

            SipProvider sipProvider = null;
            getContext().getJainSipStack().getSipProviders();
            sipProvider = getRemoteJainSipProvider();

            final ClientTransaction registerTransaction = sipProvider
                    .getNewClientTransaction(registerRequest);

            if (registerTransaction.getDialog() != null) {
                registerTransaction.getDialog().incrementLocalSequenceNumber();
            }

            logDebug(SIP_TRAFFIC, STRINGS[1],
                    registerRequest.toString());

            registerTransaction.sendRequest();
            setRegisterRequest(registerRequest);
        } catch (Exception e) {
            setRegistrationState(CONNECTION_FAILED);
            throw new TelviroSipException(logString(SIP_EXCEPTION,
                    e.getMessage()), e);
        }
    }

    /**
     * Remove registration at server.
     *
     * @throws TelviroSipException the telviro sip exception
     */
    public void unregister() throws TelviroSipException {
        if (getRegistrationState() == UNREGISTERED) {
            // already unregistered, nothing to do
            logWarn(SIP_INVALID_UNREG);
            return;
        }

        if (getRegisterRequest() == null) {
            setRegistrationState(CONNECTION_FAILED);
            throw new TelviroSipException(logString(SIP_LOST_REQUEST));
        }

        setRegistrationState(UNREGISTERING);

        try {
            final Request request = (Request) getRegisterRequest().clone();
            request.getExpires().setExpires(0);

            // Fix invalid sequence number
            final CSeqHeader cSeqHeader = (CSeqHeader) request
                    .getHeader(STRINGS[4]);
            cSeqHeader.setSeqNumber(getContext().getNextCSeqValue());
            request.setHeader(cSeqHeader);

            // remove the branch parameter from the via header
            final ViaHeader viaHeader = (ViaHeader) request
                    .getHeader(STRINGS[3]);
            if (viaHeader != null) {
                viaHeader.removeParameter(BRANCH);
            }

            final ContactHeader contactHeader = (ContactHeader) request
                    .getHeader(STRINGS[2]);
            try {
                contactHeader.setExpires(0);
            } catch (InvalidArgumentException ex) {
                // log exception, so we can see what we've done with this
                // very strange data
                logWarn(SIP_CRE_EHANDER_1,
                        getRegistrationsExpiration(), ex);
            }

            SipProvider sipSession = null;
            sipSession = getRemoteJainSipProvider();

            final ClientTransaction unregisterTransaction = sipSession
                    .getNewClientTransaction(request);

            logDebug(SIP_TRAFFIC, STRINGS[1],
                    unregisterTransaction.getRequest().toString());

            unregisterTransaction.sendRequest();
        } catch (Exception e) {
            setRegistrationState(CONNECTION_FAILED);
            throw new TelviroSipException(logString(SIP_EXCEPTION,
                    e.getMessage()), e);
        }
    }

    /**
     * Get the state of this registration.
     *
     * @return The current state of the registration.
     */
    public SipRegistrationState getRegistrationState() {
        return getContext().getState();
    }

    /**
     * Set the current state of the registration.
     *
     * @param state New current state of the registration.
     */
    private void setRegistrationState(final SipRegistrationState state) {
        if (getContext().getState() == state) {
            return;
        }
        getContext().setState(state);
    }

    /**
     * Get ListeningPoint to the remote host.
     *
     * @return ListeningPoint to the remote host.
     */
    private ListeningPoint getRemoteListeningPoint() {
        return getContext().getListeningPoint(accountURI.getTransportParam());
    }

    /**
     * Get SipProvider to the remote host.
     *
     * @return SipProvider to the remote host.
     */
    private SipProvider getRemoteJainSipProvider() {
        return getContext().getJainSipProvider(accountURI.getTransportParam());
    }

    /**
     * Get the context for the registration.
     *
     * @return Context for registration.
     */
    private SipSessionContext getContext() {
        return context;
    }

    /**
     * Set the context for this registration.
     *
     * @param context Context to set.
     */
    public void setContext(SipSessionContext context) {
        this.context = context;
    }

    /**
     * Get the SIP URI of client.
     *
     * @return SIP URI of client.
     */
    private SipURI getAccountURI() {
        return accountURI;
    }

    /**
     * Get number of seconds requested before expiration of registration.
     *
     * @return Requested registration expiration.
     */
    private int getRegistrationsExpiration() {
        return getContext().getRegistrationsExpiration();
    }

    /**
     * Get the register request sent.
     *
     * @return Register request.
     */
    private Request getRegisterRequest() {
        return registerRequest;
    }

    /**
     * Set the register request sent.
     *
     * @param registerRequest Register request to set.
     */
    private void setRegisterRequest(Request registerRequest) {
        this.registerRequest = registerRequest;
    }

    /**
     * Decode an obfuscated string constant.
     *
     * @param encoded Encoded string.
     * @return Decoded string.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x53;
        }
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= keyAt(i);
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 24;
            case 1:
                return 65;
            case 2:
                return 24;
            case 3:
                return 9;
            default:
                return 83;
        }
    }
}
