/*
 * Manages the media side of one SIP call: it takes an RTP port, builds local SDP offers and
 * answers, parses the far end's SDP to set stream targets and the negotiated encodings, and routes
 * inbound audio to the data and ASR listeners. The constructor links the session to its call and
 * creates one handler per concern, each bound to that call. A typical sequence is construction,
 * then open with a ports manager, then either createSdpOffer followed by processSdpAnswer, or
 * processSdpOffer alone for an incoming offer. After open, the first SDP processed starts the
 * stream, and later ones leave the running stream untouched. The streamStarted flag, read and
 * written through synchronized accessors, gates stream setup, and both close and closeMediaStream
 * clear it.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipAsrHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipDtmfHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipInboundDataHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipMediaDescriptionHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipMediaStreamHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipOutboundDataHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipRecordingHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSdpHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTtsHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipDtmfEventNotifier;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipRtpPortsManager;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.inbound.InboundDataTransferHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundDataSource;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.PushBufferStream;
import javax.sdp.Attribute;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

/**
 * Extends TelviRoObject, whose inherited logError reports SDP parse failures and missing DTMF
 * attributes here.
 */
public class SipCallSession extends TelviRoObject {
	/**
	 * Holds the media state of a call: the call, the SIP account used for the call and the negotiated encodings.
	 * Different Handlers like Recording Handler, TTS handler, inbound data processor are created and associated with the call session. 
	 */

    private static final int INVALID_PORT = -1;

    /**
     * Attribute name matched ignoring case in checkDtmfAttribute; such an attribute counts only
     * when its value also contains TELEPHONE_ATTRIBUTE.
     */
    private static final String RTPMAP_ATTRIBUTE = decode(prepare(""));

    /**
     * Searched for as a substring of the lowercased attribute value and used as is, without
     * changing its case.
     */
    private static final String TELEPHONE_ATTRIBUTE = decode(prepare(""));

    /**
     * Any attribute with this name and a non-empty value sets the fmtp flag, whatever that value
     * is.
     */
    private static final String FMTP_ATTRIBUTE = decode(prepare(""));

    /**
     * Index 0 is compared with each media type when collecting encodings and checking DTMF, index
     * 1 is what isGSM checks by identity, and index 2 is the fallback in getEncoding and what
     * isMulaw checks by identity.
     */
    private static final String[] STRINGS = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    private SipAccount account;

    private SdpFactory sdpFactory;

    private SipCallImpl call;

    private AudioOutboundDataSource outboundDataSource;

    private int audioPort = INVALID_PORT;

    /**
     * Null until an SDP answer or offer is processed on a stream that has not started, and rebuilt
     * from scratch each time extractMediaEncodings runs.
     */
    private List<String> negoMediaEncodings;

    /**
     * Becomes true only after the media stream's start returns.
     */
    private boolean streamStarted;

    private InboundDataTransferHandler inboundDataTransferHandler;

    /**
     * Cached result of getEncoding; once set it is not recomputed, even when a later SDP changes
     * the negotiated encodings.
     */
    private String encoding;
    
    private boolean machineDetected;
    
    //on session create
    private SipMediaDescriptionHandler mediaDescriptionHelper;

    private SipMediaStreamHandler sipMediaStreamHandler;

    private SipSdpHandler sipSdpHandler;

    private SipInboundDataHandler inboundDataHandler;

    private SipOutboundDataHandler outboundDataHandler;
    
    private SipRecordingHandler recordingHandler;

    private SipDtmfHandler dtmfHandler;

    private SipTtsHandler ttsHandler;
    
    private SipAsrHandler asrHandler;

    /**
     * First far-end SDP seen, kept from whichever of processSdpAnswer or processSdpOffer runs
     * first.
     */
    private SessionDescription sdpInitial;

    /**
     * Last SDP text this side produced, either an offer or an answer; the hold offer is not stored
     * here.
     */
    private String sdpOffered;
    
