package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.media.protocol.PushSourceStream;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;

/*
* Implementation of RTPConnector that uses two <code>DatagramSocket</code>'s
* as data and control rtp socket.
*/

public class UDPSocketConnector extends TelviRoObject implements RTPConnector {

	private static int PACKET_TIMESTAMP_INTERVAL = 160;
	private static int PACKET_DURATION = 20;

	private static int RTP_DATA_HEADER_LENGTH = 12;
	private static int RTP_RESET_TIME_STAMP_TRASHHOLD = PACKET_TIMESTAMP_INTERVAL / 2;

	/**
	 * Instance variables.
	 */
	private DatagramSocket dataSock;
	private DatagramSocket ctrlSock;
	private InetAddress remoteAddr;
	private int remotePort;
	private UDPSocketConnector$RtpDataInputStream dataInStrm;
	private UDPSocketConnector$RtpControlInputStream ctrlInStrm;
	private UDPSocketConnector$RtpDataOutputStream dataOutStrm;
	private UDPSocketConnector$RtpControlOutputStream ctrlOutStrm;
	private DtmfFilter filter;

	private AtomicInteger timeStamp = new AtomicInteger(0);
	private byte[] lastReceiveSeq = new byte[4];
	private AtomicInteger sendPacketCount = new AtomicInteger(0);
	private AtomicInteger sendOctCount = new AtomicInteger(0);
	private AtomicLong lastPacketTime = new AtomicLong(0);
	private AtomicLong ssrc = new AtomicLong(0);

	// Counter used to number the input stream threads
	private static AtomicInteger count = new AtomicInteger(0);

	private byte[] RTCPSample;

