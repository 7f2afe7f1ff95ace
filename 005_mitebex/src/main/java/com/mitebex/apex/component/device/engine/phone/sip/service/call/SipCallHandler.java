package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.foundation.utility.StringUtility;

import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.ReferTo;
import gov.nist.javax.sip.header.extensions.ReferredBy;
import gov.nist.javax.sip.header.extensions.ReferredByHeader;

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
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Service component that explicitly works with SIP specs and perform 
 * corresponding actions. 
 *
 */
public class SipCallHandler extends TelviRoObject {
	
	private final static String ALLOW_METHODS;
	private final static String REFER_TO_TAG;
	private final static String REFER_FROM_TAG;
	private final static String REFER_REPLACES;
	private final static String DEFAULT_ENCODE;
	
	// The time to wait for a participants disconnect.
	private static final int WAIT_INTERVAL = 2000;
	
	// The number of times to wait for a participants disconnect.
	private static final int WAIT_TIMES = 10;
	
	// Content type and subtype of message bodies.
	private static final String HEADER_1;
	private static final String HEADER_2;
	
	// Encoded string table, decoded on class load.
	private static final String[] STRINGS;
	
	private SipSessionContext context;
	private SipCallStatusInformer informer;

	
	/**
	 * Constructor.
	 * Creates a new <tt>SipCallHandler</tt> with specified <tt>SipSessionContext</tt>
	 * and its own <tt>SipCallStatusInformer</tt>.
	 * 
	 * @param context Current phone <tt>SipSessionContext</tt>.
	 */
	public SipCallHandler(SipSessionContext context) {
	
		this.context = context;
		
		informer = new SipCallStatusInformer(context);
	}
	
	
	/**
	 * Creates a new SIP call by sending an INVITE through the default 
	 * <tt>SipProvider</tt>.
	 * 
	 * @param toAddress String representation of the address to send INVITE.
	 * @param displayName Display name to put in From SIP header.
	 * @return <tt>SipCallImpl</tt> for this call.
	 * @throws TelviroSipException If the call could not be created or sent.
	 */
	public SipCallImpl makePhoneCall(String toAddress, String displayName) throws TelviroSipException, TelviroMediaException {
		
		try {
			
			Address address = parseAddress(toAddress);
			
			Request message = createInviteRequest(address, displayName);
			
			ContentTypeHeader sdpHeader = getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
			
			SipProvider provider = getContext().getDefaultJainSipProvider();
			ClientTransaction transaction = provider.getNewClientTransaction(message);
			SipParticipantImpl participant = getContext().createParticipant(transaction, provider);
			
			SipCallSession session = getContext().createCallSession(participant.getCall());
			participant.getCall().setSession(session);
			
			// add the call to active call list
			getContext().getActiveCallsRepository().addCall(participant.getCall());
			
			if (!getContext().getAccount().isDelaySDP()) {
				String sdpContent = session.createSdpOffer(getContext().getAccount().getLocalSipAddress());
				message.setContent(sdpContent, sdpHeader);
			}

			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], message.toString()});	
			
			transaction.sendRequest();
			
			return participant.getCall();
		} catch (Exception e) {
			
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()}), e);
		}
	}
	
	
	/**
	 * Create and send 200 OK to answer the received INVITE. This action triggers the originally
	 * unconfirmed dialog into the confirmed state.
	 * 
	 * @param participant The participant dialog for answer.
	 * 
	 * @throws TelviroSipException If there are missing headers, failure to create the message or failure to send it.
	 */
	public void answerPhoneCall(SipParticipantImpl participant) throws TelviroSipException, TelviroMediaException {
		
		Transaction serverTransaction = participant.getInitialTransaction();
		Dialog dialog = participant.getDialog();
		
		if (serverTransaction == null || !dialog.isServer()) {
			
			participant.setState(SipParticipantState.DISCONNECTED, getContext());
			throw new TelviroSipException(logString(LogMessages.SIP_INIT_ERROR, new Object[0]));
		} else {
			
			if (participant.getState() == SipParticipantState.INITIAL_INBOUND_CALL) {
				
				try {
					ServerTransaction transaction = (ServerTransaction) serverTransaction;
				
					Response response = getContext().getMessageFactory().createResponse(Response.OK, 
					             participant.getInitialTransaction().getRequest());
					
					response.setHeader(getContext().getSipCommUserAgentHeader());
					
					getContext().attachToTag(response, dialog);
					
					ContentTypeHeader contentTypeHeader = getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
					
					try {
						
						// create the call session
						SipCallSession session = getContext().createCallSession(participant.getCall());
						participant.getCall().setSession(session);
						
						// create the SDP content
						String sdpData = null;
						
						if (StringUtility.isEmptyString(participant.getSdpDescription())) {
							sdpData = session.createSdpOffer();
						} else {
							sdpData = session.processSdpOffer(participant, participant.getSdpDescription());
						}
						
						response.setContent(sdpData, contentTypeHeader);
						
					} catch (TelviroMediaException e) {
						
						getInformer().sendErrorResponse(participant, Response.NOT_ACCEPTABLE_HERE);
						throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[0]), e);
					}
					
					response.addHeader(getContext().getContactHeader());
					
					transaction.sendResponse(response);
					logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], response.toString()});
				} catch (Exception e) {
					
					participant.setState(SipParticipantState.DISCONNECTED, getContext());
					throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[0]), e);
				}
			} else {

				logInfo(LogMessages.SIP_CAN_NOT_ANSWER, new Object[] {participant});
				
				return;
			}
		}
	}
	
	
	/**
	 * Terminate a participant call or reject an incoming call.
	 * 
	 * @param participant Select to terminate.
	 * 
	 * @throws ClassCastException
	 * @throws SipException
	 * @throws InvalidArgumentException
	 * @throws ParseException
	 * @throws UnknownHostException
	 * @throws TelviroSipException If transaction state is not valid.
	 */
	public void hangupCallParticipant(SipParticipantImpl participant) throws ClassCastException, TelviroSipException, SipException, InvalidArgumentException, ParseException, UnknownHostException {
		
		if (participant.getState().equals(SipParticipantState.DISCONNECTED) || 
			participant.getState().equals(SipParticipantState.FAILED)) {
			
			logWarn(LogMessages.SIP_INVALID_HANGUP, new Object[0]);
			
			return;
		} else {
			try {
				if (participant.getState() == SipParticipantState.CONNECTED) {
					
					// send bye 
					getInformer().sendByeRequest(participant);
					
					// wait until we see a response 
					waitParticipantDisconnect(participant);
					
					return;
				}
				
				// cancel request if waiting for partner to answer
				// also handle outgoing call to participants as well
				if (participant.getState() == SipParticipantState.CONNECTING || participant.getState() == SipParticipantState.RING_PARTNER) {
					
					if (participant.getInitialTransaction() != null) {
						
						getInformer().sendCancelRequest(participant);
						
						// wait until we see a response 
						waitParticipantDisconnect(participant);
						
						return;
					} else {
						
						return;
					}
				}
				
				// a incoming call - respond busy to reject the call
				// note that if the participants call state is in a transition state then a rejection won't happen
				if (participant.getState() == SipParticipantState.INITIAL_INBOUND_CALL) {	
					getInformer().sendBusyResponse(participant);
				}
			} finally {
				participant.setState(SipParticipantState.DISCONNECTED, getContext());
			}
		}
	}
	
	
	/**
	 * Send a HOLD/REINVITE. Holding means putting a participant on hold.
	 * 
	 * @param participant Selected to put on hold.
	 * @throws TelviroSipException If transaction state is not valid.
	 */
	public void holdParticipiant(SipParticipantImpl participant) throws TelviroSipException {
		
		try {
			
			Dialog dialog = participant.getDialog();		
			
			Request message = dialog.createRequest(STRINGS[3]);
			
			dialog.incrementLocalSequenceNumber();
			
			CSeqHeader cseq = getContext().getHeaderFactory().createCSeqHeader(dialog.getLocalSeqNumber(), STRINGS[3]);
			message.setHeader(cseq);
			
			Header viaHeader = (Header) getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint()).get(0);
			
			message.setHeader(viaHeader);
			
			message.setHeader(getContext().getContactHeader());
			
			ClientTransaction transaction = participant.getSipProvider().getNewClientTransaction(message);
			
			// use the reinvite sdp content type
			ContentTypeHeader contentTypeHeader = getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
			
			// get the calling SDP
			SipCallSession session = participant.getCall().getSession();
			
			// get the hold content
			String sdpData = session.createSdpOfferForHolding(getContext().getAccount().getLocalSipAddress());
			
			message.setContent(sdpData, contentTypeHeader);
			
			// filter the header
			getContext().filterHeader(message);
			
			AllowHeader allowH = new Allow();
			allowH.setMethod(ALLOW_METHODS);
			
			message.setHeader(allowH);
			
			participant.setState(SipParticipantState.HOLDING, getContext());
			dialog.sendRequest(transaction);
			
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], message.toString()});
		} catch (Exception e) {
			
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()}), e);
		}
	}
	
	
	/**
	 * Send a REINIVITE. Take a participant off hold.
	 * 
	 * @param participant Selected to take off hold.
	 * @throws TelviroSipException If transaction state is not valid.
	 */
	public void unholdParticipiant(SipParticipantImpl participant) throws TelviroSipException {
		
		try {
			
			Dialog dialog = participant.getDialog();		
			
			Request message = dialog.createRequest(STRINGS[3]);
			
			dialog.incrementLocalSequenceNumber();
			
			CSeqHeader cseq = getContext().getHeaderFactory().createCSeqHeader(dialog.getLocalSeqNumber(), STRINGS[3]);
			message.setHeader(cseq);
			
			Header viaHeader = (Header) getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint()).get(0);
			
			message.setHeader(viaHeader);
			
			message.setHeader(getContext().getContactHeader());
			
			ClientTransaction transaction = participant.getSipProvider().getNewClientTransaction(message);
			
			// use the reinvite sdp content type
			ContentTypeHeader contentTypeHeader = getContext().getHeaderFactory().createContentTypeHeader(HEADER_1, HEADER_2);
			
			// get the calling SDP
			SipCallSession session = participant.getCall().getSession();
			
			// get the regular offer content
			String sdpData = session.createSdpOffer(getContext().getAccount().getLocalSipAddress());
			
			message.setContent(sdpData, contentTypeHeader);
			
			// filter the header
			getContext().filterHeader(message);
			
			AllowHeader allowH = new Allow();
			allowH.setMethod(ALLOW_METHODS);
			
			message.setHeader(allowH);
			
			participant.setState(SipParticipantState.UNHOLDING, getContext());
			dialog.sendRequest(transaction);
			
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], message.toString()});
		} catch (Exception e) {
			
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()}), e);
		}
	}
	
	
	/**
	 * Send a REFER to transfer a participant to a given address.
	 * 
	 * @param participant Selected to transfer.
	 * @param toAddress Given address to transfer selected participant.
	 * @throws TelviroSipException If transaction state is not valid.
	 */
	public void transfer(SipParticipantImpl participant, String toAddress) throws TelviroSipException {
		
		try {
			
			Dialog dialog = participant.getDialog();		
			
			Request message = dialog.createRequest(STRINGS[2]);
			
			dialog.incrementLocalSequenceNumber();
			
			CSeqHeader cseq = getContext().getHeaderFactory().createCSeqHeader(dialog.getLocalSeqNumber(), STRINGS[2]);
			message.setHeader(cseq);
			
			Header viaHeader = (Header) getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint()).get(0);
			
			message.setHeader(viaHeader);
			
			// make the transfer target
			Address address = parseAddress(toAddress);
			
			ReferToHeader referToHeader = new ReferTo();
			referToHeader.setAddress(address);
			
			message.setHeader(referToHeader);
			
			Address partnerAddress = getContext().getServerSipAddress();
			partnerAddress.setDisplayName(getContext().getDisplayName());
			
			ReferredByHeader referredByHeader = new ReferredBy();
			referredByHeader.setAddress(partnerAddress);
			
			message.setHeader(referredByHeader);
			
			message.setHeader(getContext().getContactHeader());
			
			// filter the header
			getContext().filterHeader(message);
			
			AllowHeader allowH = new Allow();
			allowH.setMethod(ALLOW_METHODS);
			
			message.setHeader(allowH);
			
			dialog.incrementLocalSequenceNumber();
			
			ClientTransaction transaction = participant.getSipProvider().getNewClientTransaction(message);
			
			participant.setState(SipParticipantState.REFERRING, getContext());
			dialog.sendRequest(transaction);
			
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], message.toString()});
		} catch (Exception e) {
			
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()}), e);
		}
	}
	
	
	/**
	 * Send a REFER to transfer a participant to a given address. 
	 * Building the Refer-To header requires the call-id, to-tag, and
	 * from-tag of the referred participant's dialog. This version of transfer 
	 * constructs the new address with the Replaces information referencing 
	 * the to-tag, from-tag, and call-id.
	 * 
	 * @param participant Selected to transfer.
	 * @param referToParticipant Selected to refer to this participant.
	 * @throws TelviroSipException If transaction state is not valid.
	 */
	public void transfer(SipParticipantImpl participant, SipParticipantImpl referToParticipant) throws TelviroSipException {
		
		try {
			
			Dialog dialog = participant.getDialog();		
			
			Request message = dialog.createRequest(STRINGS[2]);
			
			dialog.incrementLocalSequenceNumber();
			
			CSeqHeader cseq = getContext().getHeaderFactory().createCSeqHeader(dialog.getLocalSeqNumber(), STRINGS[2]);
			message.setHeader(cseq);
			
			Header viaHeader = (Header) getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint()).get(0);
			
			message.setHeader(viaHeader);
			
			// make the transfer target
		    StringBuffer referToAddressBuf = new StringBuffer();
		    
		    referToAddressBuf.append(referToParticipant.getDialog().getCallId().getCallId());
		    referToAddressBuf.append("");
		    referToAddressBuf.append(REFER_TO_TAG);
		    referToAddressBuf.append("");
		    referToAddressBuf.append(referToParticipant.getDialog().getRemoteTag());
		    referToAddressBuf.append("");
		    referToAddressBuf.append(REFER_FROM_TAG);
		    referToAddressBuf.append("");
		    referToAddressBuf.append(referToParticipant.getDialog().getLocalTag());
		    
		    String referredCallId = URLEncoder.encode(referToAddressBuf.toString(), DEFAULT_ENCODE);

		    referToAddressBuf.setLength(0);
		    referToAddressBuf.append(referToParticipant.getAddress());
		    
		    // depending on how the peer address ends, the Replaces information 
		    // is placed inside the address or appended after it
		    if (referToParticipant.getAddress().endsWith("")) {
		    	
		    	// drop the last character and restore it after the Replaces information
		    	referToAddressBuf.setLength(referToAddressBuf.length() - 1);
		    	
		    	referToAddressBuf.append("");
		    	referToAddressBuf.append(REFER_REPLACES);
		    	referToAddressBuf.append("");
		    	referToAddressBuf.append(referredCallId);
		    	referToAddressBuf.append("");
		    	
			} else {
				
			    referToAddressBuf.append("");
			    referToAddressBuf.append(REFER_REPLACES);
			    referToAddressBuf.append("");
			    referToAddressBuf.append(referredCallId);
			}
		    
		    logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[0], referToAddressBuf.toString()});
		    
		    // make a Refer-To header 
			Address address = parseAddress(referToAddressBuf.toString());
			
			ReferToHeader referToHeader = new ReferTo();
			referToHeader.setAddress(address);
			
			message.setHeader(referToHeader);
			
			Address partnerAddress = getContext().getServerSipAddress();
			partnerAddress.setDisplayName(getContext().getDisplayName());
			
			ReferredByHeader referredByHeader = new ReferredBy();
			referredByHeader.setAddress(partnerAddress);
			
			message.setHeader(referredByHeader);
			
			message.setHeader(getContext().getContactHeader());
			
			// filter the header
			getContext().filterHeader(message);
			
			AllowHeader allowH = new Allow();
			allowH.setMethod(ALLOW_METHODS);
			
			message.setHeader(allowH);
			
			dialog.incrementLocalSequenceNumber();
			
			ClientTransaction transaction = participant.getSipProvider().getNewClientTransaction(message);
			
			participant.setState(SipParticipantState.REFERRING, getContext());
			dialog.sendRequest(transaction);
			
			logDebug(LogMessages.SIP_TRAFFIC, new Object[] {STRINGS[1], message.toString()});
		} catch (Exception e) {
			
			throw new TelviroSipException(logString(LogMessages.SIP_EXCEPTION, new Object[] {e.getMessage()}), e);
		}
	}
	
	
	/**
	 * TelviRo shutdown occurred, so hangup the current call participants.
	 */
	public void shutdown() {
		
		for (Iterator i = getContext().getActiveCallsRepository().getActiveCalls().iterator(); i.hasNext();) {
			
			SipCallImpl call = (SipCallImpl) i.next();
			
			for (Iterator k = call.getSnapShootParticipants().iterator(); k.hasNext();) {
				
				SipParticipant participant = (SipParticipant) k.next();
				
				try {
					
					hangupCallParticipant((SipParticipantImpl) participant);
				} catch (Exception e) {
					
					logWarn(LogMessages.SIP_HANGUP_FAILED, new Object[] {participant, e.getMessage()});
				}
			}
		}
	}
	
	
	/**
	 * Creates a new INVITE <tt>Request</tt> according to given JAIN SIP
	 * specifications. 
	 * 
	 * @param toAddress Which represents the address to send.
	 * @param displayName Display name to put in From SIP header.
	 * @return Newly created SIP message request.
	 * 
	 * @throws TelviroSipException if there was a lack of some headers and/or wrong syntax data.
	 */
	private Request createInviteRequest(Address toAddress, String displayName) throws TelviroSipException, UnknownHostException, InvalidArgumentException, ParseException, PeerUnavailableException {
		
		CallIdHeader callIdHeader = getContext().getDefaultJainSipProvider().getNewCallId();
		CSeqHeader cseqHeader = getContext().getHeaderFactory().createCSeqHeader(getContext().getNextCSeqValue(),
		            STRINGS[3]);
		
		FromHeader fromHeader = null;
		
		if (StringUtility.isEmptyString(displayName)) {
			
			Address fromaddress = getContext().getServerSipAddress();
			fromaddress.setDisplayName(getContext().getDisplayName());
			
			// make from header
			fromHeader = getContext().getHeaderFactory().createFromHeader(fromaddress, SipSessionContext.generateLocalTag());
		} else {
			
			// caller info may hold a display name and a user part
			String[] callerInfo = displayName.split("");
			Address fromaddress = getContext().getServerSipAddress();
			
			if (callerInfo.length >= 2) {
				
				fromaddress.setDisplayName(callerInfo[0]);
				SipURI sipURI = getContext().getServerSipURI();
				sipURI.setUser(callerInfo[1]);
				fromaddress.setURI(sipURI);
			}
			
			if (callerInfo.length == 1) {
				
				if (StringUtility.isDigits(callerInfo[0])) {
					
					SipURI sipURI = getContext().getServerSipURI();
					sipURI.setUser(callerInfo[0]);
					
					fromaddress.setURI(sipURI);
				} else {
					
					// a non-numeric value is used as the display name
					fromaddress.setDisplayName(callerInfo[0]);
				}
			}
			
			// make from header
			fromHeader = getContext().getHeaderFactory().createFromHeader(fromaddress, SipSessionContext.generateLocalTag());
		}
		
		// make to header
		ToHeader toHeader = getContext().getHeaderFactory().createToHeader(toAddress, null);
		
		List viaHeaders = getContext().getLocalViaHeaders(getContext().getDefaultListeningPoint());
		
		MaxForwardsHeader maxForwards = getContext().getMaxForwardsHeader();
		
		ContactHeader contactHeader = getContext().getContactHeader();
		
		UserAgentHeader userAgentH = getContext().getSipCommUserAgentHeader();
		
		Request request = getContext().getMessageFactory().createRequest(toHeader.getAddress().getURI(), 
                STRINGS[3], callIdHeader, cseqHeader, fromHeader, toHeader,
                viaHeaders, maxForwards);
		
		if (userAgentH != null) {
			
			request.addHeader(userAgentH);
		}
		
		request.addHeader(contactHeader);
		
		AllowHeader allowH = new Allow();
		allowH.setMethod(ALLOW_METHODS);
		request.setHeader(allowH);
		
		return request;
	}
	
	
	/**
	 * Helper to call on Participant disconnections.
	 * 
	 * @param participant SipParticipant to wait until a disconnect occurs.
	 */
	private void waitParticipantDisconnect(SipParticipantImpl participant) {
		
		for (int i = 0; i < WAIT_TIMES; i++) {
			
			SipParticipantState state = participant.getState();
			
			if (state != SipParticipantState.DISCONNECTED && state != SipParticipantState.FAILED) {
				
				try {
					Thread.sleep(WAIT_INTERVAL);
				} catch (Exception e) {
					
					logWarn(LogMessages.INTERRUPTED_EXCEPTION, new Object[] {e.getMessage()});
				}
			} else {
				
				return;
			}
		}
	}
	
	
	/**
	 * Parse companion internal <tt>String</tt> representation of SIP address 
	 * to appropriate address object and return it.
	 * 
	 * @param address An internal <tt>String</tt> representation of SIP address.
	 * @return SIP address as an <tt>Address</tt> object.
	 * 
	 * @throws ParseException if parsed address format is incorrect.
	 */
	private Address parseAddress(String address) throws ParseException, PeerUnavailableException {
		
		// incoming addresses need to be parsed to a full address
		String newAddress = address.trim();
		
		if ((newAddress.indexOf('@') == -1) && !newAddress.trim().startsWith(STRINGS[5])) {
			
			newAddress = newAddress + "" + ((SipURI) getContext().getLocalSipAddress().getURI()).getHost();
		}
		
		if ((newAddress.toLowerCase().indexOf(STRINGS[4]) == -1) &&
				(newAddress.indexOf('@') != -1)) {
			
			newAddress = STRINGS[4] + newAddress;
		}
		
		return getContext().getAddressFactory().createAddress(newAddress);
	}	
	
	
	/**
	 * Getter methods.
	 */
	
	private SipSessionContext getContext() {
		return context;
	}

	
	private SipCallStatusInformer getInformer() {
		return informer;
	}

	
	// Decodes an entry of the encoded string table.
	private static String decode(String encoded) {
		
		char[] chars = encoded.toCharArray();
		
		if (chars.length == 1) {
			chars[0] ^= 0x24;
		}
		
		for (int i = 0; i < chars.length; i++) {
			
			int key;
			
			switch (i % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 102;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 36;
					break;
			}
			
			chars[i] ^= key;
		}
		
		return new String(chars).intern();
	}

	static {
		REFER_TO_TAG = decode("");
		REFER_FROM_TAG = decode("");
		HEADER_1 = decode("");
		HEADER_2 = decode("");
		DEFAULT_ENCODE = decode("");
		ALLOW_METHODS = decode("");
		REFER_REPLACES = decode("");
		STRINGS = new String[] {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
	}
}
