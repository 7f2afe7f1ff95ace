/*
 * Declares the call-control operations of the SIP layer: placing an outbound call by URI and
 * engine type, answering, hanging up, holding, unholding and transferring participants. It also
 * registers and removes listeners for call state, participant state, DTMF, inbound data and
 * incoming calls.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.phone.TransferResult;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipIncomingCallListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.DtmfListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipCallStateChangeListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantStateChangeListener;

import java.text.ParseException;

/**
 * @described Service to interact with SIP Call facility
 * 
 */
public interface SipCallService {
	/**
     * Call <b>remoteUri</b>.
     * @param remoteUri remote URI
     * @param phoneType type of engine to use
     * @return new call object
     * @throws TelviroSipException
     * @throws TelviroMediaException
     * @throws ParseException
     */
    public SipCall makeOutboundCall(String remoteUri, String phoneType) throws TelviroSipException, TelviroMediaException, ParseException;
    /**
     * 
	 * @throws TelviroMediaException 
     */
    public void answerInboundCall(SipParticipant participant) throws TelviroSipException, TelviroMediaException;
    
    /**
     * Hang up the given participant
     * @param sipParticipant
     * @throws TelviroSipException when the call could not be hung up
     */
    public void hangup(SipParticipant sipParticipant) throws TelviroSipException;
    
    /**
     * Overload that takes a whole SipCall instead of a single SipParticipant; like that version,
     * it reports failure by throwing TelviroSipException.
     */
    public void hangup(SipCall call) throws TelviroSipException;
    
    /**
     * Counterpart of unholdParticipient, which, unlike this method, also declares
     * TelviroMediaException and ParseException.
     */
    public void holdParticipient(SipParticipant participant) throws TelviroSipException;
    
    /**
     * Transfer call
     */
    public TransferResult transfer(SipParticipant sipParticipant, final String transferTo);

    /**
     * Transfer overload whose target is another SipParticipant rather than an address string;
     * neither overload declares a checked exception, and both return a TransferResult.
     */
    public TransferResult transfer(SipParticipant sipParticipant, final SipParticipant receiver);
    
    public void unholdParticipient(SipParticipant sipParticipant) throws TelviroSipException, TelviroMediaException, ParseException;
    
    /**
     * Listener methods come in register and unregister pairs, one pair per listener type, and each
     * reports its outcome to the caller as a boolean.
     */
    public boolean registerCallStateChange(SipCallStateChangeListener listener);
    public boolean registerParticipantStateChange(SipParticipantStateChangeListener listener);
    public boolean unregisterCallStateChange(SipCallStateChangeListener listener);
    public boolean unregisterParticipantStateChange(SipParticipantStateChangeListener listener);
    
    public boolean registerDtmfEvent(DtmfListener dtmfListener);
    public boolean unregisterDtmfEvent(DtmfListener dtmfListener);
    public boolean registerReceiveDataEvent(InboundDataListener dataListener);
    public boolean unregisterReceiveDataEvent(InboundDataListener dataListener);
    public boolean registerIncomingCallEvent(SipIncomingCallListener incomingListener);
    public boolean unregisterIncomingCallEvent(SipIncomingCallListener incomingListener);
    /**
     * Takes no argument and declares no checked exception.
     */
    public void shutdown();
}
