/*
 * Sets up, runs and tears down the RTP audio media of one SIP call on a lazily created RTPManager,
 * and logs the session, stream and controller events it listens to. The calls are expected in this
 * order: setSipCall and setAudioPort, then open(). open() registers the listeners, tunes buffering
 * and builds a UDPSocketConnector from the session's local address. Next, initStreamTargets points
 * that connector at the remote address from the SDP and initializes the manager with it,
 * createSendStreams builds an outbound data source for the account's codec, and start() starts the
 * send streams. New or changed inbound streams reach the call's session through the receive-stream
 * listener. close() stops the streams, disposes the manager and drops the connector; the
 * streamInitialized flag, set by initStreamTargets and cleared by stop, decides whether receive
 * streams are stopped.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipConstants;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.UDPSocketConnector;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AbstractOutboundStream;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AlawOutboundStream;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.AudioOutboundDataSource;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.GsmOutboundStream;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.outbound.MulawOutboundStream;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.sun.media.protocol.rtp.DataSource;
import com.sun.media.rtp.RTPSessionMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.StartEvent;
import javax.media.control.BufferControl;
import javax.media.format.AudioFormat;
import javax.media.format.UnsupportedFormatException;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SendStream;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewParticipantEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * Handles the SIP RTP media streams.
 */