   /**
    * Creation of a new call session with a call and the SIP account used for the call.
    * It also creates different handlers like Recording, DTMF, TTS and Data and associates with the call session 
    * @param call
    * @param account
    * @param dtmfEventNotifier
    * @param inboundDataTransferHandler
    */
    public SipCallSession(SipCallImpl call, SipAccount account, SipDtmfEventNotifier dtmfEventNotifier,
            InboundDataTransferHandler inboundDataTransferHandler) {
        this.call = call;
        // The call points back to this session before any handler is created from it.
        this.call.setSession(this);
        this.account = account;
        this.inboundDataTransferHandler = inboundDataTransferHandler;
        this.inboundDataHandler = new SipInboundDataHandler(this.call);
        this.recordingHandler = new SipRecordingHandler(this.call);
        this.dtmfHandler = new SipDtmfHandler(this.call, dtmfEventNotifier);
        this.ttsHandler = new SipTtsHandler(this.call);
        this.asrHandler = new SipAsrHandler(this.call);
        this.outboundDataHandler = new SipOutboundDataHandler(this.call);
        // The description handler and the stream handler both take the DTMF payload type from the
        // account, so the same value is used when describing media and when streaming it.
        this.mediaDescriptionHelper = new SipMediaDescriptionHandler(getSdpFactory(), account.getDtmfPayloadType());
        this.sipMediaStreamHandler = new SipMediaStreamHandler(account.getDtmfPayloadType());
        this.sipSdpHandler = new SipSdpHandler(account, getMediaDescriptionHelper(), getSdpFactory());
        this.setSipSessionDescription(new SipSdpHandler(getAccount(), getMediaDescriptionHelper(), getSdpFactory()));
    }

    /**
     * Takes an available RTP port and opens the media stream on it
     * @param portsManager
     * @throws TelviroMediaException
     * @throws UnknownHostException
     * @throws IOException
     */
    public void open(SipRtpPortsManager portsManager) throws TelviroMediaException, UnknownHostException, IOException {
        // The port is taken first, because it is pushed into both the stream handler and the SDP
        // handler below.
        audioPort = portsManager.getAvailiablePort();
        getSipMediaStreamHelper().setAudioPort(getAudioPort());
        getSipMediaStreamHelper().setSipCall(getCall());
        getSipMediaStreamHelper().open();
        // Clearing the flag makes the next processed SDP answer or offer set up targets, encodings
        // and send streams on the stream just opened.
        setStreamStarted(false);
        // The SDP handler gets the same port, so SDP built after open carries the port opened
        // here.
        getSipSdpHelper().setAudioPort(getAudioPort());
    }
    
    /**
     * Closes the recording, TTS and ASR handlers and the media stream.
     */
    public void close() {
        // The flag is cleared first so that a later SDP sets the stream up again; the handlers are
        // closed before the media stream itself.
        setStreamStarted(false);
        getRecordingHandler().close();
        getTtsHandler().close();
        getAsrHandler().close();
        getSipMediaStreamHelper().close();
    }
    
    /**
     * Closes only the media stream, the handlers stay open.
     */
    public void closeMediaStream() {
        // Unlike close, this leaves the recording, TTS and ASR handlers open, so open followed by
        // a new SDP can bring media back on the same session.
        setStreamStarted(false);
        getSipMediaStreamHelper().close();
    }
    
    /**
     * Starts the media stream for outbound communication
     */
    public void startSending() {
        getSipMediaStreamHelper().startSending();
    }

    /**
     * Stops the media stream for outbound communication
     */
    public void stopSending() {
        getSipMediaStreamHelper().stopSending();
    }
    
   /**
    * It creates the SessionDescription from the given SDP, retrieves its media descriptions
    * and switches the media stream to the new remote address.
    * @param sdp
    * @throws TelviroMediaException
    * @throws ParseException
    * @throws SdpParseException
    * @throws SdpException
    * @throws IOException
    * @throws UnsupportedFormatException
    */
    public void switchRemoteAddress(String sdp) throws TelviroMediaException, ParseException, SdpParseException,
            SdpException, IOException, UnsupportedFormatException {
        // The new SDP's connection and media lines go straight to the stream handler; the started
        // flag, the negotiated encodings and the stored SDP stay unchanged.
        SessionDescription sdpAnswerToRefer = getSdpFactory().createSessionDescription(sdp);
        Vector<MediaDescription> sdpAnswerToReferMediaDescription = sdpAnswerToRefer.getMediaDescriptions(true);
        getSipMediaStreamHelper().switchRemoteAddress(sdpAnswerToRefer.getConnection(), sdpAnswerToReferMediaDescription);
    }

