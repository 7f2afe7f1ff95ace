/*
 * Sends the SIP messages that place, answer, end, hold, resume and transfer calls, and records
 * each step in the participant's state. Every operation works through one SipSessionContext, which
 * supplies the factories, providers, headers, account addresses and active-call repository. A
 * SipCallStatusInformer built on that same context sends the bye, cancel, busy and error messages.
 * makePhoneCall and answerPhoneCall create each call's SipCallSession, which supplies its media
 * descriptions; hold, unhold and hangup need one already attached. Several branches read the
 * static SEMBLY flags of SipCallImpl and AbstractEngineTransport, and the transfer methods change
 * them, so behaviour depends on shared static state.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.ReferTo;
import gov.nist.javax.sip.header.extensions.ReferredBy;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SipCallHandler extends TelviRoObject
{
    /**
     * Text constants built once at class load. HEADER_1 and HEADER_2 are the type and subtype of
     * every SDP body's content type, and ALLOW_METHODS fills the Allow header of each request
     * built here. The REFER_ and DEFAULT_ENCODE values assemble the Replaces parameter in the
     * attended transfer.
     */
    private static final String REFER_REPLACES = decode(decode(""));
    private static final String ALLOW_METHODS = decode(decode(""));
    private static final String REFER_FROM_TAG = decode(decode(""));
    private static final String HEADER_1 = decode(decode(""));
    private static final String HEADER_2 = decode(decode(""));
    private static final String DEFAULT_ENCODE = decode(decode(""));
    private static final String REFER_TO_TAG = decode(decode(""));
    /**
     * Disconnect polling sleeps WAIT_INTERVAL milliseconds up to WAIT_TIMES times, so one hangup
     * step waits at most 10 × 2000 ms = 20 seconds.
     */
    private static final int WAIT_INTERVAL = 2000;
    private static final int WAIT_TIMES = 10;
    /**
     * Shared by every call operation; the informer is built from this same context, so both act on
     * one SIP stack.
     */
    private SipSessionContext context;
    private SipCallStatusInformer informer;
    /**
     * Static join-point descriptors, one for each method that catches exceptions. Each is handed
     * to ExceptionLogging together with the caught exception, so the log names the method that
     * failed.
     */
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint0;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint1;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint2;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint3;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint4;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint5;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint6;
    private static final /* synthetic */ JoinPoint.EnclosingStaticPart joinPoint7;
    /**
     * Entry 0 is the request method for new calls and for hold and unhold, and 1 and 4 are debug
     * log labels. Entries 2 and 3 are the address prefixes tested by parseAddress, 5 is the
     * transfer request method, and 6 and 7 feed the join-point Factory.
     */
    private static final String[] STRINGS;

    static {
        // STRINGS must be filled before the Factory reads entries 6 and 7, and the Factory loads
        // the class named by entry 7. Any throwable goes through rethrow, so class initialisation
        // fails rather than leaving final fields unset.
        try {
            final String[] strings = new String[8];
            strings[0] = decode(decode(""));
            strings[1] = decode(decode(""));
            strings[2] = decode(decode(""));
            strings[3] = decode(decode(""));
            strings[4] = decode(decode(""));
            strings[5] = decode(decode(""));
            strings[6] = decode(decode(""));
            strings[7] = decode(decode(""));
            STRINGS = strings;
            final Factory factory = new Factory(STRINGS[6], Class.forName(STRINGS[7]));
            joinPoint0 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 132);
            joinPoint1 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 174);
            joinPoint2 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 294);
            joinPoint3 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 334);
            joinPoint4 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 377);
            joinPoint5 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), decode(decode("")), decode(decode(""))), 427);
            joinPoint6 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], "", "", "", decode(decode(""))), 504);
            joinPoint7 = factory.makeESJP(decode(decode("")), factory.makeMethodSig("", decode(decode("")), STRINGS[7], decode(decode("")), decode(decode("")), "", decode(decode(""))), 610);
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Only stores state; nothing is sent until a call method runs.
     */
    public SipCallHandler(final SipSessionContext context) {
        this.context = context;
        this.informer = new SipCallStatusInformer(context);
    }

    /**
     * Places an outbound call and returns the call object without waiting for a response. The
     * order matters. The client transaction must exist before the participant and its call are
     * created from it. The session must be attached before the offer is built, and the body must
     * be set before sendRequest. Any failure, including an unparsable number, is logged with
     * joinPoint0 and rethrown as TelviroSipException carrying the cause's message.
     */
    public SipCallImpl makePhoneCall(final String number, final String deviceId) throws TelviroSipException, TelviroMediaException {
        try {
            final Request inviteRequest = this.createInviteRequest(this.parseAddress(number), deviceId);
            final ContentTypeHeader contentTypeHeader = this.getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
            final SipProvider defaultJainSipProvider = this.getContext().getDefaultJainSipProvider();
            final ClientTransaction newClientTransaction = defaultJainSipProvider.getNewClientTransaction(inviteRequest);
            final SipParticipantImpl createParticipant = this.getContext().createParticipant(newClientTransaction, defaultJainSipProvider);
            final SipCallSession sipCallSession = this.getContext().createCallSession(createParticipant.getCall());
            createParticipant.getCall().setSession(sipCallSession);
            // The call is registered as active before the request goes out, so shutdown can reach
            // it before any response arrives.
            this.getContext().getActiveCallsRepository().addCall(createParticipant.getCall());
            inviteRequest.setContent(sipCallSession.createSdpOffer(this.getContext().getAccount().getLocalSipAddress()), contentTypeHeader);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], inviteRequest.toString() });
            newClientTransaction.sendRequest();
            return createParticipant.getCall();
        }
        catch (Exception ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint0);
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[] { ex.getMessage() }), ex);
        }
    }

    /**
     * Accepts an inbound call with a status-200 response whose body carries the media description.
     * The participant must hold its initial transaction and a server-side dialog; otherwise it is
     * marked DISCONNECTED and an exception is thrown. A participant in any state other than
     * INITIAL_INBOUND_CALL is logged and left untouched.
     */
    public void answerPhoneCall(final SipParticipantImpl sipParticipantImpl) throws TelviroSipException, TelviroMediaException {
        final Transaction initialTransaction = sipParticipantImpl.getInitialTransaction();
        final Dialog dialog = sipParticipantImpl.getDialog();
        if (initialTransaction == null || !dialog.isServer()) {
            sipParticipantImpl.setState(SipParticipantState.DISCONNECTED, this.getContext());
            throw new TelviroSipException(this.logString(LogMessages.SIP_INIT_ERROR, new Object[0]));
        }
        if (sipParticipantImpl.getState() != SipParticipantState.INITIAL_INBOUND_CALL) {
            this.logInfo(LogMessages.SIP_CAN_NOT_ANSWER, new Object[] { sipParticipantImpl });
            return;
        }
        try {
            // The cast relies on the server-side dialog check above; if it fails, the outer
            // handler marks the participant DISCONNECTED.
            final ServerTransaction serverTransaction = (ServerTransaction)initialTransaction;
            // The response is created from the original request, so it carries that request's
            // Call-ID, CSeq, From and Via.
            final Response response = this.getContext().getMessageFactory().createResponse(200, sipParticipantImpl.getInitialTransaction().getRequest());
            response.setHeader(this.getContext().getSipCommUserAgentHeader());
            this.getContext().attachToTag(response, dialog);
            final ContentTypeHeader contentTypeHeader = this.getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
            try {
                final SipCallSession sipCallSession = this.getContext().createCallSession(sipParticipantImpl.getCall());
                sipParticipantImpl.getCall().setSession(sipCallSession);
                String sdpContent;
                // If the incoming request carried an SDP description, the body answers it through
                // processSdpOffer; otherwise the body is a fresh offer.
                if (!StringUtility.isEmptyString(sipParticipantImpl.getSdpDescription())) {
                    sdpContent = sipCallSession.processSdpOffer(sipParticipantImpl, sipParticipantImpl.getSdpDescription());
                }
                else {
                    sdpContent = sipCallSession.createSdpOffer();
                }
                response.setContent(sdpContent, contentTypeHeader);
            }
            catch (TelviroMediaException ex) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint1);
                this.getInformer().sendErrorResponse(sipParticipantImpl, 488);
                throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[0]), ex);
            }
            response.addHeader(this.getContext().getContactHeader());
            serverTransaction.sendResponse(response);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], response.toString() });
        }
        catch (Exception ex2) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex2, SipCallHandler.joinPoint1);
            sipParticipantImpl.setState(SipParticipantState.DISCONNECTED, this.getContext());
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[0]), ex2);
        }
    }

    /**
     * Ends a participant according to its current state. A connected participant gets
     * sendByeRequest, and a connecting or ringing one gets sendCancelRequest; after either, the
     * method blocks in waitParticipantDisconnect. An unanswered inbound participant gets
     * sendBusyResponse. Participants already DISCONNECTED or FAILED only produce a warning. For
     * all others, the finally block forces DISCONNECTED even if a send threw or the far side never
     * confirmed.
     */
    public void hangupCallParticipant(final SipParticipantImpl sipParticipantImpl) throws ClassCastException, TelviroSipException, SipException, InvalidArgumentException, ParseException, UnknownHostException {
        final boolean sembly = SipCallImpl.SEMBLY;
        if (sipParticipantImpl.getState().equals(SipParticipantState.DISCONNECTED) || sipParticipantImpl.getState().equals(SipParticipantState.FAILED)) {
            this.logWarn(LogMessages.SIP_INVALID_HANGUP, new Object[0]);
            return;
        }
        try {
            if (sipParticipantImpl.getState() == SipParticipantState.CONNECTED) {
                this.getInformer().sendByeRequest(sipParticipantImpl);
                this.waitParticipantDisconnect(sipParticipantImpl);
                // With SipCallImpl.SEMBLY false at entry, the method stops after the first
                // matching case. When it is true, the state is read again and the later cases may
                // also apply.
                if (!sembly) {
                    return;
                }
            }
            if (sipParticipantImpl.getState() == SipParticipantState.CONNECTING || sipParticipantImpl.getState() == SipParticipantState.RING_PARTNER) {
                // With no initial transaction there is nothing to cancel; the finally block still
                // marks the participant DISCONNECTED.
                if (sipParticipantImpl.getInitialTransaction() == null) {
                    return;
                }
                this.getInformer().sendCancelRequest(sipParticipantImpl);
                this.waitParticipantDisconnect(sipParticipantImpl);
                if (!sembly) {
                    return;
                }
            }
            if (sipParticipantImpl.getState() == SipParticipantState.INITIAL_INBOUND_CALL) {
                this.getInformer().sendBusyResponse(sipParticipantImpl);
            }
        }
        finally {
            sipParticipantImpl.setState(SipParticipantState.DISCONNECTED, this.getContext());
        }
    }

    /**
     * Sends an in-dialog request using method STRINGS[0], the same method used for new calls, with
     * the hold variant of the SDP offer. It uses the participant's own dialog and SIP provider.
     * The state is set before sendRequest, so it already reads HOLDING when any response is
     * processed. Any failure is logged with joinPoint2 and wrapped.
     */
    public void holdParticipiant(final SipParticipantImpl sipParticipantImpl) throws TelviroSipException {
        try {
            final Request request = sipParticipantImpl.getDialog().createRequest(STRINGS[0]);
            // Only the first local Via header is used, replacing the Via the dialog put on the
            // request.
            request.setHeader((Header)this.getContext().getLocalViaHeaders(this.getContext().getDefaultListeningPoint()).get(0));
            request.setHeader(this.getContext().getContactHeader());
            final ClientTransaction newClientTransaction = sipParticipantImpl.getSipProvider().getNewClientTransaction(request);
            final ContentTypeHeader contentTypeHeader = this.getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
            request.setContent(sipParticipantImpl.getCall().getSession().createSdpOfferForHolding(this.getContext().getAccount().getLocalSipAddress()), contentTypeHeader);
            this.getContext().filterHeader(request);
            final Allow allow = new Allow();
            allow.setMethod(SipCallHandler.ALLOW_METHODS);
            request.setHeader(allow);
            sipParticipantImpl.setState(SipParticipantState.HOLDING, this.getContext());
            sipParticipantImpl.getDialog().sendRequest(newClientTransaction);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], request.toString() });
        }
        catch (Exception ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint2);
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[] { ex.getMessage() }), ex);
        }
    }

    /**
     * Works like holdParticipiant, but sends a full offer from the account's local address and
     * sets the UNHOLDING state. Unlike the hold request, it increments the dialog's local sequence
     * number and writes that value into an explicit CSeq header, which overrides the one
     * createRequest assigned.
     */
    public void unholdParticipiant(final SipParticipantImpl sipParticipantImpl) throws TelviroSipException {
        try {
            final Request request = sipParticipantImpl.getDialog().createRequest(STRINGS[0]);
            sipParticipantImpl.getDialog().incrementLocalSequenceNumber();
            request.setHeader(this.getContext().getHeaderFactory().createCSeqHeader(sipParticipantImpl.getDialog().getLocalSeqNumber(), STRINGS[0]));
            request.setHeader((Header)this.getContext().getLocalViaHeaders(this.getContext().getDefaultListeningPoint()).get(0));
            request.setHeader(this.getContext().getContactHeader());
            final ClientTransaction newClientTransaction = sipParticipantImpl.getSipProvider().getNewClientTransaction(request);
            final ContentTypeHeader contentTypeHeader = this.getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
            request.setContent(sipParticipantImpl.getCall().getSession().createSdpOffer(this.getContext().getAccount().getLocalSipAddress()), contentTypeHeader);
            this.getContext().filterHeader(request);
            final Allow allow = new Allow();
            allow.setMethod(SipCallHandler.ALLOW_METHODS);
            request.setHeader(allow);
            sipParticipantImpl.setState(SipParticipantState.UNHOLDING, this.getContext());
            sipParticipantImpl.getDialog().sendRequest(newClientTransaction);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], request.toString() });
        }
        catch (Exception ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint3);
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[] { ex.getMessage() }), ex);
        }
    }

    /**
     * Asks the far party of the participant's dialog to call another target, given as text and
     * parsed the same way as a dialed number. Refer-To carries that target, and Referred-By
     * carries the server address with the context's display name. The participant moves to
     * REFERRING before the request is sent, and errors are logged with joinPoint4 and wrapped.
     */
    public void transfer(final SipParticipantImpl sipParticipantImpl, final String displayName) throws TelviroSipException {
        final boolean sembly = SipCallImpl.SEMBLY;
        try {
            final Request request = sipParticipantImpl.getDialog().createRequest(STRINGS[5]);
            sipParticipantImpl.getDialog().incrementLocalSequenceNumber();
            // The CSeq comes from the dialog counter just incremented, replacing the value
            // createRequest assigned.
            request.setHeader(this.getContext().getHeaderFactory().createCSeqHeader(sipParticipantImpl.getDialog().getLocalSeqNumber(), STRINGS[5]));
            request.setHeader((Header)this.getContext().getLocalViaHeaders(this.getContext().getDefaultListeningPoint()).get(0));
            final ReferTo to = new ReferTo();
            // Bare text with no host gets the local host appended by parseAddress before it
            // becomes the Refer-To address.
            to.setAddress(this.parseAddress(displayName));
            request.setHeader((Header)to);
            final Address serverSipAddress = this.getContext().getServerSipAddress();
            serverSipAddress.setDisplayName(this.getContext().getDisplayName());
            final ReferredBy referredBy = new ReferredBy();
            referredBy.setAddress(serverSipAddress);
            request.setHeader((Header)referredBy);
            request.setHeader(this.getContext().getContactHeader());
            this.getContext().filterHeader(request);
            final Allow allow = new Allow();
            allow.setMethod(SipCallHandler.ALLOW_METHODS);
            request.setHeader(allow);
            sipParticipantImpl.getDialog().incrementLocalSequenceNumber();
            final ClientTransaction newClientTransaction = sipParticipantImpl.getSipProvider().getNewClientTransaction(request);
            sipParticipantImpl.setState(SipParticipantState.REFERRING, this.getContext());
            sipParticipantImpl.getDialog().sendRequest(newClientTransaction);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], request.toString() });
        }
        catch (Exception ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint4);
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[] { ex.getMessage() }), ex);
        }
        // Runs only when the send succeeded. The flag read at entry is written back inverted into
        // SipCallImpl.SEMBLY, a static shared by every handler, which changes how later hangups
        // and waits branch.
        if (AbstractEngineTransport.SEMBLY) {
            SipCallImpl.SEMBLY = !sembly;
        }
    }

    /**
     * Transfers the participant's far party onto the call held by sipParticipantImpl2. Refer-To is
     * the second participant's address with a REFER_REPLACES parameter. That parameter names the
     * second dialog by its Call-ID, remote tag and local tag, so the receiver can tell which
     * existing dialog to replace. The rest of the request is built and sent like the single-target
     * transfer.
     */
    public void transfer(final SipParticipantImpl sipParticipantImpl, final SipParticipantImpl sipParticipantImpl2) throws TelviroSipException {
        final boolean sembly = SipCallImpl.SEMBLY;
        try {
            final Request request = sipParticipantImpl.getDialog().createRequest(STRINGS[5]);
            sipParticipantImpl.getDialog().incrementLocalSequenceNumber();
            request.setHeader(this.getContext().getHeaderFactory().createCSeqHeader(sipParticipantImpl.getDialog().getLocalSeqNumber(), STRINGS[5]));
            request.setHeader((Header)this.getContext().getLocalViaHeaders(this.getContext().getDefaultListeningPoint()).get(0));
            // The Call-ID, the remote tag after REFER_TO_TAG and the local tag after
            // REFER_FROM_TAG are joined, then URL-encoded with charset DEFAULT_ENCODE. An
            // unsupported charset throws, and the exception is wrapped below.
            final StringBuffer sb = new StringBuffer();
            sb.append(sipParticipantImpl2.getDialog().getCallId().getCallId());
            sb.append("");
            sb.append(SipCallHandler.REFER_TO_TAG);
            sb.append("");
            sb.append(sipParticipantImpl2.getDialog().getRemoteTag());
            sb.append("");
            sb.append(SipCallHandler.REFER_FROM_TAG);
            sb.append("");
            sb.append(sipParticipantImpl2.getDialog().getLocalTag());
            final String encode = URLEncoder.encode(sb.toString(), SipCallHandler.DEFAULT_ENCODE);
            // The buffer is reused to build the final target address.
            sb.setLength(0);
            sb.append(sipParticipantImpl2.getAddress());
            appendReplaces: {
                // When the address check holds, the address's last character is dropped so the
                // parameter can be inserted ahead of it. The labelled block ends there unless
                // SipCallImpl.SEMBLY was true at entry. In that case
                // AbstractEngineTransport.SEMBLY is flipped and the parameter is appended once
                // more below.
                if (sipParticipantImpl2.getAddress().endsWith("")) {
                    sb.setLength(sb.length() - 1);
                    sb.append("");
                    sb.append(SipCallHandler.REFER_REPLACES);
                    sb.append("");
                    sb.append(encode);
                    sb.append("");
                    if (!sembly) {
                        break appendReplaces;
                    }
                    AbstractEngineTransport.SEMBLY = !AbstractEngineTransport.SEMBLY;
                }
                // When the check fails, the parameter follows the full address.
                sb.append("");
                sb.append(SipCallHandler.REFER_REPLACES);
                sb.append("");
                sb.append(encode);
            }
            // The target is logged before parsing, so a malformed value is visible even when
            // parseAddress throws.
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[4], sb.toString() });
            final ReferTo to = new ReferTo();
            to.setAddress(this.parseAddress(sb.toString()));
            request.setHeader((Header)to);
            final Address serverSipAddress = this.getContext().getServerSipAddress();
            serverSipAddress.setDisplayName(this.getContext().getDisplayName());
            final ReferredBy referredBy = new ReferredBy();
            referredBy.setAddress(serverSipAddress);
            request.setHeader((Header)referredBy);
            request.setHeader(this.getContext().getContactHeader());
            this.getContext().filterHeader(request);
            final Allow allow = new Allow();
            allow.setMethod(SipCallHandler.ALLOW_METHODS);
            request.setHeader(allow);
            sipParticipantImpl.getDialog().incrementLocalSequenceNumber();
            final ClientTransaction newClientTransaction = sipParticipantImpl.getSipProvider().getNewClientTransaction(request);
            sipParticipantImpl.setState(SipParticipantState.REFERRING, this.getContext());
            sipParticipantImpl.getDialog().sendRequest(newClientTransaction);
            this.logDebug(LogMessages.SIP_TRAFFIC, new Object[] { STRINGS[1], request.toString() });
        }
        catch (Exception ex) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint5);
            throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, new Object[] { ex.getMessage() }), ex);
        }
    }

    /**
     * Hangs up every participant of every active call, one at a time; each hangup may block for up
     * to 20 seconds in waitParticipantDisconnect. A failure for one participant is logged with its
     * message and the loop moves on, so one bad participant does not stop the rest.
     */
    public void shutdown() {
        final Iterator iterator = this.getContext().getActiveCallsRepository().getActiveCalls().iterator();
        while (iterator.hasNext()) {
            final SipCallImpl sipCallImpl = (SipCallImpl)iterator.next();
            final Iterator participantIterator = sipCallImpl.getSnapShootParticipants().iterator();
            while (participantIterator.hasNext()) {
                final SipParticipant participant = (SipParticipant)participantIterator.next();
                try {
                    this.hangupCallParticipant((SipParticipantImpl)participant);
                }
                catch (Exception ex) {
                    ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint6);
                    this.logWarn(LogMessages.SIP_HANGUP_FAILED, new Object[] { participant, ex.getMessage() });
                }
            }
        }
    }

    /**
     * Builds the initial request for a new call to address, with a new Call-ID, a fresh local tag
     * in From and the target's URI as Request-URI. If the caller text s is empty, From holds the
     * server address with the context's display name. Otherwise, parts of s override the From
     * display name and user.
     */
    private Request createInviteRequest(final Address address, final String s) throws TelviroSipException, UnknownHostException, InvalidArgumentException, ParseException, PeerUnavailableException {
        final boolean sembly = SipCallImpl.SEMBLY;
        final CallIdHeader newCallId = this.getContext().getDefaultJainSipProvider().getNewCallId();
        // The CSeq comes from the context's counter because no dialog exists yet.
        final CSeqHeader cSeqHeader = this.getContext().getHeaderFactory().createCSeqHeader(this.getContext().getNextCSeqValue(), STRINGS[0]);
        FromHeader fromHeader = null;
        if (StringUtility.isEmptyString(s)) {
            final Address serverSipAddress = this.getContext().getServerSipAddress();
            serverSipAddress.setDisplayName(this.getContext().getDisplayName());
            fromHeader = this.getContext().getHeaderFactory().createFromHeader(serverSipAddress, SipSessionContext.generateLocalTag());
        }
        else {
            // With two or more parts, the first becomes the display name and the second the URI
            // user. A single all-digit part, such as 1001, becomes the URI user, and also the
            // display name only when SEMBLY was true at entry. Any other single part becomes just
            // the display name, and no parts leaves the server address as it is.
            final String[] split = s.split("");
            final Address serverSipAddress = this.getContext().getServerSipAddress();
            applyCaller: {
                if (split.length >= 2) {
                    serverSipAddress.setDisplayName(split[0]);
                    final SipURI serverSipURI = this.getContext().getServerSipURI();
                    serverSipURI.setUser(split[1]);
                    serverSipAddress.setURI(serverSipURI);
                    if (!sembly) {
                        break applyCaller;
                    }
                }
                if (split.length == 1) {
                    if (StringUtility.isDigits(split[0])) {
                        final SipURI serverSipURI = this.getContext().getServerSipURI();
                        serverSipURI.setUser(split[0]);
                        serverSipAddress.setURI(serverSipURI);
                        if (sembly) {
                            serverSipAddress.setDisplayName(split[0]);
                        }
                    }
                    else {
                        serverSipAddress.setDisplayName(split[0]);
                    }
                }
            }
            fromHeader = this.getContext().getHeaderFactory().createFromHeader(serverSipAddress, SipSessionContext.generateLocalTag());
        }
        // The To tag is null because the far side adds its own tag in its response.
        final ToHeader toHeader = this.getContext().getHeaderFactory().createToHeader(address, null);
        final List localViaHeaders = this.getContext().getLocalViaHeaders(this.getContext().getDefaultListeningPoint());
        final MaxForwardsHeader maxForwardsHeader = this.getContext().getMaxForwardsHeader();
        final ContactHeader contactHeader = this.getContext().getContactHeader();
        final UserAgentHeader sipCommUserAgentHeader = this.getContext().getSipCommUserAgentHeader();
        final Request request = this.getContext().getMessageFactory().createRequest(toHeader.getAddress().getURI(), STRINGS[0], newCallId, cSeqHeader, fromHeader, toHeader, localViaHeaders, maxForwardsHeader);
        // The User-Agent header is optional and added only when the context supplies one.
        if (sipCommUserAgentHeader != null) {
            request.addHeader(sipCommUserAgentHeader);
        }
        request.addHeader(contactHeader);
        final Allow allow = new Allow();
        allow.setMethod(SipCallHandler.ALLOW_METHODS);
        request.setHeader(allow);
        return request;
    }

    /**
     * Polls the participant's state, which nothing in this loop changes. It stops once the state
     * is DISCONNECTED, or FAILED when SipCallImpl.SEMBLY was false at entry. Between checks it
     * sleeps 2000 ms, for at most 10 checks. It never throws and returns silently on timeout;
     * hangupCallParticipant then forces the state itself.
     */
    private void waitParticipantDisconnect(final SipParticipantImpl sipParticipantImpl) {
        final boolean sembly = SipCallImpl.SEMBLY;
        int i = 0;
        while (i < WAIT_TIMES) {
            final SipParticipantState state = sipParticipantImpl.getState();
            if (state != SipParticipantState.DISCONNECTED) {
                if (state != SipParticipantState.FAILED || sembly) {
                    try {
                        Thread.sleep(WAIT_INTERVAL);
                    }
                    catch (Exception ex) {
                        ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ex, SipCallHandler.joinPoint7);
                        this.logWarn(LogMessages.INTERRUPTED_EXCEPTION, new Object[] { ex.getMessage() });
                    }
                    ++i;
                    continue;
                }
            }
            break;
        }
    }

    /**
     * Turns dialed text into a SIP address. Text with no '@' (char 64) that does not start with
     * STRINGS[3] gets the host of the account's local SIP URI appended. Then text holding an '@'
     * but lacking STRINGS[2], checked case-insensitively, gets STRINGS[2] as a prefix. The address
     * factory parses the result and throws ParseException on malformed text; null input fails at
     * trim.
     */
    private Address parseAddress(final String addressText) throws ParseException, PeerUnavailableException {
        String trim = addressText.trim();
        if (trim.indexOf(64) == -1 && !trim.trim().startsWith(STRINGS[3])) {
            trim = trim + "" + ((SipURI)this.getContext().getLocalSipAddress().getURI()).getHost();
        }
        if (trim.toLowerCase().indexOf(STRINGS[2]) == -1 && trim.indexOf(64) != -1) {
            trim = STRINGS[2] + trim;
        }
        return this.getContext().getAddressFactory().createAddress(trim);
    }

    private SipSessionContext getContext() {
        return this.context;
    }

    private SipCallStatusInformer getInformer() {
        return this.informer;
    }

    // First step of the string deobfuscation: single-character strings get their only character flipped.
    private static char[] decode(final String encoded) {
        final char[] charArray = encoded.toCharArray();
        if (charArray.length >= 2) {
            return charArray;
        }
        charArray[0] ^= 'k';
        return charArray;
    }

    // Second step of the string deobfuscation: XOR with a five-character repeating key.
    private static String decode(final char[] array) {
        // array2 aliases array, so the input is changed in place before being copied into the
        // String. The String is interned, so equal constants share one instance.
        final char[] array2 = array;
        for (int length = array2.length, i = 0; i < length; ++i) {
            final char c = array[i];
            final String s;
            switch (i % 5) {
                case 0: {
                    s = "Z";
                    break;
                }
                case 1: {
                    s = "H";
                    break;
                }
                case 2: {
                    s = "\u0014";
                    break;
                }
                case 3: {
                    s = "M";
                    break;
                }
                default: {
                    s = "k";
                    break;
                }
            }
            array2[i] = (char)(c ^ s.toCharArray()[0]);
        }
        return new String(array).intern();
    }

    // Rethrows any throwable from the static initializer without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without being declared. The
        // RuntimeException return type lets the static block write throw rethrow(t), which ends
        // the block on that path.
        throw (T) thrown;
    }
}