public class SipMediaStreamHandler extends TelviRoObject
        implements ReceiveStreamListener, SendStreamListener, SessionListener, ControllerListener {
    /** Masked string literals. */
    private static final String[] STRINGS = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    /**
     * Reason text passed to removeTargets when close() drops the session targets.
     */
    private static final String REMOVE_REASON = decode(prepare(""));

    /** The buffer size for the RTP manager. */
    private static final long BUFFER_SIZE = 1024;

    /** The minimum threshold value for RTP. */
    private static final int MINIMUM_TRASHHOLD = 100;

    /** The control name for receive stream. */
    private static final String RTP_CONTROL_NAME = decode(prepare(""));

    /**
     * Payload type handed to the UDPSocketConnector in open(); the only constructor overwrites
     * this initial value with its argument.
     */
    private int dtmfPayloadType = 101;

    /** The RTP manager for audio. */
    private RTPManager audioRtpManager;

    /** The send stream. */
    private SendStream sendStream;

    /** The port for RTP. */
    private int audioPort;

    /** The SIP call module.. */
    private SipCallImpl sipCall;

    /** The flag for initialized stream. */
    private AtomicBoolean streamInitialized = new AtomicBoolean(false);

    /**
     * Created in open() and cleared in close(). initStreamTargets uses it without a null check, so
     * open() must run first, while switchRemoteAddress, startSending and stopSending skip their
     * work when it is null.
     */
    private UDPSocketConnector connector;

    /**
     * The constructor.
     * @param dtmfPayloadType the DTMF payload type
     */
    public SipMediaStreamHandler(int dtmfPayloadType) {
        this.dtmfPayloadType = dtmfPayloadType;
    }

    /**
     * Open the RTP stream.
     * @throws UnknownHostException
     * @throws IOException
     * @throws TelviroMediaException
     */
    public void open() throws UnknownHostException, IOException, TelviroMediaException {
        // Listeners are registered before initialize() in initStreamTargets, so stream events
        // raised by the manager reach this handler; close() removes the same three. The first
        // getAudioRtpManager call creates the manager.
        getAudioRtpManager().addReceiveStreamListener(this);
        getAudioRtpManager().addSendStreamListener(this);
        getAudioRtpManager().addSessionListener(this);

        // The control may be absent, and then buffering keeps the manager's defaults; otherwise
        // the buffer length is set to 1024 and a minimum threshold of 100 is enabled.
        BufferControl bc = (BufferControl) getAudioRtpManager().getControl(BufferControl.class.getName());
        if (bc != null) {
            bc.setBufferLength(BUFFER_SIZE);
            bc.setEnabledThreshold(true);
            bc.setMinimumThreshold(MINIMUM_TRASHHOLD);
        }

        // The connector is built from the session's local address and audioPort, so setSipCall and
        // setAudioPort must be called before open().
        InetAddress localAddr = getSipCall().getValidSession().getLocalAddress();
        setConnector(new UDPSocketConnector(localAddr, getAudioPort(), getSipCall(), getDtmfPayloadType()));
    }

    /**
     * Close the RTP stream.
     */
    @SuppressExceptionLogging
    public void close() {
        // Reads the field directly rather than calling getAudioRtpManager, so closing a handler
        // that was never opened does not create a manager just to dispose it.
        RTPManager rtpm = this.audioRtpManager;
        if (rtpm != null) {
            // Streams are stopped before targets are removed and listeners detached; dispose()
            // comes last because the manager is not used after it.
            stop(rtpm);
            rtpm.removeTargets(REMOVE_REASON);
            rtpm.removeReceiveStreamListener(this);
            rtpm.removeSendStreamListener(this);
            rtpm.removeSessionListener(this);
            rtpm.dispose();

            logDebug(LogMessages.RTP_CLOSED);
        }

        // The connector is dropped even when no manager existed, so later startSending,
        // stopSending or switchRemoteAddress calls do nothing.
        setConnector(null);
    }

    /**
     * Start RTP.
     * @throws TelviroMediaException
     */
    public void start() throws TelviroMediaException {
        int count = 0;

        // Prefers the manager's list of send streams and falls back to the sendStream field only
        // when that list is null or empty. Each data source is connected before its stream starts,
        // and an IOException on one stream is logged without stopping the others.
        Vector streams = getAudioRtpManager().getSendStreams();

        if (streams != null && streams.size() > 0) {
            for (Iterator it = streams.iterator(); it.hasNext(); ) {
                SendStream sstream = (SendStream) it.next();

                try {
                    sstream.getDataSource().connect();
                    sstream.start();
                    count++;
                } catch (IOException ioe) {
                    logError(LogMessages.RTP_IO_EXCEPTION, ioe.getMessage());
                }
            }
        } else if (getSendStream() != null) {
            try {
                getSendStream().getDataSource().connect();
                getSendStream().start();
                count++;
            } catch (IOException ioe) {
                logError(LogMessages.RTP_IO_EXCEPTION, ioe.getMessage());
            }
        }

        // Throws only when the manager had send streams and none started. For example, two streams
        // that both throw IOException leave count at 0 and raise the exception, while one success
        // out of two returns normally. A failure on the fallback sendStream is only logged.
        if (count == 0 && streams != null && streams.size() > 0) {
            throw new TelviroMediaException(logString(LogMessages.RTP_STREAM_START_FAILED));
        }
    }

    /**
     * Stop the RTP stream.
     * @param rtpManager the AudioRtpManager
     */
    @SuppressExceptionLogging
    private void stop(RTPManager rtpManager) {
        // Each half runs in its own try, so a failure while stopping receive streams still lets
        // the send streams stop; the initialized flag is cleared afterwards whatever either step
        // did.
        try {
            stopReceiveStreams(rtpManager);
        } catch (Exception e) {
            logError(LogMessages.RTP_EXCEPTION, e.getMessage());
        }

        try {
            stopSendStreams(rtpManager);
        } catch (Exception e) {
            logError(LogMessages.RTP_EXCEPTION, e.getMessage());
        }

        setStreamInitialized(false);
        logDebug(LogMessages.RTP_STREAM_STOPPED);
    }

    /**
     * Create the outbound streams.
     * @throws TelviroMediaException
     * @throws UnsupportedFormatException
     * @throws IOException
     * @return AudioOutboundDataSource
     */
    public AudioOutboundDataSource createSendStreams()
            throws TelviroMediaException, UnsupportedFormatException, IOException {
        // The data source is returned to the caller as the outbound audio source; the cast below
        // relies on AudioOutboundDataSource being a PushBufferDataSource.
        AudioOutboundDataSource dataSource = createDataSourceForEncodings();

        PushBufferStream[] streams = ((PushBufferDataSource) dataSource).getStreams();

        // One send stream is created for each stream index whose format is an AudioFormat.
        // sendStream keeps only the last one created: with two audio streams it ends up referring
        // to the stream for index 1.
        for (int i = 0; i < streams.length; i++) {
            if (getAudioRtpManager() != null) {
                if (streams[i].getFormat() instanceof AudioFormat) {
                    setSendStream(getAudioRtpManager().createSendStream(dataSource, i));
                    logDebug(LogMessages.RTP_CREATE_STREAM, streams[i].getFormat());
                }
            }
        }

        return dataSource;
    }

    /**
     * Initialized the targets.
     * @param conn Connection
     * @param descriptions Vector
     * @throws TelviroMediaException
     * @throws SdpParseException
     * @throws IOException
     * @throws UnknownHostException
     */
    public void initStreamTargets(Connection conn, Vector<MediaDescription> descriptions)
            throws TelviroMediaException, SdpParseException, IOException, UnknownHostException {
        // The session-level address is the default; a media-level connection line overrides it for
        // its own description.
        String sessionAddress = conn.getAddress();

        for (Iterator it = descriptions.iterator(); it.hasNext(); ) {
            MediaDescription md = (MediaDescription) it.next();

            int remoteRtpPort = md.getMedia().getMediaPort();
            String mediaType = md.getMedia().getMediaType();
            String remoteAddr = sessionAddress;
            Connection connection = md.getConnection();
            if (connection != null) {
                remoteAddr = connection.getAddress();
            }

            // Resolved for every description, so an unresolvable address throws
            // UnknownHostException even for a media type that is then ignored.
            InetAddress remoteInetAddr = InetAddress.getByName(remoteAddr);

            // Only descriptions whose media type equals STRINGS[0] configure the connector. If
            // several match, each one sets the remote address and port and calls initialize again
            // on the same manager.
            if (mediaType.equals(STRINGS[0])) {
                RTPManager rtpManager = getAudioRtpManager();
                getConnector().setRemoteAddr(remoteInetAddr);
                getConnector().setRemotePort(remoteRtpPort);
                rtpManager.initialize(getConnector());
                logDebug(LogMessages.RTP_ADD_TARGET, remoteInetAddr.getHostAddress(), mediaType);
            }
        }

        // Set after the loop even when no description matched, which lets stopReceiveStreams act
        // on close.
        setStreamInitialized(true);
    }

    /**
     * The session listener.
     * @param evt the RTP SessionEvent
     */
    public void update(SessionEvent evt) {
        // New participants are logged by CNAME; any other session event is logged as it is.
        if (evt instanceof NewParticipantEvent) {
            Participant participant = ((NewParticipantEvent) evt).getParticipant();
            logDebug(LogMessages.RTP_NEW_PARTICIPANT, participant.getCNAME());
            return;
        }

        logDebug(LogMessages.RTP_SESSION_EVENT, evt);
    }

    /**
     * Update the send stream.
     * @param streamEvent the SendStreamEvent 
     */
    public void update(SendStreamEvent streamEvent) {
        logDebug(LogMessages.RTP_SENDSTREAM_EVENT, streamEvent);
    }

    /**
     * Update the receive stream.
     * @param streamEvent the ReceiveStreamEvent
     */
    public void update(ReceiveStreamEvent streamEvent) {
        logDebug(LogMessages.RTP_RECEIVESTREAM_EVENT, streamEvent);

        // These values serve the StreamMappedEvent and ByeEvent branches; the new-stream and
        // payload-change branches re-read the stream from their own event type.
        Participant participant = streamEvent.getParticipant(); // could be null.
        ReceiveStream stream = streamEvent.getReceiveStream(); // could be null.
        RTPSessionMgr rtpMgr = (RTPSessionMgr) streamEvent.getSource();

        // Events from any manager other than this handler's are ignored; the cast above expects
        // the event source to be an RTPSessionMgr. Calling getAudioRtpManager here creates a
        // manager if none exists yet.
        if (getAudioRtpManager() != rtpMgr) {
            return;
        }

        // A new inbound stream is handed to the call session, which starts listening on its single
        // push stream, and the data source is started only after that call returns without an
        // exception.
        if (streamEvent instanceof NewReceiveStreamEvent) {
            stream = ((NewReceiveStreamEvent) streamEvent).getReceiveStream();

            DataSource dataSource = (DataSource) stream.getDataSource();

            RTPControl control = (RTPControl) dataSource.getControl(RTP_CONTROL_NAME);

            if (control == null) {
                logDebug(LogMessages.RTP_NEW_STREAM);
            } else {
                logDebug(LogMessages.RTP_NEW_STREAM_1, control.getFormat());
            }

            if (participant != null) {
                logDebug(LogMessages.RTP_NEW_STREAM_2, participant.getCNAME());
            }

            PushBufferStream[] streams = dataSource.getStreams();
            // Exactly one push stream is required. A null array or any other count is logged, with
            // null reported as 0, and the event is dropped.
            if (streams == null || streams.length != 1) {
                logError(LogMessages.INVALID_INBOUND_STREAM, streams == null ? 0 : streams.length);
                return;
            }

            try {
                getSipCall().getValidSession().startListenInboundData(streams[0]);

                dataSource.start();
            } catch (Exception e) {
                logError(LogMessages.FALIED_RECEIVE_DATA, e.getMessage());
                return;
            }
        }

        // A change of the remote payload type goes through the same steps as a new stream: the
        // session is given the stream's single push stream again and the data source is restarted.
        if (streamEvent instanceof RemotePayloadChangeEvent) {
            stream = ((RemotePayloadChangeEvent) streamEvent).getReceiveStream();

            DataSource dataSource = (DataSource) stream.getDataSource();

            RTPControl control = (RTPControl) dataSource.getControl(RTP_CONTROL_NAME);
            if (control == null) {
                logDebug(LogMessages.RTP_REMOTE_CHANGE_STREAM);
            } else {
                logDebug(LogMessages.RTP_REMOTE_CHANGE_STREAM_1, control.getFormat());
            }

            if (participant != null) {
                logDebug(LogMessages.RTP_NEW_STREAM_2, participant.getCNAME());
            }

            PushBufferStream[] streams = dataSource.getStreams();
            if (streams == null || streams.length != 1) {
                logError(LogMessages.INVALID_INBOUND_STREAM, streams == null ? 0 : streams.length);
                return;
            }

            try {
                getSipCall().getValidSession().startListenInboundData(streams[0]);

                dataSource.start();
            } catch (Exception e) {
                logError(LogMessages.FALIED_RECEIVE_DATA, e.getMessage());
                return;
            }
        }

        // For a mapped stream only the format is logged, and only when the stream, its data source
        // and the control are all present.
        if (streamEvent instanceof StreamMappedEvent) {
            if (stream == null || stream.getDataSource() == null) {
                return;
            }
            RTPControl control = (RTPControl) stream.getDataSource().getControl(RTP_CONTROL_NAME);

            if (control == null) {
                return;
            }

            logDebug(LogMessages.RTP_NEW_STREAM_MAP, control.getFormat());
        }

        // A BYE from the remote side is only logged; no stream is stopped here.
        if (streamEvent instanceof ByeEvent) {
            logDebug(LogMessages.RTP_SAY_BYE, participant.getCNAME());
        }
    }

    /**
     * Controller update listener.
     * @param evt the ControllerEvent
     */
    public void controllerUpdate(ControllerEvent evt) {
        // Every event is logged, and start, error and closed events get an extra message; no state
        // is changed.
        logDebug(LogMessages.RTP_CONTROL_EVENT, evt);

        if (evt instanceof StartEvent) {
            logDebug(LogMessages.RTP_CONTROL_SEVENT);
        }
        if (evt instanceof ControllerErrorEvent) {
            logDebug(LogMessages.RTP_CONTROL_SEVENT_ERROR);
        }
        if (evt instanceof ControllerClosedEvent) {
            logDebug(LogMessages.RTP_CONTROL_CEVENT);
        }
    }

    /**
     * Switch the remote address.
     * @param conn Connection
     * @param descriptions Vector
     * @throws TelviroMediaException
     * @throws SdpParseException
     * @throws IOException
     * @throws UnknownHostException
     */
    public void switchRemoteAddress(Connection conn, Vector<MediaDescription> descriptions)
            throws TelviroMediaException, SdpParseException, IOException, UnknownHostException {
        // Resolves the remote address the same way initStreamTargets does, but asks the existing
        // connector to redirect to the new address and port instead of initializing the manager.
        // Without a connector (before open or after close), matching descriptions are skipped. The
        // initialized flag is left unchanged.
        String sessionAddress = conn.getAddress();

        for (Iterator it = descriptions.iterator(); it.hasNext(); ) {
            MediaDescription md = (MediaDescription) it.next();

            int remoteRtpPort = md.getMedia().getMediaPort();
            String mediaType = md.getMedia().getMediaType();
            String remoteAddr = sessionAddress;
            Connection connection = md.getConnection();
            if (connection != null) {
                remoteAddr = connection.getAddress();
            }

            InetAddress remoteInetAddr = InetAddress.getByName(remoteAddr);

            if (mediaType.equals(STRINGS[0]) && getConnector() != null) {
                getConnector().switchRemoteAddress(remoteInetAddr, remoteRtpPort);
                logDebug(LogMessages.RTP_SWITCH_REMOTE_ADDRESS, remoteInetAddr.getHostAddress(), remoteRtpPort);
            }
        }
    }

    /**
     * Start the sending for endpoint support.
     */
    public void startSending() {
        // Both sending toggles forward to the connector, and both do nothing before open() or
        // after close().
        if (getConnector() != null) {
            getConnector().startSending();
            logDebug(LogMessages.RTP_START_SENDING);
        }
    }

    /**
     * Stop the sending for endpoint support.
     */
    public void stopSending() {
        if (getConnector() != null) {
            getConnector().stopSending();
            logDebug(LogMessages.RTP_STOP_SENDING);
        }
    }

    /**
     * Create the data source for encodings.
     * @return AudioOutboundDataSource
     * @throws TelviroMediaException
     */
    private AudioOutboundDataSource createDataSourceForEncodings() throws TelviroMediaException {
        AbstractOutboundStream outboundStream = null;

        // The codec name must not be null. It is compared ignoring case with STRINGS[2] to choose
        // GSM and with STRINGS[1] to choose A-law; any other value falls through to mu-law.
        String userSelectedCodec = getSipCall().getValidSession().getAccount().getUserSelectedCodec();

        if (userSelectedCodec.equalsIgnoreCase(STRINGS[2])) {
            outboundStream = new GsmOutboundStream();
        } else if (userSelectedCodec.equalsIgnoreCase(STRINGS[1])) {
            outboundStream = new AlawOutboundStream();
        } else { // default value is ulaw
            outboundStream = new MulawOutboundStream();
        }

        AudioOutboundDataSource dataSource = new AudioOutboundDataSource(outboundStream);

        // A failed connect is only logged, so the caller still receives the data source; start()
        // later connects each send stream's data source again.
        try {
            dataSource.connect();
        } catch (IOException ioe) {
            logError(LogMessages.RTP_IO_EXCEPTION, ioe.getMessage());
        }

        return dataSource;
    }

    /**
     * Stop the receive data stream.
     * @param rtpMgr the RTPManager
     * @throws Exception
     */
    @SuppressExceptionLogging
    private void stopReceiveStreams(RTPManager rtpMgr) throws Exception {
        // Receive streams are stopped only after initStreamTargets has set the flag. An
        // IOException from one stream is logged as a warning and the remaining streams are still
        // stopped.
        if (!isStreamInitialized()) {
            return;
        }

        Vector streams = rtpMgr.getReceiveStreams();

        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            ReceiveStream recvStream = (ReceiveStream) it.next();
            try {
                recvStream.getDataSource().stop();
            } catch (IOException ioe) {
                logWarn(LogMessages.RTP_EXCEPTION, ioe.getMessage());
            }
        }
    }

    /**
     * Stop the send data stream.
     * @param rtpMgr the RTPManager
     */
    @SuppressExceptionLogging
    private void stopSendStreams(RTPManager rtpMgr) {
        // Each stream the manager lists is stopped in the order data source, stream, close, and
        // then the sendStream field goes through the same three steps.
        Vector streams = rtpMgr.getSendStreams();

        if (streams != null) {
            for (Iterator it = streams.iterator(); it.hasNext(); ) {
                SendStream sstream = (SendStream) it.next();
                try {
                    sstream.getDataSource().stop();
                    sstream.stop();
                    sstream.close();
                } catch (IOException ioe) {
                    logError(LogMessages.RTP_IO_EXCEPTION, ioe.getMessage());
                }
            }
        }

        if (getSendStream() != null) {
            try {
                getSendStream().getDataSource().stop();
                getSendStream().stop();
                getSendStream().close();
            } catch (IOException ioe) {
                logWarn(LogMessages.RTP_EXCEPTION, ioe.getMessage());
            }
        }
    }

    /**
     * Get the audio RTP manager.
     * @return AudioRtpManager
     */
    private RTPManager getAudioRtpManager() {
        // Created lazily on first use, so open(), start(), createSendStreams or an event callback
        // may be the one that creates it. SipConstants.ALAW_DEFAULT_FORMAT is registered under
        // payload number 8 before the manager is returned.
        if (audioRtpManager == null) {
            audioRtpManager = RTPManager.newInstance();
            audioRtpManager.addFormat(SipConstants.ALAW_DEFAULT_FORMAT, 8);
        }

        return audioRtpManager;
    }

    /**
     * Get the audio port.
     * @return audio port number
     */
    private int getAudioPort() {
        return audioPort;
    }

    /**
     * Set the audio port.
     * @param port port number
     */
    public void setAudioPort(int port) {
        audioPort = port;
    }

    private SipCallImpl getSipCall() {
        return sipCall;
    }

    public void setSipCall(SipCallImpl sipCall) {
        this.sipCall = sipCall;
    }

    private SendStream getSendStream() {
        return sendStream;
    }

    private void setSendStream(SendStream stream) {
        sendStream = stream;
    }

    private int getDtmfPayloadType() {
        return dtmfPayloadType;
    }

    /**
     * Backed by an AtomicBoolean, so a value written by initStreamTargets or stop on one thread is
     * seen by whichever thread later calls close.
     */
    private boolean isStreamInitialized() {
        return streamInitialized.get();
    }

    private void setStreamInitialized(boolean initialized) {
        streamInitialized.set(initialized);
    }

    private UDPSocketConnector getConnector() {
        return connector;
    }

    private void setConnector(UDPSocketConnector connector) {
        this.connector = connector;
    }

    /**
     * First step of unmasking a string literal: a single character is masked on its own.
     * @param text the masked literal
     * @return the characters of the literal
     */
    private static char[] prepare(String text) {
        // A one-character literal has its only character xored with 0x4e before decode applies its
        // own mask; longer or empty text passes through unchanged. The work is done on the array
        // from toCharArray, so the input string itself is untouched.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    /**
     * Second step of unmasking a string literal: every character is xored with a rotating value.
     * @param chars the characters of the literal
     * @return the unmasked string
     */
    private static String decode(char[] chars) {
        // The mask depends on the index modulo five: positions 0 to 4 use 90, 68, 70, 91 and 78,
        // so position 7 uses 70 because 7 % 5 = 2. Xor is its own inverse, so applying the same
        // mask twice restores a character. The result is interned, so equal literals share one
        // String instance.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 91;
                    break;
                default:
                    mask = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
