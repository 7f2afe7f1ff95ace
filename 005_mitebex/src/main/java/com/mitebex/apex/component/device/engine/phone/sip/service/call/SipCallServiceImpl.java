package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCall;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCallService;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.DtmfListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallStateChangeListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantStateChangeListener;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.ParseException;
import java.util.Collection;

/**
 * Implementation for SipCallService. This is the Facade for all of the call-level abstractions.
 * 
 */
public class SipCallServiceImpl extends TelviRoObject implements SipCallService {
    private SipCallHandler callHandler;
    private SipSessionContext context;

    /**
     * Creates new SipCallServiceImpl with the given session context.
     */
    public SipCallServiceImpl(SipSessionContext context) {

        this.context = context;
        callHandler = new SipCallHandler(context);
    }

    /**
     * Makes outgoing call to the given phone number.
     * 
     * @param number
     *            Phone number.
     * 
     * @return The new call.
     * 
     * @throws ParseException
     * @throws TelviroMediaException
     * @throws TelviroSipException
     */
    public SipCallImpl makeOutboundCall(String number, String localNumber) throws TelviroSipException,
            TelviroMediaException, ParseException {

        logInfo(LogMessages.SIP_CALL_OUT, new Object[] { number });

        return getCallHandler().makePhoneCall(number, localNumber);
    }

    /**
     * Answers given participant.
     * 
     * @param participant
     *            Participant belonging to the given call
     * @throws TelviroMediaException
     * @throws TelviroSipException
     */
    public void answerInboundCall(SipParticipant participant) throws TelviroSipException, TelviroMediaException {

        getCallHandler().answerPhoneCall((SipParticipantImpl) participant);
    }

    /**
     * Hangs up given participant.
     * 
     * @param participant
     *            Participant to hang up.
     * 
     * @throws TelviroSipException
     */
    @SuppressExceptionLogging
    public void hangup(SipParticipant participant) throws TelviroSipException {
        try {
            getCallHandler().hangupCallParticipant((SipParticipantImpl) participant);
        } catch (TelviroSipException e) {

            logError(LogMessages.SIP_EXCEPTION, new Object[] { e.getMessage() });
            throw e;
        } catch (Exception e) {
            logError(LogMessages.RTP_EXCEPTION, new Object[] { e.getMessage() });
            throw new TelviroSipException(e);
        }
    }

    /**
     * Hangs up given call and all of its participants.
     * 
     * @param call
     *            Call to hang up.
     * 
     * @throws TelviroSipException
     */
    @SuppressExceptionLogging
    public void hangup(SipCall call) throws TelviroSipException {

        if (call == null) { return; }

        TelviroSipException actualException = null;
        /*
         * Call hangup on a snapshot of the participants, so that changes to the call's participants made during the
         * hangup do not disturb the iteration. The last failure is rethrown after all participants were tried.
         */
        Collection<SipParticipant> snapShootParticipants = ((SipCallImpl) call).getSnapShootParticipants();

        for (SipParticipant participant : snapShootParticipants) {

            try {
                hangup(participant);
            } catch (TelviroSipException e) {

                actualException = e;
            }
        }
        if (actualException != null) {

            logError(LogMessages.RTP_EXCEPTION, new Object[] { actualException.getMessage() });
            throw actualException;
        }
    }

