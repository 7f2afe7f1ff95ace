/*
 * Handles SIP responses to outgoing INVITE transactions and moves the matching call participant
 * through its states. Each handler first finds the participant for the transaction's dialog
 * through extractParticipant, and returns early if none is found. It then updates the
 * participant's state. For provisional or final responses that carry a body, it also starts or
 * updates media through beginCommunication. The OK handler builds and sends the ACK before setting
 * the final state. The authentication handler resends the request through the security manager
 * with a new CSeq, and rebinds the participant to the new transaction.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import java.text.ParseException;

import javax.media.format.UnsupportedFormatException;
import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Has no instance fields. All per-call state lives in the participant and session context passed
 * to each handler. Logging helpers come from the superclass.
 */
class SipInviteResponseProcessor extends TelviRoObject {
    // Message texts are kept encoded and decoded once at class load.
    private static final String[] STRINGS;

    static {
        // The highest index used anywhere is 15, so the array needs at least 16 entries. It has
        // 16, and removing any entry would throw ArrayIndexOutOfBoundsException in a handler.
        final String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Decodes entries in order, so STRINGS[i] always comes from encoded[i].
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Handles a 100 Trying response by marking the participant as connecting, unless the
     * participant is already connected or inside a hold or unhold exchange.
     */
    void processTrying(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[4]);
        if (sipParticipantImpl == null) {
            return;
        }
        // Without this guard, a provisional response during hold or unhold would push an
        // established participant back to CONNECTING.
        if (sipParticipantImpl.getState() != SipParticipantState.CONNECTED
                && sipParticipantImpl.getState() != SipParticipantState.HOLDING
                && sipParticipantImpl.getState() != SipParticipantState.HOLD
                && sipParticipantImpl.getState() != SipParticipantState.UNHOLDING) {
            sipParticipantImpl.setState(SipParticipantState.CONNECTING, sipSessionContext);
        }
    }

