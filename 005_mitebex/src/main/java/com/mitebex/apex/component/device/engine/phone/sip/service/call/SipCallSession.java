/*
 * Runs the media side of one SIP call: it builds and parses SDP, starts and stops the RTP stream,
 * and owns the per-call handlers for inbound data, recording, DTMF, TTS, ASR and outbound data.
 * The constructor links the session to its call and builds every handler. The usual order is open
 * to reserve an RTP port, then an SDP exchange through createSdpOffer, processSdpOffer or
 * processSdpAnswer. The first exchange sets the stream targets, collects the negotiated encodings,
 * creates the send streams and starts the stream. The streamStarted flag keeps that setup to once,
 * until close, closeMediaStream or open clears it. Constant strings are stored masked and unmasked
 * when the class loads.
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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.PushBufferStream;
import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

public class SipCallSession extends TelviRoObject {

   private static final String RTPMAP_ATTRIBUTE = unmask(toMaskedChars(""));

   private static final String FMTP_ATTRIBUTE = unmask(toMaskedChars(""));

   private static final String TELEPHONE_ATTRIBUTE = unmask(toMaskedChars(""));

   /**
    * Marks audioPort as not yet assigned; it keeps this value until open takes a port from the
    * ports manager.
    */
   private static final int INVALID_PORT = -1;

   private int audioPort = INVALID_PORT;

   /**
    * Filled by extractMediaEncodings when the first SDP exchange starts the stream; it stays null
    * before that, and getEncoding reads it.
    */
   private List<String> negoMediaEncodings;

   /**
    * Guards the one-time stream setup in processSdpOffer and processSdpAnswer; it is read and
    * written only through the synchronized accessors.
    */
   private boolean streamStarted;

   private SipCallImpl call;

   private SipAccount account;

   private SdpFactory sdpFactory;

   /**
    * Cached result of getEncoding; once set it is not recomputed, even if a later exchange changes
    * the negotiated list.
    */
   private String encoding;

   private boolean machineDetected;

   private SipMediaDescriptionHandler mediaDescriptionHelper;

   private SipMediaStreamHandler sipMediaStreamHandler;

   private SipSdpHandler sipSdpHandler;

   private InboundDataTransferHandler inboundDataTransferHandler;

   private AudioOutboundDataSource outboundDataSource;

   private SipInboundDataHandler inboundDataHandler;

   private SipOutboundDataHandler outboundDataHandler;

   private SipRecordingHandler recordingHandler;



   private SipDtmfHandler dtmfHandler;

   private SipTtsHandler ttsHandler;

   private SipAsrHandler asrHandler;

   /**
    * The first SDP received from the peer, offer or answer alike; later SDPs never replace it.
    */
   private SessionDescription sdpInitial;

   /**
    * The last offer or answer this session produced; holding offers are not stored here.
    */
   private String sdpOffered;

   public SipCallSession(SipCallImpl call, SipAccount account, SipDtmfEventNotifier dtmfEventNotifier, InboundDataTransferHandler inboundDataTransferHandler) {
      super();
      this.call = call;
      // Registers this session on the call before the handlers are built, so the call can reach
      // its session from then on.
      this.call.setSession(this);
      this.account = account;
      this.inboundDataTransferHandler = inboundDataTransferHandler;

      inboundDataHandler = new SipInboundDataHandler(call);
      recordingHandler = new SipRecordingHandler(call);
      dtmfHandler = new SipDtmfHandler(call, dtmfEventNotifier);
      ttsHandler = new SipTtsHandler(call);
      asrHandler = new SipAsrHandler(call);
      outboundDataHandler = new SipOutboundDataHandler(call);

      // Both the SDP description helper and the stream handler get the account's DTMF payload
      // type, so offers and stream handling use the same value.
      mediaDescriptionHelper = new SipMediaDescriptionHandler(getSdpFactory(), account.getDtmfPayloadType());
      sipMediaStreamHandler = new SipMediaStreamHandler(account.getDtmfPayloadType());
      sipSdpHandler = new SipSdpHandler(account, getMediaDescriptionHelper(), getSdpFactory());
      // Replaces the handler assigned on the line above with a second one built from the same
      // account, description helper and factory; this one is used from here on.
      this.setSipSessionDescription(new SipSdpHandler(getAccount(), getMediaDescriptionHelper(), getSdpFactory()));
   }
   
   /**
    * Opens the media stream of this session on a free RTP port.
    * @throws UnknownHostException
    * @throws IOException
    */
   public void open(SipRtpPortsManager portsManager) throws TelviroMediaException, UnknownHostException, IOException {
      // The port taken here goes to both the stream handler and the SDP handler, so the port the
      // SDP advertises is the port the stream listens on.
      audioPort = portsManager.getAvailiablePort();
      
      this.getSipMediaStreamHelper().setAudioPort(this.getAudioPort());
      this.getSipMediaStreamHelper().setSipCall(this.getCall());
      this.getSipMediaStreamHelper().open();
      // Clears the flag so the next SDP exchange on this port runs the full stream setup again.
      this.setStreamStarted(false);
      this.getSipSdpHelper().setAudioPort(this.getAudioPort());
   }
   
   public void close()
   {
      // Close everything 
      this.setStreamStarted(false);
      
      // Unlike closeMediaStream, this also closes the recording, TTS and ASR handlers; both
      // methods clear streamStarted so a later exchange can start the stream again.
      this.getRecordingHandler().close();
      this.getTtsHandler().close();
      this.getAsrHandler().close();
      this.getSipMediaStreamHelper().close();
   }
   
   /**
    * Closing the current RTP connection to the remote end
    */
   public void closeMediaStream(){
      // With the flag cleared, the next processSdpOffer or processSdpAnswer rebuilds the stream
      // targets and send streams.
      this.setStreamStarted(false);
      this.getSipMediaStreamHelper().close();
   }
   
   /**
    * Start sending out media stream.
    */
   public void startSending(){
      getSipMediaStreamHelper().startSending();
   }
   
   /**
    * Stop sending out media stream.
    */
   public void stopSending(){
      getSipMediaStreamHelper().stopSending();
   }

   /**
    * Redirects an already running stream: the new SDP's connection and media descriptions go
    * straight to the stream handler, with no change to streamStarted.
    */
   public void switchRemoteAddress(String sdp) throws TelviroMediaException, ParseException, SdpParseException, SdpException, IOException, UnsupportedFormatException {
      SessionDescription sd = getSdpFactory().createSessionDescription(sdp);
      Vector descriptions = sd.getMediaDescriptions(true);
      Connection connection = sd.getConnection();

      getSipMediaStreamHelper().switchRemoteAddress(connection, descriptions);
   }

   public void startListenInboundData(PushBufferStream pbs) {

      // Add listeners
      this.getInboundDataProcessor().removeListener(getInboundDataHandler());
      // Removing before adding stops repeated calls from registering the same listener twice,
      // which would deliver each buffer to it more than once.
      this.getInboundDataProcessor().addListener(getInboundDataHandler());

      this.getInboundDataProcessor().removeListener(getAsrHandler());
      this.getInboundDataProcessor().addListener(getAsrHandler());

      // From here the buffers pushed by this stream reach the shared processor, which passes them
      // to the inbound data handler and the ASR handler registered above.
      pbs.setTransferHandler(this.getInboundDataProcessor());
   }

   String createSdpOffer() throws TelviroMediaException, SdpException {
      // Passing no remote session asks the SDP handler for an offer rather than an answer, and no
      // target address is given; the text is kept in sdpOffered.
      setSdpOffered(getSipSdpHelper().createSessionDescription(null, null).toString());
      return getSdpOffered();
   }
   
   /**
    * The destination is resolved first, so a host that cannot be resolved throws
    * UnknownHostException before any SDP is built or stored.
    */
   public String createSdpOffer(String destAddress) throws TelviroMediaException, SdpException, UnknownHostException {
      // Create the address first then
      InetAddress targetAddress = InetAddress.getByName(destAddress);
      setSdpOffered(getSipSdpHelper().createSessionDescription(null, targetAddress).toString());
      return getSdpOffered();
   }
   
   String createSdpOfferForHolding(String destAddress) throws TelviroMediaException, SdpException, UnknownHostException {
      // Create the address first then
      InetAddress targetAddress = InetAddress.getByName(destAddress);
      // The holding offer is returned without being saved in sdpOffered, so getSdpOffered still
      // gives the last normal offer or answer.
      return getSipSdpHelper().createSessionDescriptionForHolding(targetAddress).toString();
   }

   public void processSdpAnswer(SipParticipantImpl sipParticipantImpl, String sdpAnswer)
      throws TelviroMediaException, ParseException, SdpParseException, SdpException,
      IOException, UnsupportedFormatException {
      SessionDescription session = getSdpFactory().createSessionDescription(sdpAnswer);
      // A failed DTMF check is only logged; the answer is still applied and the stream still
      // starts.
      if (!checkDtmf(session)) {
         logError(LogMessages.SDP_INVALID_DTMF, new Object[0]);
      }

      if (getSdpInitial() == null) {
         setSdpInitial(session);
      }

      InetAddress PeerAddress = null;
      Vector mds = session.getMediaDescriptions(true);
      // The stream is set up only on the first answer; a later answer changes neither the targets
      // nor the encodings. The flag is set last, so if an earlier step throws it stays false and
      // the next SDP retries the setup.
      if (!isStreamStarted()) {
         getSipMediaStreamHelper().initStreamTargets(session.getConnection(), mds);
         // Must run before getEncoding is used, since it fills the list getEncoding searches.
         extractMediaEncodings(mds);
         setOutboundDataSource(getSipMediaStreamHelper().createSendStreams());
         getSipMediaStreamHelper().start();
         setStreamStarted(true);
      }
   }

   public String processSdpOffer(SipParticipantImpl sipParticipantImpl, String sdpOffer)
      throws TelviroMediaException, SdpParseException, SdpException,
      IOException, UnsupportedFormatException {
      // Initialize the session
      SessionDescription session = getSdpFactory().createSessionDescription(sdpOffer);
      if (!checkDtmf(session)) {
         logError(LogMessages.SDP_INVALID_DTMF, new Object[0]);
      }
      
      // Create an answer and then initialize the destination
      SessionDescription answer = getSipSdpHelper().createSessionDescription(session, null);

      if (getSdpInitial() == null) {
         setSdpInitial(session);
      }
      
      // Check if stream started or not
      if (!isStreamStarted()) {
         InetAddress peerAddress = null;
         Vector mds = session.getMediaDescriptions(true);
         
         // Now initialize the stream target and process
         getSipMediaStreamHelper().initStreamTargets(session.getConnection(), mds);
         extractMediaEncodings(mds);
         setOutboundDataSource(getSipMediaStreamHelper().createSendStreams());
         getSipMediaStreamHelper().start();
         setStreamStarted(true);
      }
      
      // The answer is stored and returned even when the stream was already running and its setup
      // was skipped.
      setSdpOffered(answer.toString());
      return getSdpOffered();
   }

   public InetAddress getLocalAddress() throws UnknownHostException {
      // The account's local SIP address is resolved on every call; nothing is cached.
      return InetAddress.getByName(this.getAccount().getLocalSipAddress());
   }

   /**
    * Collects the JMF encodings of the audio formats found in the given media descriptions.
    * @param mds
    */
   private void extractMediaEncodings(Vector<MediaDescription> mds) {
      // Each call replaces the list, so it holds only the encodings from the most recent
      // descriptions passed in.
      setNegoMediaEncodings(new ArrayList<String>());
      Iterator<MediaDescription> i = mds.iterator();
      while (i.hasNext()) {
         javax.sdp.Media media = i.next().getMedia();
         Vector formats = null;
         String type = null;
         try {
            formats = media.getMediaFormats(true);
            type = media.getMediaType();
         } catch (SdpParseException spe) {
            logError(LogMessages.SDP_PARSE_FAILED, new Object[] { spe.getLineNumber(), spe.getCharOffset(), spe.getMessage() });
            // A description whose media line fails to parse is logged and skipped; the rest are
            // still read.
            continue;
         }
         // Only descriptions whose media type equals STRINGS[0] and that list at least one format
         // are converted; the converter turns their SDP formats into JMF encodings.
         if (type.equals(STRINGS[0]) && formats.size() > 0) {
            List encodings = SdpJmfMediaConverter.sdpToJmfEncodings(formats);
            if (encodings.size() > 0) {
               getNegoMediaEncodings().addAll(encodings);
            }
         }
      }
   }

   private boolean checkDtmf(SessionDescription session) throws SdpParseException, SdpException {
      // One-element arrays let checkDtmfAttribute set the flags in place. Because they carry over
      // across media descriptions, the fmtp attribute can come from one description and the rtpmap
      // match from another.
      boolean[] fmtpcheck = { false };
      boolean[] telephonecheck = { false };
      Iterator<MediaDescription> iter = session.getMediaDescriptions(true).iterator();
      while (iter.hasNext()) {
         MediaDescription md = iter.next();
         javax.sdp.Media media = md.getMedia();
         Vector formats = null;
         String type = null;
         Vector attrs = null;
         try {
            formats = media.getMediaFormats(true);
            type = media.getMediaType();
            if (type.equals(STRINGS[0]) && formats.size() > 0) {
               attrs = md.getAttributes(true);
               checkDtmfAttribute(attrs, fmtpcheck, telephonecheck);
            }
            // Stops scanning descriptions once both attributes have been seen.
            if (fmtpcheck[0] && telephonecheck[0])
               break;
         } catch (SdpParseException spe) {
            // A parse error is logged and the loop moves on to the next description, so one bad
            // description does not fail the check.
            logError(LogMessages.SDP_PARSE_FAILED, new Object[] { spe.getLineNumber(), spe.getCharOffset(), spe.getMessage() });
         }
      }
      if (fmtpcheck[0] && telephonecheck[0]) {
         return true;
      } else {
         return false;
      }
   }

   private void checkDtmfAttribute(Vector<Attribute> attrs, boolean[] fmtpcheck, boolean[] telephonecheck) {
      Iterator<Attribute> attrIter = attrs.iterator();
      Attribute attr = null;
      while (attrIter.hasNext()) {
         attr = attrIter.next();
         try {
            String name = attr.getName();
            String value = attr.getValue();
            // Attributes with an empty name or value are ignored for both checks.
            if (!StringUtility.isEmptyString(name) && !StringUtility.isEmptyString(value)) {
               if (name.equalsIgnoreCase(FMTP_ATTRIBUTE)) {
                  fmtpcheck[0] = true;
               }
               else if ((name.equalsIgnoreCase(RTPMAP_ATTRIBUTE)) && (value.toLowerCase().indexOf(TELEPHONE_ATTRIBUTE) >= 0)) {
                  telephonecheck[0] = true;
               }
            }
            if (fmtpcheck[0] && telephonecheck[0]) {
               break;
            }
         } catch (SdpParseException spe) {
            logError(LogMessages.SDP_PARSE_FAILED, new Object[] { spe.getLineNumber(), spe.getCharOffset(), spe.getMessage() });
         }
      }
   }

   void triggerReceiveDtmfData(int dtmfData) {
      // Passes a received DTMF value to the DTMF handler, which was built with the notifier given
      // to the constructor.
      getDtmfHandler().newDtmfData(dtmfData);
   }

   public SipAccount getAccount() {
      return account;
   }

   public String getEncoding() {
      // On the first call with no cached value, it takes the first negotiated encoding that equals
      // the account's selected codec, ignoring case. If the selected codec matches the second
      // entry, the cached value uses that entry's spelling from the list.
      if (StringUtility.isEmptyString(encoding)) {
         String encoding;
         String selectedEncoding = getAccount().getUserSelectedCodec();
         Iterator<String> it = getNegoMediaEncodings().iterator();
         while (it.hasNext()) {
            if (selectedEncoding.equalsIgnoreCase(encoding = it.next())) {
               this.encoding = encoding;
               break;
            }
         }
      }
      // When nothing matched, the fallback STRINGS[2] is cached; that interned constant is the
      // value isMulaw looks for.
      if (StringUtility.isEmptyString(encoding))
         this.encoding = STRINGS[2];
      return encoding;
   }

   private SdpFactory getSdpFactory() {
      if (sdpFactory == null)
         sdpFactory = SdpFactory.getInstance();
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

   private void setSipSessionDescription(SipSdpHandler sipSessionDescription) {
      this.sipSdpHandler = sipSessionDescription;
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
    * Synchronized so that a flag set by an SDP exchange on one thread is seen by a reader on
    * another.
    */
   public synchronized boolean isStreamStarted() {
      return streamStarted;
   }

   private synchronized void setStreamStarted(boolean streamStarted) {
      this.streamStarted = streamStarted;
   }

   /**
    * @return the inboundDataTransferHandler
    */
   private InboundDataTransferHandler getInboundDataProcessor() {
      return inboundDataTransferHandler;
   }

   public boolean isMachineDetected() {
      return machineDetected;
   }

   /**
    * 
    * @return the isULaw
    */
   public boolean isMulaw() {
      // Compares by reference against the interned constant and reads the field without calling
      // getEncoding, so it gives false until getEncoding has chosen a value.
      if(this.encoding == STRINGS[2])
         return true;
      else
         return false;
   }
   
   public boolean isGSM() {
      // Like isMulaw, it compares the cached encoding by identity, this time with STRINGS[1].
      if(this.encoding == STRINGS[1])
         return true;
      else
         return false;
   }

   /**
    * @return the inboundDataHandler
    */
   public SipInboundDataHandler getInboundDataHandler() {
      return inboundDataHandler;
   }


   public SipRecordingHandler getRecordingHandler() {
      return recordingHandler;
   }

   /**
    * @return the dtmfHandler
    */
   public SipDtmfHandler getDtmfHandler() {
      return dtmfHandler;
   }


   public SipTtsHandler getTtsHandler() {
      return ttsHandler;
   }

   /**
    * @return the outboundDataHandler
    */
   public SipOutboundDataHandler getOutboundDataHandler() {
      return outboundDataHandler;
   }

   public SipAsrHandler getAsrHandler() {
      return asrHandler;
   }

   private SessionDescription getSdpInitial() {
      return sdpInitial;
   }

   private void setSdpInitial(SessionDescription sdpInitial) {
      this.sdpInitial = sdpInitial;
   }

   public String getSdpOffered() {
      return sdpOffered;
   }

   private void setSdpOffered(String sdpOffered) {
      this.sdpOffered = sdpOffered;
   }

   private static final String[] STRINGS;

   static {
      String[] strings = new String[3];
      strings[0] = unmask(toMaskedChars(""));
      strings[1] = unmask(toMaskedChars(""));
      strings[2] = unmask(toMaskedChars(""));
      STRINGS = strings;
   }

   // A single-character string carries an extra mask on its only character.
   private static char[] toMaskedChars(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // The extra mask applies only when the array has exactly one character; longer and empty
         // strings go straight to unmask.
         chars[0] ^= 0x3f;
      }
      return chars;
   }

   // Strings are stored masked and unmasked at class load; they are interned,
   // so the encoding checks can compare them by reference.
   private static String unmask(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key cycles with a period of five by position; index 7, for example, gives 7 % 5 = 2
         // and uses 48.
         switch (i % 5) {
            case 0:
               key = 43;
               break;
            case 1:
               key = 4;
               break;
            case 2:
               key = 48;
               break;
            case 3:
               key = 58;
               break;
            default:
               key = 63;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes equal text share one instance, which the identity checks in isMulaw and
      // isGSM depend on.
      return new String(chars).intern();
   }
}