  /**
   * Listens to incoming inbound data and sends it to the inbound data handler and the ASR handler
   * @param inboundDataStream
   */
    public void startListenInboundData(PushBufferStream inboundDataStream) {
        // Each listener is removed before it is added, so a repeated call does not register the
        // same handler twice.
        getInboundDataProcessor().removeListener(getInboundDataHandler());
        getInboundDataProcessor().addListener(getInboundDataHandler());
        getInboundDataProcessor().removeListener(getAsrHandler());
        getInboundDataProcessor().addListener(getAsrHandler());
        // The processor is installed on the stream only after both listeners are in place.
        inboundDataStream.setTransferHandler(getInboundDataProcessor());
    }

    /**
     * Creates an sdp offer without a local address, stores and returns it.
     * @return the SDP offer
     * @throws TelviroMediaException
     * @throws SdpException
     */
    String createSdpOffer() throws TelviroMediaException, SdpException {

        // Both arguments are null: there is no far-end SDP to answer and no explicit local
        // address.
        setSdpOffered(getSipSdpHelper().createSessionDescription(null, null).toString());

        return getSdpOffered();
    }

    /**
     * Creates an sdp offer for the given local address, stores and returns it.
     * @return the SDP offer
     * @throws SdpException
     * @throws UnknownHostException
     */
    public String createSdpOffer(String ipAddress) throws TelviroMediaException, SdpException, UnknownHostException {
        // Accepts a literal IP or a host name; a name that cannot be resolved throws
        // UnknownHostException before any SDP is built.
        InetAddress localAddress = InetAddress.getByName(ipAddress);
        setSdpOffered(getSipSdpHelper().createSessionDescription(null, localAddress).toString());
        return getSdpOffered();
    }

    /**
     * Creates offer with hold attr.
     * @param ipAddress
     * @return the SDP offer
     * @throws TelviroMediaException
     * @throws SdpException
     * @throws UnknownHostException
     */
    String createSdpOfferForHolding(String ipAddress) throws TelviroMediaException, SdpException,
            UnknownHostException {
        InetAddress localAddress = InetAddress.getByName(ipAddress);
        // The hold offer is returned but, unlike the other offers, is not stored in sdpOffered.
        return getSipSdpHelper().createSessionDescriptionForHolding(localAddress).toString();
    }

    /**
     * extracts the media description from the SDP answer of the far end and starts the media stream
     * if it is not started yet.
     * @param participant
     * @param sdpAnswerToInvite
     * @throws TelviroMediaException
     * @throws ParseException
     * @throws SdpParseException
     * @throws SdpException
     * @throws IOException
     * @throws UnsupportedFormatException 
     */
    public void processSdpAnswer(SipParticipantImpl participant, String sdpAnswerToInvite)
            throws TelviroMediaException, ParseException, SdpParseException, SdpException, IOException, UnsupportedFormatException {
        // Parsing comes first, so a malformed answer throws before any state changes.
        SessionDescription answerFromFarEnd = getSdpFactory().createSessionDescription(sdpAnswerToInvite);
        // A missing DTMF attribute pair is only logged, and the answer is still used.
        if(!checkDtmf(answerFromFarEnd)) {
            logError(LogMessages.SDP_INVALID_DTMF);
        }
        // Only the first far-end SDP is kept, and later answers do not replace it.
        if (getSdpInitial() == null) {
            setSdpInitial(answerFromFarEnd);
        }
        Vector<MediaDescription> answerMediaDescriptions = answerFromFarEnd.getMediaDescriptions(true);

        // Runs once per open, in this order: targets from the connection and media lines, then the
        // encodings, then the send streams, then start. The flag is set only after start returns,
        // so an exception on the way leaves it false and the next SDP tries again.
        if (!isStreamStarted()) {
            getSipMediaStreamHelper()
                    .initStreamTargets(answerFromFarEnd.getConnection(), answerMediaDescriptions);
            extractMediaEncodings(answerMediaDescriptions);
            setOutboundDataSource(getSipMediaStreamHelper().createSendStreams());
            getSipMediaStreamHelper().start();
            setStreamStarted(true);
        }
    }