    /**
     * {@inheritDoc}
     */
    public TransferResult transfer(SipParticipant participant, String destination) {

        TransferResult result = TransferResult.SUCCESS;
        try {
            getCallHandler().transfer((SipParticipantImpl) participant, destination);
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
            result = TransferResult.ERROR;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public TransferResult transfer(SipParticipant transferer, SipParticipant target) {

        TransferResult result = TransferResult.SUCCESS;
        try {
            getCallHandler().transfer((SipParticipantImpl) transferer, (SipParticipantImpl) target);
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, new Object[] { e });
            result = TransferResult.ERROR;
        }
        return result;
    }

    /**
     * Puts a participant on hold, if it is currently connected.
     */
    public void holdParticipient(SipParticipant participant) throws TelviroSipException {

        if (participant.getState() == SipParticipantState.CONNECTED) {
            getCallHandler().holdParticipiant((SipParticipantImpl) participant);
        }
    }

    /**
     * Takes a participant off hold, if it is currently on hold.
     */
    public void unholdParticipient(SipParticipant participant) throws TelviroSipException, TelviroMediaException,
            ParseException {

        if (participant.getState() == SipParticipantState.HOLD) {
            getCallHandler().unholdParticipiant((SipParticipantImpl) participant);
        }
    }

    /**
     * Registers a call state listener for call-level events.
     * 
     * @param listener
     *            Call event handler
     * 
     * @return Registration successful.
     */
    public boolean registerCallStateChange(SipCallStateChangeListener listener) {

        return getContext().getStateChangeNotifier().registerCallStateChange(listener);
    }

    /**
     * Registers a participant state listener for participant-level events.
     * 
     * @param listener
     *            Participant event handler
     * 
     * @return Registration successful.
     */
    public boolean registerParticipantStateChange(SipParticipantStateChangeListener listener) {

        return getContext().getStateChangeNotifier().registerParticipantStateChange(listener);
    }

    /**
     * Unregisters a call state listener for call-level events.
     * 
     * @param listener
     *            Call event handler
     * 
     * @return Unregistration successful.
     */
    public boolean unregisterCallStateChange(SipCallStateChangeListener listener) {

        return getContext().getStateChangeNotifier().unregisterCallStateChange(listener);
    }

    /**
     * Unregisters a participant state listener for participant-level events.
     * 
     * @param listener
     *            Participant event handler
     * 
     * @return Unregistration successful.
     */
    public boolean unregisterParticipantStateChange(SipParticipantStateChangeListener listener) {

        return getContext().getStateChangeNotifier().unregisterParticipantStateChange(listener);
    }

    /**
     * @param listener
     *            DTMF event handler
     * 
     * @return Registration successful.
     */
    public boolean registerDtmfEvent(DtmfListener listener) {

        return getContext().getSipDtmfEventNotifier().registerDtmfEvent(listener);
    }

    /**
     * @param listener
     *            DTMF event handler
     * 
     * @return Unregistration successful.
     */
    public boolean unregisterDtmfEvent(DtmfListener listener) {

        return getContext().getSipDtmfEventNotifier().unregisterDtmfListener(listener);
    }

    /**
     * Registers an object to receive incoming phone call event notifications.
     * 
     * @param listener
     *            Call event handler
     * 
     * @return Registration successful.
     */
    public boolean registerIncomingCallEvent(SipIncomingCallListener listener) {

        return getContext().getSipIncomingCallEventNotifier().registerIncomingCallEvent(listener);
    }

    /**
     * Unregisters an object to receive incoming phone call event notifications.
     * 
     * @param listener
     *            Call event handler
     * 
     * @return Unregistration successful.
     */
    public boolean unregisterIncomingCallEvent(SipIncomingCallListener listener) {

        return getContext().getSipIncomingCallEventNotifier().unregisterIncomingCallListener(listener);
    }

    /**
     * 
     * @param listener
     *            Inbound data event handler
     * @return Registration successful.
     */
    public boolean registerReceiveDataEvent(InboundDataListener listener) {

        return getContext().registerReceiveDataEvent(listener);
    }

    /**
     * 
     * @param listener
     *            Inbound data event handler
     * @return Unregistration successful.
     */
    public boolean unregisterReceiveDataEvent(InboundDataListener listener) {

        return getContext().unregisterReceiveDataEvent(listener);
    }

    public void shutdown() {

        getCallHandler().shutdown();
    }

    /**
     * @return Call handler which will make/receive/transfer/hang up phone calls for us.
     */
    private SipCallHandler getCallHandler() {

        return callHandler;
    }

    private SipSessionContext getContext() {

        return context;
    }
}
