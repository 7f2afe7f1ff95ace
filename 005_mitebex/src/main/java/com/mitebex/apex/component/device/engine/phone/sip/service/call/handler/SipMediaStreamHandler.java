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

public class SipMediaStreamHandler extends TelviRoObject implements ReceiveStreamListener, SendStreamListener, SessionListener, ControllerListener {


	private static final String REMOVE_REASON = decode( "" );
	private static final long BUFFER_SIZE = 1024;
	private static final int MINIMUM_TRASHHOLD = 100;
	private static final String RTP_CONTROL_NAME = decode( "" );
	/**
	 * masked string literals: audio media type and codec names
	 */
	private static final String[] STRINGS = { decode( "" ), decode( "" ), decode( "" ) };

	/** 
	 * Audio rtp manager
	 */
	private RTPManager audioRtpManager;
	/**
	 * The send stream for outgoing data
	 */
	private SendStream sendStream;
	/**
	 * Local port for audio stream
	 */
	private int audioPort;
	/**
	 *  sip call
	 */
	private SipCallImpl sipCall;
	/**
	 * dtmfPayloadType
	 */
	private int dtmfPayloadType= 101;
	/**
	 * flag to make sure stream is initialized
	 */
	private AtomicBoolean streamInitialized = new AtomicBoolean( false );
	/**
	 * packet connector
	 */
	private UDPSocketConnector connector;

	/**
	 * 
	 * @param dtmfPayloadType dtmfPayloadType
	 */
	public SipMediaStreamHandler( int dtmfPayloadType ) {
		this.dtmfPayloadType = dtmfPayloadType;
	}


	/**
	 * open the handler
	 * 
	 */
	public void open() throws UnknownHostException, IOException, TelviroMediaException {

		//record the listeners
		getAudioRtpManager().addReceiveStreamListener( this );
		getAudioRtpManager().addSendStreamListener( this );
		getAudioRtpManager().addSessionListener( this );

		//get buffer control
		BufferControl control = ( BufferControl )getAudioRtpManager().getControl( BufferControl.class.getName() );
		if ( null != control ) {
			control.setBufferLength( BUFFER_SIZE );
			control.setEnabledThreshold( true );
			control.setMinimumThreshold( MINIMUM_TRASHHOLD );
		}
		InetAddress localAddress = getSipCall().getValidSession().getLocalAddress();
		setConnector( new UDPSocketConnector( localAddress, getAudioPort(), getSipCall(), getDtmfPayloadType() ) );

	}
	/**
	 * close the handler
	 * 
	 */
	@SuppressExceptionLogging
	public void close() {

		RTPManager rtpManager = audioRtpManager;
		if ( rtpManager != null ) {
			//stop the stream
			stop( rtpManager ); 

			//dispose of the manager
			rtpManager.removeTargets( REMOVE_REASON );
			rtpManager.removeReceiveStreamListener( this );
			rtpManager.removeSendStreamListener( this );
			rtpManager.removeSessionListener( this );
			rtpManager.dispose();
			logDebug( LogMessages.RTP_CLOSED);
		}
		setConnector( null );
	}
	/**
	 * start the stream
	 *
	 * @throws TelviroMediaException 
	 */
	public void start() throws TelviroMediaException {

		Vector streams = getAudioRtpManager().getSendStreams();
		boolean isStarted = false;

		if ( null != streams && streams.size() > 0 ) {
			for (Iterator iter = streams.iterator(); iter.hasNext();) {
				SendStream stream = (SendStream) iter.next();

				try {
					stream.getDataSource().connect();
					stream.start();
					isStarted = true;
				} catch (IOException e) {
					logError( LogMessages.RTP_IO_EXCEPTION , e.getMessage()) ;
				}
			}
		} else if ( null != getSendStream() ) {
			try {
				getSendStream().getDataSource().connect();
				getSendStream().start();
				isStarted = true;
			} catch (IOException e) {
				logError( LogMessages.RTP_IO_EXCEPTION , e.getMessage()) ;
			} 		
		}

		if ( false == isStarted && null != streams && streams.size() > 0 ) {
			throw new TelviroMediaException( logString( LogMessages.RTP_STREAM_START_FAILED));
		}
	}
	/**
	 * stop rtp manager 
	 * @param audioRtpManager
	 */
	@SuppressExceptionLogging
	private void stop(RTPManager audioRtpManager) {
		try {
			stopReceiveStreams( audioRtpManager );
		} catch (Exception e) {
			logError( LogMessages.RTP_EXCEPTION , e.getMessage()) ;
		}

		try {
			stopSendStreams( audioRtpManager );
		} catch (Exception e) {
			logError( LogMessages.RTP_EXCEPTION , e.getMessage()) ;
		}

		setStreamInitialized( false );
		logDebug( LogMessages.RTP_STREAM_STOPPED);
	}
	/**
	 * Create the send stream 
	 * 
	 * @return the source data for audio stream
	 * @throws TelviroMediaException 
	 * @throws UnsupportedFormatException 
	 * @throws IOException 
	 */
	public AudioOutboundDataSource createSendStreams() throws TelviroMediaException, UnsupportedFormatException, IOException {
		//create the dataSource with encoding
		AudioOutboundDataSource source = createDataSourceForEncodings();
		//create the stream for stream rtp manager
		PushBufferStream[] pbss = ( (PushBufferDataSource)source ).getStreams();

		for ( int i = 0; i < pbss.length; i++) {
			//make sure the rtp manager exists
			getAudioRtpManager();
			if ( pbss[i].getFormat() instanceof AudioFormat ) {
				setSendStream( getAudioRtpManager().createSendStream( source, i ) );
				logDebug( LogMessages.RTP_CREATE_STREAM , ( Object )pbss[i].getFormat());
			}
		}
		return source;
	}
	/**
	 * Initialize the rtp manager with the remote targets
	 * 
	 * @param connection
	 * @param mds
	 * @throws TelviroMediaException
	 * @throws SdpParseException
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public void initStreamTargets( Connection connection, Vector<MediaDescription> mds ) throws TelviroMediaException, SdpParseException, IOException, UnknownHostException {

		String address = connection.getAddress();
		//get description of all media of outside phone	
		for ( Iterator iter = mds.iterator(); iter.hasNext(); ) {

			MediaDescription media = ( MediaDescription )iter.next();

			int port = media.getMedia().getMediaPort();		
			String mediaType = media.getMedia().getMediaType();			
			Connection mediaConnection = media.getConnection();
			String mediaAddress = null == mediaConnection ? address : mediaConnection.getAddress();
			InetAddress remoteAddr = InetAddress.getByName( mediaAddress );

			//if audio stream, add outside phone to rtp manager
			if ( mediaType.equals( STRINGS[0] ) ) {

				RTPManager rtpManager = getAudioRtpManager();
				getConnector().setRemoteAddr( remoteAddr );
				getConnector().setRemotePort( port );
				rtpManager.initialize( getConnector() );
				logDebug(LogMessages.RTP_ADD_TARGET, remoteAddr.getHostAddress() , mediaType);
			}
		}
		setStreamInitialized( true );
	}
	/**
	 * SessionEvent Listener
	 */
	public void update(SessionEvent evt) {
		if (evt instanceof NewParticipantEvent) {
			Participant p = ((NewParticipantEvent) evt).getParticipant();
			logDebug( LogMessages.RTP_NEW_PARTICIPANT , p.getCNAME()) ;
			return;
		}
		logDebug( LogMessages.RTP_SESSION_EVENT , evt) ;
	}

