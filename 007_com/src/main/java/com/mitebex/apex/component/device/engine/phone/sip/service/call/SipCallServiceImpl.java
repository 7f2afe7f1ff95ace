/*
 * Provides call control for one SIP session. It casts the interface-typed calls and participants
 * to their implementation classes and forwards call, answer, hangup, transfer, hold and shutdown
 * requests to a single SipCallHandler built from the session context. Registration of
 * state-change, DTMF, incoming-call and inbound-data listeners goes to the same context or to
 * notifiers reached through it, so the handler and the listeners work from one shared context.
 * Hangup failures are logged and rethrown as TelviroSipException, while transfer failures are
 * logged and turned into a TransferResult.
 */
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

public class SipCallServiceImpl extends TelviRoObject implements SipCallService {



    /**
     * Created once in the constructor from the same context object held in the context field, so
     * handler operations and listener registrations act on one session.
     */
    private SipCallHandler callHandler;


    private SipSessionContext context;

    public SipCallServiceImpl(SipSessionContext context) {
        super();

        this.context = context;

        callHandler = new SipCallHandler(context);
    }

    @Override
    public SipCallImpl makeOutboundCall(String number, String deviceId)
            throws TelviroSipException, TelviroMediaException,ParseException {
    	
    	// The dialled number is logged before the handler places the call, and the handler's
    	// SipCallImpl is returned unchanged.
    	logInfo(LogMessages.SIP_CALL_OUT, number);
        return getCallHandler().makePhoneCall(number,deviceId);


    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void answerInboundCall(SipParticipant call) throws TelviroSipException, TelviroMediaException {
        // The cast requires a SipParticipantImpl; any other implementation fails with
        // ClassCastException before the handler is reached.
        getCallHandler().answerPhoneCall((SipParticipantImpl)call);
    }



    @Override
    @SuppressExceptionLogging
    public void hangup(SipParticipant participant) throws TelviroSipException {
        // SIP failures are logged and rethrown as they are. Any other exception, including a
        // ClassCastException from the cast, is logged under the RTP message and wrapped, so
        // callers only ever see TelviroSipException.
        try {
            getCallHandler().hangupCallParticipant((SipParticipantImpl)participant);
        } catch (TelviroSipException e) {
            logError(LogMessages.SIP_EXCEPTION, e.getMessage());
            throw e;
        } catch (Exception e) {
            logError(LogMessages.RTP_EXCEPTION, e.getMessage());
            throw new TelviroSipException(e);
        }
    }

    @Override
    @SuppressExceptionLogging
    public void hangup(SipCall call) throws TelviroSipException {

        // A null call is treated as nothing to hang up rather than as an error.
        if(call == null){
            return;
        }

        SipCallImpl impl = (SipCallImpl)call;

        // The participant collection is fetched once, before the loop starts.
        Collection<SipParticipant> participants = impl.getSnapShootParticipants();

        TelviroSipException aex = null;

        // Every participant is tried even after an earlier failure, and only the last exception is
        // kept. For example, with three participants where the first and third fail, all three are
        // attempted and the third's exception is thrown.
        for(SipParticipant participant : participants){
            try{
                hangup(participant);
            }catch (TelviroSipException e) {
                aex = e;
            }
        }

        // The kept exception is logged again here, in addition to the log already written inside
        // hangup(SipParticipant).
        if(aex != null){
            logError(LogMessages.RTP_EXCEPTION, aex.getMessage());
            throw aex;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public TransferResult transfer(SipParticipant participant, String destination) {
        // This method never throws: any exception, including a failed cast, is logged and becomes
        // ERROR. SUCCESS therefore means only that the handler returned normally.
        TransferResult result = TransferResult.SUCCESS;
        try {
            getCallHandler().transfer((SipParticipantImpl)participant, destination);
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, e);
            result = TransferResult.ERROR;
        }
        return result;
    }

    @Override
    public TransferResult transfer(SipParticipant participant, SipParticipant destinationCall) {
        // Both arguments must be SipParticipantImpl, and failures are mapped to ERROR in the same
        // way as the string-destination transfer.
        TransferResult result = TransferResult.SUCCESS;
        try {
            getCallHandler().transfer((SipParticipantImpl)participant, (SipParticipantImpl)destinationCall);
        } catch (Exception e) {
            logError(LogMessages.SIP_EXCEPTION, e);
            result = TransferResult.ERROR;
        }
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void holdParticipient(SipParticipant participant) throws TelviroSipException {
        // Only a CONNECTED participant is put on hold; in any other state the method returns
        // without acting or signalling that nothing happened.
        if(participant.getState() == SipParticipantState.CONNECTED)
            getCallHandler().holdParticipiant((SipParticipantImpl)participant);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void unholdParticipient(SipParticipant participant) throws TelviroSipException, TelviroMediaException,ParseException {
        // This mirrors hold: only a participant in HOLD is resumed, and other states are silently
        // ignored.
        if(participant.getState() == SipParticipantState.HOLD)
            getCallHandler().unholdParticipiant((SipParticipantImpl)participant);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean registerCallStateChange(SipCallStateChangeListener listener) {
        // The notifier's boolean result is passed back unchanged; this applies to each register
        // and unregister method below.
        return getContext().getStateChangeNotifier().registerCallStateChange(listener);
    }

    @Override
    public boolean registerParticipantStateChange(SipParticipantStateChangeListener listener) {
        return getContext().getStateChangeNotifier().registerParticipantStateChange(listener);
    }

    @Override
    public boolean unregisterCallStateChange(SipCallStateChangeListener sub) {
        return getContext().getStateChangeNotifier().unregisterCallStateChange(sub);
    }

    @Override
    public boolean unregisterParticipantStateChange(SipParticipantStateChangeListener sub) {
        return getContext().getStateChangeNotifier().unregisterParticipantStateChange(sub);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean registerDtmfEvent(DtmfListener listener) {
        return getContext().getSipDtmfEventNotifier().registerDtmfEvent(listener);
    }

    @Override
    public boolean unregisterDtmfEvent(DtmfListener dtmfListener) {
        // Unregistration goes through the notifier's unregisterDtmfListener, while registration
        // uses registerDtmfEvent.
        return getContext().getSipDtmfEventNotifier().unregisterDtmfListener(dtmfListener);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean registerIncomingCallEvent(SipIncomingCallListener listener) {
        return getContext().getSipIncomingCallEventNotifier().registerIncomingCallEvent(listener);
    }

    @Override
    public boolean unregisterIncomingCallEvent(SipIncomingCallListener listener) {
        return getContext().getSipIncomingCallEventNotifier().unregisterIncomingCallListener(listener);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean registerReceiveDataEvent(InboundDataListener inboundDataListener){
        // Inbound data listeners are registered on the context itself, not on one of its
        // notifiers.
        return getContext().registerReceiveDataEvent(inboundDataListener);
    }

    @Override
    public boolean unregisterReceiveDataEvent(InboundDataListener inboundDataListener){
        return getContext().unregisterReceiveDataEvent(inboundDataListener);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void shutdown(){
        // This delegates only to the handler; no listener is unregistered in this method.
        getCallHandler().shutdown();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////

    private SipCallHandler getCallHandler() {
        return callHandler;
    }

    private SipSessionContext getContext() {
        return context;
    }
}