	/**
	 * Constructor.
	 * @param ipAddress The IP address of the local host.
	 * @param port The port number to be used by the RTP session. This
	 * 			   port number will be used for data
	 * 			   and (port + 1) for the control stream.
	 */
	public UDPSocketConnector(InetAddress ipAddress, int port, SipCallImpl call, int sessionType) throws IOException {
		// Template of an RTCP sender report: version 2, packet type 200, length 6
		RTCPSample = new byte[28];
		RTCPSample[0] = (byte) 0x80;
		RTCPSample[1] = (byte) 0xC8;
		RTCPSample[3] = 6;
		filter = new DtmfFilter(call, sessionType);
		try {
			dataSock = new DatagramSocket(port, ipAddress);
			logDebug(LogMessages.RTP_LISTEN_PORT, new Object[] { ipAddress.getHostAddress(), port });
			ctrlSock = new DatagramSocket(port + 1, ipAddress);
			logDebug(LogMessages.RTCP_LISTEN_PORT, new Object[] { ipAddress.getHostAddress(), port + 1 });
		} catch (SocketException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Returns the push source stream to be used for the data RTP channel.
	 * @return The push source stream to be used for the data RTP channel.
	 */
	public PushSourceStream getDataInputStream() throws IOException {
		if (dataInStrm == null) {
			dataInStrm = new UDPSocketConnector$RtpDataInputStream(this, dataSock);
			dataInStrm.start();
		}
		return dataInStrm;
	}

	/**
	 * Returns the output stream to be used for the data RTP channel.
	 * @return The output stream to be used for the data RTP channel.
	 */
	public OutputDataStream getDataOutputStream() throws IOException {
		if (dataOutStrm == null) {
			dataOutStrm = new UDPSocketConnector$RtpDataOutputStream(this, dataSock, remoteAddr, remotePort);
		}
		return dataOutStrm;
	}

	/**
	 * Returns the push source stream to be used for the control RTP channel.
	 * @return The push source stream to be used for the control RTP channel.
	 */
	public PushSourceStream getControlInputStream() throws IOException {
		if (ctrlInStrm == null) {
			ctrlInStrm = new UDPSocketConnector$RtpControlInputStream(this, ctrlSock);
			ctrlInStrm.start();
		}
		return ctrlInStrm;
	}

	/**
	 * Returns the output stream to be used for the control RTP channel.
	 * @return The output stream to be used for the control RTP channel.
	 */
	public OutputDataStream getControlOutputStream() throws IOException {
		if (ctrlOutStrm == null) {
			ctrlOutStrm = new UDPSocketConnector$RtpControlOutputStream(this, ctrlSock, remoteAddr, remotePort + 1);
		}
		return ctrlOutStrm;
	}

	/**
	 * Closes the connector. It should not be used after this method is called.
	 */
	public void close() {
		if (dataInStrm != null) {
			dataInStrm.kill();
		}
		if (dataSock.getLocalAddress() != null) {
			logDebug(LogMessages.RTP_DATA_SOCKET_CLOSE, new Object[] { dataSock.getLocalAddress().toString(), dataSock.getLocalPort() });
		}
		dataSock.close();
		if (ctrlInStrm != null) {
			ctrlInStrm.kill();
		}
		if (ctrlSock.getLocalAddress() != null) {
			logDebug(LogMessages.RTP_CONTROL_SOCKET_CLOSE, new Object[] { ctrlSock.getLocalAddress().toString(), ctrlSock.getLocalPort() });
		}
		ctrlSock.close();
	}

	/**
	 * Set the receive buffer size.
	 * @param size size of the receive buffer
	 */
	public void setReceiveBufferSize(int size) throws java.io.IOException {
		dataSock.setReceiveBufferSize(size);
	}

	/**
	 * Get the receive buffer size.
	 * @return size of the receive buffer, or -1 on error
	 */
	public int getReceiveBufferSize() {
		try {
			return dataSock.getReceiveBufferSize();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Set the send buffer size.
	 * @param size size of the send buffer
	 */
	public void setSendBufferSize(int size) throws java.io.IOException {
		dataSock.setSendBufferSize(size);
	}

	/**
	 * Get the send buffer size.
	 * @return size of the send buffer, or -1 on error
	 */
	public int getSendBufferSize() {
		try {
			return dataSock.getSendBufferSize();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the RTCP Bandwidth fraction. -1 means that the we use default
	 * RTCP bandwidth.
	 */
	public double getRTCPBandwidthFraction() {
		return -1;
	}

	/**
	 * Returns the RTCP Sender Bandwidth fraction. -1 means that the default
	 * is used.
	 */
	public double getRTCPSenderBandwidthFraction() {
		return -1;
	}

	public void switchRemoteAddress(InetAddress ip, int port) {
		if (dataOutStrm != null) {
			UDPSocketConnector$RtpDataOutputStream.switchRemoteAddressOf(dataOutStrm, ip, port);
		}
		if (ctrlOutStrm != null) {
			UDPSocketConnector$RtpControlOutputStream.switchRemoteAddressOf(ctrlOutStrm, ip, port);
		}
	}

	public void startSending() {
		if (dataOutStrm != null) {
			UDPSocketConnector$RtpDataOutputStream.startSendingOf(dataOutStrm);
		}
		if (ctrlOutStrm != null) {
			UDPSocketConnector$RtpControlOutputStream.startSendingOf(ctrlOutStrm);
		}
	}

	public void stopSending() {
		if (dataOutStrm != null) {
			UDPSocketConnector$RtpDataOutputStream.stopSendingOf(dataOutStrm);
		}
		if (ctrlOutStrm != null) {
			UDPSocketConnector$RtpControlOutputStream.stopSendingOf(ctrlOutStrm);
		}
	}

	private DtmfFilter getFilter() {
		return filter;
	}

	public void setRemoteAddr(InetAddress remoteAddress) {
		this.remoteAddr = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	// Accessors used by the stream classes

	static AtomicInteger timeStampOf(UDPSocketConnector connector) {
		return connector.timeStamp;
	}

	static AtomicLong ssrcOf(UDPSocketConnector connector) {
		return connector.ssrc;
	}

	static AtomicLong lastPacketTimeOf(UDPSocketConnector connector) {
		return connector.lastPacketTime;
	}

	static int resetTimeStampThreshold() {
		return RTP_RESET_TIME_STAMP_TRASHHOLD;
	}

	static int packetDuration() {
		return PACKET_DURATION;
	}

	static int packetTimestampInterval() {
		return PACKET_TIMESTAMP_INTERVAL;
	}

	static AtomicInteger sendPacketCountOf(UDPSocketConnector connector) {
		return connector.sendPacketCount;
	}

	static AtomicInteger sendOctCountOf(UDPSocketConnector connector) {
		return connector.sendOctCount;
	}

	static int rtpDataHeaderLength() {
		return RTP_DATA_HEADER_LENGTH;
	}

	static byte[] rtcpSampleOf(UDPSocketConnector connector) {
		return connector.RTCPSample;
	}

	static AtomicInteger streamCount() {
		return count;
	}

	static byte[] lastReceiveSeqOf(UDPSocketConnector connector) {
		return connector.lastReceiveSeq;
	}

	static DtmfFilter filterOf(UDPSocketConnector connector) {
		return connector.getFilter();
	}
}