    /**
     * extracts the media description from the SDP offer of the far end, starts the media stream
     * if it is not started yet and returns the SDP response.
     * @param participant
     * @param sdpOfferToInvite
     * @return the SDP response
     * @throws TelviroMediaException
     * @throws SdpException
     * @throws SdpParseException
     * @throws UnsupportedFormatException 
     * @throws IOException 
     */
    public String processSdpOffer(SipParticipantImpl participant, String sdpOfferToInvite)
            throws TelviroMediaException, SdpParseException, SdpException, IOException, UnsupportedFormatException {
        // The offer is parsed before anything else, so a malformed offer changes no state.
        final SessionDescription sessionDescriptionToInvite = getSdpFactory().createSessionDescription(sdpOfferToInvite);
        if(!checkDtmf(sessionDescriptionToInvite)) {
            logError(LogMessages.SDP_INVALID_DTMF);
        }
        // The response is built from the far-end offer with no explicit local address, before the
        // stream is set up.
        SessionDescription sdpResponseToInvite = getSipSdpHelper().createSessionDescription(
                sessionDescriptionToInvite, null);

        if (getSdpInitial() == null) {
            setSdpInitial(sessionDescriptionToInvite);
        }

        // Same one-time setup as in processSdpAnswer, driven by the offer's connection and media
        // lines.
        if (!isStreamStarted()) {
            Vector<MediaDescription> sdpMediaDescription = sessionDescriptionToInvite.getMediaDescriptions(true);
            getSipMediaStreamHelper().initStreamTargets(sessionDescriptionToInvite.getConnection(),
                    sdpMediaDescription);
            extractMediaEncodings(sdpMediaDescription);
            setOutboundDataSource(getSipMediaStreamHelper().createSendStreams());
            getSipMediaStreamHelper().start();
            setStreamStarted(true);
        }

        // The answer goes into the same field as local offers, so getSdpOffered then returns this
        // response.
        setSdpOffered(sdpResponseToInvite.toString());
        return getSdpOffered();
    }

    public InetAddress getLocalAddress() throws UnknownHostException {
        // Resolves the account's local SIP address on every call; the result is not cached.
        return InetAddress.getByName(getAccount().getLocalSipAddress());
    }

    /**
     * Collects the encodings of every media description whose type equals STRINGS[0] and that
     * lists at least one format, converted by SdpJmfMediaConverter and added in description order.
     * For example, with three descriptions where the second fails to parse, that one is logged and
     * skipped, and the first and third can still contribute.
     */
    private void extractMediaEncodings(Vector mediaDescriptionVector) {
        // A fresh list replaces the earlier one, so encodings never pile up across several SDPs.
        setNegoMediaEncodings(new ArrayList<String>());
        for (Object element : mediaDescriptionVector) {
            MediaDescription mediaDescription = (MediaDescription) element;
            Vector<String> mediaFormats = null;
            String mediaType = null;
            try {
                Media media = mediaDescription.getMedia();

                mediaFormats = media.getMediaFormats(true);
                mediaType = media.getMediaType();
            }
            catch (SdpParseException exception) {
                logError(LogMessages.SDP_PARSE_FAILED, exception.getLineNumber(), exception.getCharOffset(),
                        exception.getMessage());
                // mediaType and mediaFormats are read below only when parsing succeeded.
                continue;
            }
            if (mediaType.equals(STRINGS[0]) && mediaFormats.size() > 0) {
                List<String> retrievedMediaEncodings = SdpJmfMediaConverter.sdpToJmfEncodings(mediaFormats);
                if (retrievedMediaEncodings.size() > 0) {
                    getNegoMediaEncodings().addAll(retrievedMediaEncodings);
                }
            }
        }
    }
    