	/**
	 * Send Stream Listener
	 */
	public void update(SendStreamEvent evt) {
		logDebug( LogMessages.RTP_SENDSTREAM_EVENT , evt) ;
	}

	/**
	 * RTPSourceListener listener
	 */
	public void update(ReceiveStreamEvent evt) {

		logDebug(  LogMessages.RTP_RECEIVESTREAM_EVENT , evt) ;
		Participant participant = evt.getParticipant(); 
		ReceiveStream stream = evt.getReceiveStream(); 
		RTPSessionMgr rtpManager = ( RTPSessionMgr )evt.getSource();

		//ignore events of other rtp managers
		if ( getAudioRtpManager() != rtpManager ) { 
			return;
		}

		if (evt instanceof NewReceiveStreamEvent) {
			stream = ((NewReceiveStreamEvent) evt).getReceiveStream();
			DataSource ds = (DataSource) stream.getDataSource();

			// Find out the formats.
			RTPControl ctl = (RTPControl) ds.getControl( RTP_CONTROL_NAME );
			if (ctl == null ) {
				//do we need to consider this case ?
				logDebug( LogMessages.RTP_NEW_STREAM);
			} else {
				logDebug( LogMessages.RTP_NEW_STREAM_1 , ctl.getFormat()) ;
			}
			if ( null != participant )
				logDebug( LogMessages.RTP_NEW_STREAM_2 , participant.getCNAME()) ;

			PushBufferStream[] pbss = ds.getStreams();

			//currently only support one stream data
			if ( null == pbss ||  pbss.length != 1 ) {
				logError( LogMessages.INVALID_INBOUND_STREAM , null == pbss ? 0 : pbss.length) ;
				return;
			} 

			try {
				getSipCall().getValidSession().startListenInboundData(pbss[0]);
				ds.start();
			}  catch (Exception e) {
				logError( LogMessages.FALIED_RECEIVE_DATA , e.getMessage()) ;
				return;
			}
		}
		if (evt instanceof RemotePayloadChangeEvent) {
			stream = ((RemotePayloadChangeEvent) evt).getReceiveStream();
			DataSource ds = (DataSource) stream.getDataSource();

			// Find out the formats.
			RTPControl ctl = (RTPControl) ds.getControl( RTP_CONTROL_NAME );
			if (ctl == null ) {
				//do we need to consider this case ?
				logDebug( LogMessages.RTP_REMOTE_CHANGE_STREAM);
			} else {
				logDebug( LogMessages.RTP_REMOTE_CHANGE_STREAM_1 , ctl.getFormat()) ;
			}
			if ( null != participant )
				logDebug( LogMessages.RTP_NEW_STREAM_2 , participant.getCNAME()) ;

			PushBufferStream[] pbss = ds.getStreams();

			//currently only support one stream data
			if ( null == pbss ||  pbss.length != 1 ) {
				logError( LogMessages.INVALID_INBOUND_STREAM , null == pbss ? 0 : pbss.length) ;
				return;
			} 

			try {
				getSipCall().getValidSession().startListenInboundData(pbss[0]);
				ds.start();
			}  catch (Exception e) {
				logError( LogMessages.FALIED_RECEIVE_DATA , e.getMessage()) ;
				return;
			}
		}

		if (evt instanceof StreamMappedEvent) {

			if ( null == stream || null == stream.getDataSource() )
				return;
			RTPControl ctl = (RTPControl)( stream.getDataSource() ).getControl( RTP_CONTROL_NAME );
			if ( null == ctl )
				return;
			logDebug( LogMessages.RTP_NEW_STREAM_MAP , ctl.getFormat()) ;
		}

		if (evt instanceof ByeEvent)  {
			logDebug( LogMessages.RTP_SAY_BYE , participant.getCNAME()) ;
		}

	}
	public void controllerUpdate(ControllerEvent ce) {
		logDebug( LogMessages.RTP_CONTROL_EVENT , ce ) ;
		if (ce instanceof StartEvent) {
			logDebug( LogMessages.RTP_CONTROL_SEVENT) ;
		}

		if (ce instanceof ControllerErrorEvent) {
			logDebug( LogMessages.RTP_CONTROL_SEVENT_ERROR) ;
		}

		if (ce instanceof ControllerClosedEvent) {
			logDebug( LogMessages.RTP_CONTROL_CEVENT) ;
		}
	}
	/**
	 * Switch the remote address of the audio stream
	 * 
	 * @param connection
	 * @param mds
	 * @throws TelviroMediaException
	 * @throws SdpParseException
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public void switchRemoteAddress( Connection  connection, Vector<MediaDescription> mds ) throws TelviroMediaException, SdpParseException, IOException, UnknownHostException {

		//default connection address
		String address = connection.getAddress();

		//get description of all media of outside phone	
		for ( Iterator iter = mds.iterator(); iter.hasNext(); ) {

			MediaDescription media = ( MediaDescription )iter.next();

			int port = media.getMedia().getMediaPort();		
			String mediaType = media.getMedia().getMediaType();			
			Connection mediaConnection = media.getConnection();
			String mediaAddress = null == mediaConnection ? address : mediaConnection.getAddress(); 
			InetAddress remoteAddr = InetAddress.getByName( mediaAddress );

			//if audio stream, switch the connector to the new remote address
			if ( mediaType.equals( STRINGS[0] ) && getConnector() != null ) {
				getConnector().switchRemoteAddress( remoteAddr, port );			
				logDebug( LogMessages.RTP_SWITCH_REMOTE_ADDRESS , remoteAddr.getHostAddress() , port ) ;
			}
		}
	}
	public void startSending() {
		if ( getConnector()!= null ) {
			getConnector().startSending();
			logDebug( LogMessages.RTP_START_SENDING );
		}
	}
	public void stopSending() {
		if ( getConnector() != null ) {
			getConnector().stopSending();
			logDebug( LogMessages.RTP_STOP_SENDING);
		}
	}
	/**
	 * Create the DataSource for encoding
	 * 
	 * @return AudioDataSource the source based on encoding
	 * @throws TelviroMediaException
	 */
	private AudioOutboundDataSource createDataSourceForEncodings() throws TelviroMediaException {

		String encoding = getSipCall().getValidSession().getAccount().getUserSelectedCodec();

		//choose the outbound stream for the selected codec
		AbstractOutboundStream outStream = null;
		if ( encoding.equalsIgnoreCase( STRINGS[1] ) ) {
			outStream = new GsmOutboundStream();
		} else if ( encoding.equalsIgnoreCase( STRINGS[2] ) ) {
			outStream = new AlawOutboundStream();
		} else  {
			outStream = new MulawOutboundStream();
		}

		AudioOutboundDataSource source = new AudioOutboundDataSource( outStream );
		try {
			source.connect();
		} catch (IOException e) {
			logError( LogMessages.RTP_IO_EXCEPTION , e.getMessage() ) ;
		}

		return source;
	}
	/**
	 * stop audio stream
	 * @param audioRtpManager
	 */
	@SuppressExceptionLogging
	private void stopReceiveStreams( RTPManager audioRtpManager ) throws Exception {

		//if the stream is not created, we don't need to terminate it 
		if (  isStreamInitialized() ) {  
			for (Iterator iter = audioRtpManager.getReceiveStreams().iterator(); iter.hasNext();) {
				ReceiveStream stream = (ReceiveStream) iter.next();
				try {
					stream.getDataSource().stop();
				} catch (IOException e) {
					logWarn( LogMessages.RTP_EXCEPTION, e.getMessage());
				}
			}
		}		
	}