    /**
     * Handles 180 Ringing. It sets CONNECTING, takes a display name from the Contact header, and
     * starts early media if the response carries a body. It then moves to RING_PARTNER, unless
     * media setup failed.
     */
    void processRinging(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[13]);
        if (sipParticipantImpl == null) {
            return;
        }
        sipParticipantImpl.setState(SipParticipantState.CONNECTING, sipSessionContext);
        final ContactHeader contactHeader =
                (ContactHeader) response.getHeader(STRINGS[14]);
        if (contactHeader != null) {
            String displayName = contactHeader.getAddress().getDisplayName();
            // Blank or whitespace-only names are ignored, so a name learned earlier is not
            // overwritten.
            if (displayName != null && displayName.trim().length() > 0) {
                sipParticipantImpl.setDisplayName(displayName);
            }
        }
        // A zero length skips media setup, so a body-less ringing response only changes state.
        final int length = (int) response.getContentLength().getContentLength();
        if (length > 0) {
            // Uses the platform default charset to turn the body bytes into the SDP text that
            // beginCommunication reads back.
            sipParticipantImpl.setSdpDescription(new String(response.getRawContent()));
            beginCommunication(sipParticipantImpl, sipSessionContext);
        }
        // beginCommunication reports errors only by setting FAILED. This check keeps that failure
        // from being overwritten by RING_PARTNER.
        if (sipParticipantImpl.getState() != SipParticipantState.FAILED) {
            sipParticipantImpl.setState(SipParticipantState.RING_PARTNER, sipSessionContext);
        }
    }

    /**
     * Handles a 200 OK to an INVITE. It works out the target state from the current state, adjusts
     * media, sends the ACK and only then applies the state. For example, HOLDING leads to
     * stopSending, then an ACK, then HOLD.
     */
    void processInviteOK(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[8]);
        if (sipParticipantImpl == null) {
            return;
        }
        try {
            // Plain establishment and unhold both end in CONNECTED. Only the hold branch and a
            // media failure change it.
            SipParticipantState state = SipParticipantState.CONNECTED;
            final int length = (int) response.getContentLength().getContentLength();
            if (length > 0) {
                // The SDP is stored before beginCommunication, because that method reads it back
                // through getSdpDescription.
                sipParticipantImpl.setSdpDescription(new String(response.getRawContent()));
            }
            if (sipParticipantImpl.getState() == SipParticipantState.HOLDING) {
                sipParticipantImpl.getCall().getSession().stopSending();
                state = SipParticipantState.HOLD;
            } else if (sipParticipantImpl.getState() == SipParticipantState.UNHOLDING) {
                sipParticipantImpl.getCall().getSession().startSending();
            } else {
                final SipCallSession sipCallSession = sipParticipantImpl.getCall().getSession();
                // A session whose stream is already running is left as is. Media starts only when
                // there is no session or the stream has not started.
                if (sipCallSession == null || !sipCallSession.isStreamStarted()) {
                    beginCommunication(sipParticipantImpl, sipSessionContext);
                    if (sipParticipantImpl.getState() == SipParticipantState.FAILED) {
                        state = SipParticipantState.FAILED;
                    }
                }
            }
            // Two headers are stripped from the generated ACK and the context filter runs over it
            // before any body is attached.
            final Request ack = trans.createAck();
            ack.removeHeader(STRINGS[7]);
            ack.removeHeader(STRINGS[12]);
            sipSessionContext.filterHeader(ack);
            // With delayed SDP the local offer is carried in the ACK.
            if (sipSessionContext.getAccount().isDelaySDP() &&
                    (sipParticipantImpl.getState() == SipParticipantState.CONNECTING
                            || sipParticipantImpl.getState() == SipParticipantState.RING_PARTNER
                            || sipParticipantImpl.getState() == SipParticipantState.INITIAL_OUTBOUND_CALL)) {
                // Any failure while building the offer is only logged, and the ACK still goes out
                // without a body.
                try {
                    final SipCallSession sipCallSession = sipParticipantImpl.getCall().getSession();
                    if (sipCallSession != null) {
                        // The two table entries are passed as content type and subtype.
                        final ContentTypeHeader contentTypeHeader =
                                sipSessionContext.getHeaderFactory().createContentTypeHeader(
                                        STRINGS[9], STRINGS[10]);
                        ack.setContent(sipCallSession.createSdpOffer(sipSessionContext.getAccount().getLocalSipAddress()),
                                contentTypeHeader);
                    }
                } catch (Exception ex) {
                    logError(LogMessages.SIP_LATE_SDP_FAILED, ex.getMessage());
                }
            }
            // If ACK creation or sending throws SipException, control jumps to the catch below,
            // and the computed state is never applied.
            trans.getDialog().sendAck(ack);
            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[2], ack.toString());
            sipParticipantImpl.setState(state, sipSessionContext);
        } catch (SipException e) {
            logError(LogMessages.SIP_SEND_RESPONSE_FAILED,
                    STRINGS[11], STRINGS[8], e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        }
    }

    /**
     * Any busy response sets BUSY, whatever the participant's current state.
     */
    void processBusy(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[15]);
        if (sipParticipantImpl == null) {
            return;
        }
        sipParticipantImpl.setState(SipParticipantState.BUSY, sipSessionContext);
    }

    /**
     * A request-terminated response ends the participant as DISCONNECTED.
     */
    void processRequestTerminted(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[6]);
        if (sipParticipantImpl == null) {
            return;
        }
        sipParticipantImpl.setState(SipParticipantState.DISCONNECTED, sipSessionContext);
    }

    /**
     * Performs only the participant lookup, so its one effect is the warning logged when no
     * participant matches.
     */
    void processSessionInProgress(final ClientTransaction trans, final Response response,
            final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[5]);
        if (sipParticipantImpl == null) {
            return;
        }
    }

    /**
     * Lets the security manager answer an authentication challenge with a new client transaction.
     * The participant is rebound to that transaction's dialog, transaction and provider, so later
     * responses find it.
     */
    void processAuthenticationChallenge(final ClientTransaction trans, final Response response,
            final SipProvider sipProvider, final SipSessionContext sipSessionContext) {
        final SipParticipantImpl sipParticipantImpl = extractParticipant(trans, sipSessionContext, STRINGS[1]);
        if (sipParticipantImpl == null) {
            return;
        }
        try {
            // Any exception here, including one from sending, sets the participant to FAILED.
            final ClientTransaction tid = sipSessionContext.getSipSecurityManager().handleChallenge(response, trans, sipProvider);
            if (sipParticipantImpl != null) {
                sipParticipantImpl.setDialog(tid.getDialog());
                sipParticipantImpl.setInitialTransaction(tid);
                sipParticipantImpl.setSipProvider(sipProvider);
            }
            final CSeqHeader challengeCSeqHeader
                    = (CSeqHeader) response.getHeader(STRINGS[0]);
            final CSeqHeader cseqHeader;
            // The new CSeq is one past the challenged response's number, so 1 becomes 2. Without a
            // CSeq header, the context's counter supplies the value.
            if (challengeCSeqHeader != null) {
                cseqHeader =
                        sipSessionContext.getHeaderFactory().createCSeqHeader(challengeCSeqHeader.getSeqNumber() + 1L,
                                STRINGS[3]);
            } else {
                cseqHeader =
                        sipSessionContext.getHeaderFactory().createCSeqHeader(sipSessionContext.getNextCSeqValue(),
                                STRINGS[3]);
            }
            // The header is replaced before sendRequest, so the resent request carries the new
            // number.
            tid.getRequest().setHeader(cseqHeader);
            tid.sendRequest();
            logDebug(LogMessages.SIP_TRAFFIC, STRINGS[2], tid.getRequest().toString());
        } catch (Exception e) {
            logError(LogMessages.SIP_SEND_REQUEST_FAILED, STRINGS[1], e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        }
    }

    /**
     * With no session yet, it creates one and treats the stored remote SDP as an offer. An
     * existing session treats it as the answer to its own offer. Each listed failure is logged and
     * sets FAILED rather than propagating, so callers must check the state afterwards.
     */
    private void beginCommunication(final SipParticipantImpl sipParticipantImpl,
            final SipSessionContext sipSessionContext) {
        SipCallSession outboundSession = sipParticipantImpl.getCall().getSession();
        try {
            if (outboundSession == null) {
                outboundSession = sipSessionContext.createCallSession(sipParticipantImpl.getCall());
                outboundSession.processSdpOffer(sipParticipantImpl, sipParticipantImpl.getSdpDescription());
            } else {
                outboundSession.processSdpAnswer(sipParticipantImpl, sipParticipantImpl.getSdpDescription());
            }
        } catch (javax.sdp.SdpParseException e) {
            logError(LogMessages.SDP_PARSE_FAILED, e.getLineNumber(), e.getCharOffset(), e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        } catch (javax.sdp.SdpException e) {
            logError(LogMessages.SDP_FAILE_GET_MEDIA, new Object[]{});
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        } catch (java.io.IOException e) {
            logError(LogMessages.SIP_IO_EXCEPTION, e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        } catch (ParseException e) {
            logError(LogMessages.SDP_PARSE_FAILED_1, sipParticipantImpl.getCanonicalName(), e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        } catch (TelviroMediaException e) {
            logError(LogMessages.SDP_PARSE_FAILED_1, sipParticipantImpl.getCanonicalName(), e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        } catch (UnsupportedFormatException e) {
            logError(LogMessages.SDP_AUDIO_FORMAT, e.getMessage());
            sipParticipantImpl.setState(SipParticipantState.FAILED, sipSessionContext);
        }
    }

    /**
     * Maps the transaction's dialog to a participant through the active calls repository. The
     * message names the calling handler in the warning, and a null result tells every caller to
     * stop.
     */
    private SipParticipantImpl extractParticipant(final ClientTransaction trans,
            final SipSessionContext sipSessionContext, final String message) {
        SipParticipantImpl participant = null;
        participant = sipSessionContext.getActiveCallsRepository().findCallParticipant(trans.getDialog());
        if (participant == null) {
            logWarn(LogMessages.SIP_UNKNOWN_PARTI, message);
        }
        return participant;
    }

    /**
     * XORs each character with one of five keys picked by position mod 5. For example, index 7
     * gives 7 % 5 = 2, so key 89. A one-character input is first XORed with 0x6d, then with 119
     * for index 0.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] ^= key;
        }
        // Interning returns a shared canonical instance for equal results.
        return new String(chars).intern();
    }
}