    /**
     * Returns true only when, across the media descriptions of type STRINGS[0] that have formats,
     * it finds at least one FMTP_ATTRIBUTE attribute and one RTPMAP_ATTRIBUTE attribute whose
     * value contains TELEPHONE_ATTRIBUTE; the two may sit in different descriptions.
     */
    private boolean checkDtmf(final SessionDescription incomingSessionDescription) throws SdpParseException, SdpException{
    	// Single-element arrays act as flags that the helper can set and that keep their value
    	// across loop iterations.
    	final boolean[] fmtpFound = new boolean[1];
    	final boolean[] telephoneFound = new boolean[1];
    	final Vector<MediaDescription> mediaDescriptionVector = incomingSessionDescription.getMediaDescriptions(true);
    	for (MediaDescription mediaDescription : mediaDescriptionVector) { 
    		// getMedia sits outside the try, so its parse exception leaves checkDtmf instead of
    		// being logged.
    		final Media media = mediaDescription.getMedia();
			try {
				final Vector<String> mediaFormats = media.getMediaFormats(true);
				final String mediaType = media.getMediaType();
				if (mediaType.equals(STRINGS[0]) && mediaFormats.size() > 0) {
					final Vector<Attribute> mediaAttributes = mediaDescription.getAttributes(true);
					checkDtmfAttribute(mediaAttributes, fmtpFound, telephoneFound);
				}
				// Stops scanning further descriptions once both flags are set.
				if(fmtpFound[0] && telephoneFound[0]) {
					break;
				}
			} catch (SdpParseException exception) {
				logError(LogMessages.SDP_PARSE_FAILED, exception.getLineNumber(), exception.getCharOffset(), exception.getMessage());
				continue;
			}		
    	}
    	return fmtpFound[0] && telephoneFound[0];
    }

    /**
     * Sets the shared flags from one description's attributes. Attributes with an empty name or
     * value are ignored, and a parse failure on one attribute is logged before scanning moves on
     * to the next.
     */
    private void checkDtmfAttribute(final Vector<Attribute> attributesVector, final boolean[] fmtpFound, final boolean[] telephoneFound){
		for (final Attribute attribute : attributesVector) {
			try{
				final String name = attribute.getName();
				final String value = attribute.getValue();
				if(!(StringUtility.isEmptyString(name) || StringUtility.isEmptyString(value))) {
					// Names are compared ignoring case, and an attribute that matches the fmtp
					// name is never tested against the rtpmap rule.
					if(name.equalsIgnoreCase(FMTP_ATTRIBUTE)) {
						fmtpFound[0] = true;
					} else if(name.equalsIgnoreCase(RTPMAP_ATTRIBUTE) && value.toLowerCase().indexOf(TELEPHONE_ATTRIBUTE) >= 0) {
						telephoneFound[0] = true;
					}
				}
				if(fmtpFound[0] && telephoneFound[0]) {
					break;
				}
			}catch(SdpParseException exception){
				logError(LogMessages.SDP_PARSE_FAILED, exception.getLineNumber(), exception.getCharOffset(), exception.getMessage());
			}
		}
    }
    
    void triggerReceiveDtmfData(int incomingDtmfData) {
        // Passes the received DTMF value unchanged to the DTMF handler.
        getDtmfHandler().newDtmfData(incomingDtmfData);
    }

    public SipAccount getAccount() {
        return account;
    }