	/**
	 * stop the send streams
	 * @param audioRtpManager
	 */
	@SuppressExceptionLogging
	private void stopSendStreams(RTPManager audioRtpManager ) {

		Vector outStreamList = audioRtpManager.getSendStreams();

		if ( null != outStreamList ) {		
			for (Iterator iter = outStreamList.iterator(); iter.hasNext();) {
				SendStream stream = (SendStream) iter.next();

				try {
					stream.getDataSource().stop();

					// Let's stop the stream
					stream.stop();
					stream.close();
				} catch (IOException e) {
					logError( LogMessages.RTP_IO_EXCEPTION , e.getMessage() ) ;
				}
			}
		}

		if ( null != getSendStream() ) {
			try {
				getSendStream().getDataSource().stop();

				getSendStream().stop();
				getSendStream().close();
			} catch (IOException e) {
				logWarn( LogMessages.RTP_EXCEPTION , e.getMessage());
			}
		}
	}

	/**
	 * @return the audio rtpManager
	 */
	private RTPManager getAudioRtpManager() {
		if ( null == audioRtpManager ) {
			// Open the RTP session.
			audioRtpManager= RTPManager.newInstance();
			audioRtpManager.addFormat( SipConstants.ALAW_DEFAULT_FORMAT, 8 );
		}
		return audioRtpManager;
	}
	/**
	 * @return the audioPort
	 */
	private int getAudioPort() {
		return audioPort;
	}
	/**
	 * @param audioPort the audioPort to set
	 */
	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}
	/**
	 * @return the sipCall
	 */
	private SipCallImpl getSipCall() {
		return sipCall;
	}
	/**
	 * @param sipCall the sipCall to set
	 */
	public void setSipCall(SipCallImpl sipCall) {
		this.sipCall = sipCall;
	}
	/**
	 * @return the sendStream
	 */
	private SendStream getSendStream() {
		return sendStream;
	}
	/**
	 * @param sendStream the sendStream to set
	 */
	private void setSendStream(SendStream sendStream) {
		this.sendStream = sendStream;
	}
	/**
	 * @return the dtmfPayloadType
	 */
	private int getDtmfPayloadType() {
		return dtmfPayloadType;
	}
	/**
	 * @return the streamInitialized
	 */
	private boolean isStreamInitialized() {
		return streamInitialized.get();
	}
	/**
	 * @param streamInitialized the streamInitialized to set
	 */
	private void setStreamInitialized(boolean streamInitialized) {
		this.streamInitialized.set( streamInitialized );
	}
	/**
	 * @return the connector
	 */
	private UDPSocketConnector getConnector() {
		return connector;
	}
	/**
	 * @param connector the connector to set
	 */
	private void setConnector( UDPSocketConnector connector ) {
		this.connector = connector;
	}

	/**
	 * Decodes a masked string literal
	 */
	private static String decode( String value ) {
		char[] chars = value.toCharArray();
		//single characters are masked once more
		if ( chars.length == 1 ) {
			chars[0] ^= 0x21;
		}
		for ( int i = 0; i < chars.length; i++ ) {
			int mask;
			switch ( i % 5 ) {
				case 0:
					mask = 51;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 114;
					break;
				case 3:
					mask = 118;
					break;
				default:
					mask = 33;
					break;
			}
			chars[i] ^= mask;
		}
		return new String( chars ).intern();
	}
}