    /**
     * Picks the account's user-selected codec if it is among the negotiated encodings, matched
     * ignoring case but stored in the negotiated spelling, and caches the result. For example,
     * negotiated ["A", "B"] and selected "b" yield "B". Needs negoMediaEncodings to be set by a
     * processed SDP and a non-null selected codec.
     */
    public String getEncoding() {
        if (StringUtility.isEmptyString(encoding)) {
            String selectedEncoding = getAccount().getUserSelectedCodec();

            for (String mediaEncoding : getNegoMediaEncodings()) {
                if (selectedEncoding.equalsIgnoreCase(mediaEncoding)) {
                    encoding = mediaEncoding;
                    break;
                }
            }
        }
        // Reached when nothing matched; the fallback constant instance itself is stored, and that
        // instance is what isMulaw compares against.
        if (StringUtility.isEmptyString(encoding)) {
            encoding = STRINGS[2];
        }
        return encoding;
    }

    private SdpFactory getSdpFactory() {
        // Fetched on first use; the constructor already triggers this while it builds the
        // handlers.
        if (sdpFactory == null) {
            sdpFactory = SdpFactory.getInstance();
        }
        return sdpFactory;
    }

    private SipMediaDescriptionHandler getMediaDescriptionHelper() {
        return mediaDescriptionHelper;
    }
    
    private SipMediaStreamHandler getSipMediaStreamHelper() {
        return sipMediaStreamHandler;
    }

    private SipSdpHandler getSipSdpHelper() {
        return sipSdpHandler;
    }

    public SipCallImpl getCall() {
        return call;
    }

    public AudioOutboundDataSource getOutboundDataSource() {
        return outboundDataSource;
    }

    private void setOutboundDataSource(AudioOutboundDataSource outboundDataSource) {
        this.outboundDataSource = outboundDataSource;
    }

    private void setSipSessionDescription(SipSdpHandler sipSdpHelper) {
        this.sipSdpHandler = sipSdpHelper;
    }

    public List<String> getNegoMediaEncodings() {
        return negoMediaEncodings;
    }

    private void setNegoMediaEncodings(List<String> negoMediaEncodings) {
        this.negoMediaEncodings = negoMediaEncodings;
    }

    int getAudioPort() {
        return audioPort;
    }

    /**
     * Synchronized so that a flag change made on one thread is seen on another; no other field
     * here is guarded this way.
     */
    public synchronized boolean isStreamStarted() {
        return streamStarted;
    }

    private synchronized void setStreamStarted(boolean streamStarted) {
        this.streamStarted = streamStarted;
    }

    private InboundDataTransferHandler getInboundDataProcessor() {
        return inboundDataTransferHandler;
    }

	public boolean isMachineDetected() {
		return machineDetected;
	}
	
	/**
	 * Compares the cached field by reference with the interned constant and does not call
	 * getEncoding, so it returns false until getEncoding has run.
	 */
	public boolean isMulaw(){
		if (encoding == STRINGS[2]) {
			return true;
		} else return false;
	}
	
	/**
	 * Same reference check as isMulaw, made against STRINGS[1] on the cached field.
	 */
	public boolean isGSM() {
		if (encoding == STRINGS[1]) {
			return true;
		} else return false;
	}

    public SipInboundDataHandler getInboundDataHandler() {
        return inboundDataHandler;
    }

    public SipRecordingHandler getRecordingHandler() {
        return recordingHandler;
    }

    public SipDtmfHandler getDtmfHandler() {
        return dtmfHandler;
    }

    public SipTtsHandler getTtsHandler() {
        return ttsHandler;
    }

    public SipOutboundDataHandler getOutboundDataHandler() {
        return outboundDataHandler;
    }

    public SipAsrHandler getAsrHandler() {
        return asrHandler;
    }

    private SessionDescription getSdpInitial() {
        return sdpInitial;
    }

    private void setSdpInitial(SessionDescription initialSdp) {
        sdpInitial = initialSdp;
    }

    public String getSdpOffered() {
        return sdpOffered;
    }

    private void setSdpOffered(String sdpOffered) {
        this.sdpOffered = sdpOffered;
    }

    // String constants are kept scrambled and restored when the class is loaded.
    private static char[] prepare(String value) {
        // A value shorter than two characters has its first character XORed once more before
        // decode sees it.
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, cycling through five keys,
     * then interns the result so that equal constants share one instance; the identity checks in
     * isMulaw and isGSM rely on that.
     */
    private static String decode(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
