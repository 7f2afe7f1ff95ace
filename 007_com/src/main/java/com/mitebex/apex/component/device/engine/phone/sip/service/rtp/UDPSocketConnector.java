/*
 * Binds a pair of UDP sockets, one on the given local port and one on the port above it, and
 * lazily creates streams that carry RTP media on the first socket and RTCP on the second for the
 * media framework's RTP session. The data output stream rewrites each outgoing packet's timestamp,
 * sequence number and marker bit and records the SSRC. It also keeps the send counters and the
 * last-send time on the connector, and the control output stream reads that same shared state to
 * fill in sender reports. Both output streams copy the remote address and port once, when first
 * requested, so setRemoteAddr and setRemotePort must come first; later moves go through
 * switchRemoteAddress. Input streams start reading as soon as they are created and are killed by
 * close.
 */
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
import com.mitebex.foundation.log.SuppressExceptionLogging;
import java.net.DatagramPacket;

/*
* Implementation of RTPConnector that uses two <code>DatagramSocket</code>'s
* as data and control rtp socket.
*/

public class UDPSocketConnector extends TelviRoObject implements RTPConnector {

	/**
	 * Timestamp units added per packet: 160 units per 20 ms packet, which is the same 8 units per
	 * millisecond that the sender-report code uses when it extrapolates elapsed time.
	 */
	private static int PACKET_TIMESTAMP_INTERVAL = 160;
	private static int PACKET_DURATION = 20;

	/**
	 * Fixed RTP header size in bytes; it is subtracted from each sent packet's length so that the
	 * octet count holds payload bytes only.
	 */
	private static int RTP_DATA_HEADER_LENGTH = 12;
	/**
	 * Half a packet interval, 80. correctTime compares this value with a gap measured in
	 * milliseconds, so any gap longer than 80 ms counts as a break in sending.
	 */
	private static int RTP_RESET_TIME_STAMP_TRASHHOLD = PACKET_TIMESTAMP_INTERVAL / 2;

	/**
	 * Instance variables.
	 */
	private DatagramSocket dataSock;
	/**
	 * RTCP socket, bound to the data port plus one.
	 */
	private DatagramSocket ctrlSock;
	/**
	 * Remote address and data port are copied into the output streams when those streams are
	 * created; changing them afterward does not reach streams that already exist.
	 */
	private InetAddress remoteAddr;
	private int remotePort;
	/**
	 * Each stream stays null until its getter is first called, which is why close and the
	 * send-control methods check for null first.
	 */
	private RtpDataInputStream dataInStrm;
	private RtpControlInputStream ctrlInStrm;
	private RtpDataOutputStream dataOutStrm;
	private RtpControlOutputStream ctrlOutStrm;
	/**
	 * Checks received data packets; RtpDataInputStream.read drops any packet that it flags.
	 */
	private DtmfFilter filter;

	/**
	 * Current outgoing RTP timestamp. The data output stream advances it, and the control output
	 * stream reads it for sender reports.
	 */
	private AtomicInteger timeStamp = new AtomicInteger(0);
	/**
	 * Only the first two bytes are ever written, holding the sequence-number bytes of the most
	 * recently received data packet.
	 */
	private byte[] lastReceiveSeq = new byte[4];
	/**
	 * Packets and payload octets sent, as reported in the sender report's count fields.
	 */
	private AtomicInteger sendPacketCount = new AtomicInteger(0);
	private AtomicInteger sendOctCount = new AtomicInteger(0);
	/**
	 * Wall-clock time in milliseconds of the last data or DTMF packet sent; it stays zero until
	 * the first one goes out.
	 */
	private AtomicLong lastPacketTime = new AtomicLong(0);
	/**
	 * SSRC taken from the first outgoing data packet. Zero means it is not yet known, which lets
	 * extractSSRC read it just once.
	 */
	private AtomicLong ssrc = new AtomicLong(0);

	// Counter used to number the input stream threads
	private static AtomicInteger count = new AtomicInteger(0);

	/**
	 * 28-byte sender-report template, copied and filled in each time the control stream switches
	 * remote address.
	 */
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
		// The length field 6 counts 32-bit words minus one, so (6 + 1) * 4 = 28 bytes, matching
		// the array size; bytes 4 to 27 stay zero here.
		RTCPSample[0] = (byte) 0x80;
		RTCPSample[1] = (byte) 0xC8;
		RTCPSample[3] = 6;
		filter = new DtmfFilter(call, sessionType);
		try {
			// The data socket binds first. If either bind fails, the SocketException is rethrown
			// as an IOException carrying only its message.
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
		// The first call creates the reading stream on the data socket and starts it, so reception
		// begins as soon as the session asks for this stream.
		if (dataInStrm == null) {
			dataInStrm = new RtpDataInputStream(this, dataSock);
			dataInStrm.start();
		}
		return dataInStrm;
	}

	/**
	 * Returns the output stream to be used for the data RTP channel.
	 * @return The output stream to be used for the data RTP channel.
	 */
	public OutputDataStream getDataOutputStream() throws IOException {
		// The remote address and port are captured here, so setRemoteAddr and setRemotePort must
		// already have been called; a null address stays in the stream until switchRemoteAddress
		// replaces it.
		if (dataOutStrm == null) {
			dataOutStrm = new RtpDataOutputStream(this, dataSock, remoteAddr, remotePort);
		}
		return dataOutStrm;
	}

	/**
	 * Returns the push source stream to be used for the control RTP channel.
	 * @return The push source stream to be used for the control RTP channel.
	 */
	public PushSourceStream getControlInputStream() throws IOException {
		if (ctrlInStrm == null) {
			ctrlInStrm = new RtpControlInputStream(this, ctrlSock);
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
			// RTCP goes to the remote data port plus one, mirroring the local port pair.
			ctrlOutStrm = new RtpControlOutputStream(this, ctrlSock, remoteAddr, remotePort + 1);
		}
		return ctrlOutStrm;
	}

	/**
	 * Closes the connector. It should not be used after this method is called.
	 */
	public void close() {
		// Each input stream is killed before its socket is closed. Closing the socket then makes a
		// receive that is blocked in read throw, and read logs that and returns -1.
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
		// Only the data socket's buffer is changed; the control socket keeps its own size.
		dataSock.setReceiveBufferSize(size);
	}

	/**
	 * Get the receive buffer size.
	 * @return size of the receive buffer, or -1 on error
	 */
	public int getReceiveBufferSize() {
		try {
			// Any exception, not only a socket error, is turned into -1.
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

	/**
	 * Only streams that already exist are moved. The connector's own remoteAddr and remotePort are
	 * left unchanged, so a stream created after this call still uses the earlier values. The port
	 * passed is the data port; the control stream adds one itself and sends a sender report at
	 * once.
	 */
	public void switchRemoteAddress(InetAddress ip, int port) {
		if (dataOutStrm != null) {
			RtpDataOutputStream.switchRemoteAddressOf(dataOutStrm, ip, port);
		}
		if (ctrlOutStrm != null) {
			RtpControlOutputStream.switchRemoteAddressOf(ctrlOutStrm, ip, port);
		}
	}

	/**
	 * Clears the suppression flag on whichever output streams exist.
	 */
	public void startSending() {
		if (dataOutStrm != null) {
			RtpDataOutputStream.startSendingOf(dataOutStrm);
		}
		if (ctrlOutStrm != null) {
			RtpControlOutputStream.startSendingOf(ctrlOutStrm);
		}
	}

	/**
	 * Streams created after this call are not affected and send normally, because each new stream
	 * starts with sending enabled. While sending is suppressed, writes still advance the
	 * timestamp, sequence number and counters.
	 */
	public void stopSending() {
		if (dataOutStrm != null) {
			RtpDataOutputStream.stopSendingOf(dataOutStrm);
		}
		if (ctrlOutStrm != null) {
			RtpControlOutputStream.stopSendingOf(ctrlOutStrm);
		}
	}

	private DtmfFilter getFilter() {
		return filter;
	}

	/**
	 * Must be called before getDataOutputStream and getControlOutputStream, which copy the value.
	 */
	public void setRemoteAddr(InetAddress remoteAddress) {
		this.remoteAddr = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	// Accessors used by the stream classes

	static AtomicInteger timeStampOf(UDPSocketConnector connector) {
		// These package-level static accessors let the nested stream classes reach the connector's
		// private state. They return the live objects, so an update made through one of them is
		// seen by every stream of this connector.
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
		// The counter is static, so stream numbers keep counting up across all connectors in the
		// process.
		return count;
	}

	static byte[] lastReceiveSeqOf(UDPSocketConnector connector) {
		// Returns the array itself, so the data input stream's writes land directly in the
		// connector.
		return connector.lastReceiveSeq;
	}

	static DtmfFilter filterOf(UDPSocketConnector connector) {
		return connector.getFilter();
	}

/**
* RTCP-specific data input stream.
*/
public static class RtpControlInputStream extends UDPSocketConnector$RtpInputStream  {

        // Strings are stored encoded and decoded when the class is loaded
        private static final String[] STRINGS = { decode(""), decode("") };

        /**
         * Kept so that read errors can be logged through the connector.
         */
        final UDPSocketConnector connector;

        /**
         * Constructor
         * @param sock The Socket this SocketInputStream will read from.
         */
        public RtpControlInputStream(UDPSocketConnector connector, DatagramSocket sock) {
                // The number drawn from the shared counter makes each stream's name distinct.
                super(connector, STRINGS[1]);
                this.connector = connector;
                setName(STRINGS[0] + UDPSocketConnector.streamCount().getAndIncrement());
                this.sock = sock;
        }

        @SuppressExceptionLogging
        public int read(byte[] data, int offset, int length) {
                // The datagram is received straight into the caller's buffer at offset, and
                // anything beyond length bytes is cut off by DatagramSocket.
                DatagramPacket packet = new DatagramPacket(data, offset, length);
                try {
                        // Blocks until a datagram arrives or the socket is closed; any IOException
                        // is logged and reported as -1.
                        sock.receive(packet);
                } catch (IOException e) {
                        connector.logError(LogMessages.RTP_SOCKET_READ_ERROR, new Object[] { e.getMessage() });
                        return -1;
                }

                // Sets the inherited dataRead flag under this stream's lock and wakes one thread
                // waiting on that lock.
                synchronized (this) {
                        dataRead = true;
                        notify();
                }

                // Number of bytes actually received, which can be less than length.
                return packet.getLength();
        }

        public int getMinimumTransferSize() {
                // Asks for buffers of at least 2048 bytes, so that an ordinary RTCP datagram fits
                // without truncation.
                return 2048;
        }

        /**
         * Each character is XORed with one of five keys chosen by its index modulo 5, and the
         * resulting string is interned.
         */
        private static String decode(String encoded) {
                char[] chars = encoded.toCharArray();
                if (chars.length < 2) {
                        chars[0] ^= 0x69;
                }
                for (int i = 0; i < chars.length; i++) {
                        int key;
                        switch (i % 5) {
                                case 0:
                                        key = 91;
                                        break;
                                case 1:
                                        key = 72;
                                        break;
                                case 2:
                                        key = 2;
                                        break;
                                case 3:
                                        key = 5;
                                        break;
                                default:
                                        key = 105;
                                        break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
        }
};

/**
* UDP socket output stream for control.
*/
static class RtpControlOutputStream implements OutputDataStream {

        /**
         * Set by stopSending so that packets are dropped while write still reports success. It is
         * volatile so that a change made on one thread is seen by the writing thread.
         */
        private volatile boolean stopSending;

        RtpControlOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort) {
                super();
                this.connector = connector;
                this.sock = sock;
                this.remoteAddr = remoteAddr;
                this.remotePort = remotePort;
        }

        private DatagramSocket sock;
        /**
         * Volatile so that a switch is picked up by the next write on another thread.
         */
        private volatile InetAddress remoteAddr;
        private volatile int remotePort;
        final UDPSocketConnector connector;

        /**
         * Writes out the given byte array as a UDP packet.
         * @param data The data to write.
         * @param offset The offset into the data.
         * @param length The length of the data to write.
         */
        @SuppressExceptionLogging
        public int write(byte[] data, int offset, int length) {
                try {
                        // Byte 1 of an RTCP packet is its packet type, and 200 marks a sender
                        // report. A sender report has its timing and counters rewritten in place
                        // before sending, while any other type goes out unchanged. Both branches
                        // return length even when sending is stopped, so the session sees a normal
                        // write.
                        if (((int)data[offset + 1] & 0xFF) == 200) {
                                correctRTCP(data, offset, length);
                                if (!stopSending){
                                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                                }
                                return length;
                        } else {
                                if (!stopSending){
                                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                                }
                                return length;
                        }
                } catch (Exception e) {
                        // Any exception is logged and turned into -1. This includes an index error
                        // when a sender report is shorter than the 28 bytes that correctRTCP
                        // writes.
                        connector.logError(LogMessages.RTP_SOCKET_WRITE_ERROR, new Object[] { e.getMessage() });
                        return -1;
                }
        }

        /**
         * Moves the control stream and announces the move at once with a freshly built sender
         * report, which is sent even while sending is stopped. The port given is the data port,
         * hence the + 1. The NTP timestamp in bytes 8 to 15 is left zero.
         */
        private void switchRemoteAddress(InetAddress ip, int port) {
                this.remoteAddr = ip;
                this.remotePort = port + 1;
                byte[] sample = UDPSocketConnector.rtcpSampleOf(connector);
                byte result[] = new byte[sample.length];
                System.arraycopy(sample, 0, result, 0, sample.length);
                long _ssrc = UDPSocketConnector.ssrcOf(connector).get();
                // The low SSRC byte goes to index 4 and the high byte to index 7. Because
                // extractSSRC packed data bytes 8 to 11 low byte first, this puts them back in the
                // same order they had in the data packet.
                result[7] = (byte) ((_ssrc & 0xFF000000) >> 24);
                result[6] = (byte) ((_ssrc & 0x00FF0000) >> 16);
                result[5] = (byte) ((_ssrc & 0x0000FF00) >> 8);
                result[4] = (byte) ((_ssrc & 0x000000FF) >> 0);
                long current = System.currentTimeMillis();
                long last = UDPSocketConnector.lastPacketTimeOf(connector).get();
                // Extrapolates RTP time as the stored timestamp plus 8 units per millisecond since
                // the last data packet. For example, a timestamp of 16000 with the last packet 50
                // ms ago gives 16000 + 50 * 8 = 16400. If no packet has been sent yet, or the
                // clock went backwards, the stored timestamp is used as it is.
                int time = (int) (current - last);
                if (last <= 0 || time < 0) {
                        time = 0;
                }
                time = UDPSocketConnector.timeStampOf(connector).get() + time * 8;
                int packet = UDPSocketConnector.sendPacketCountOf(connector).get();
                int oct = UDPSocketConnector.sendOctCountOf(connector).get();
                // Bytes 16 to 27 hold the RTP timestamp, the packet count and the octet count,
                // each written most significant byte first.
                result[16] = (byte) ((time & 0xFF000000) >> 24);
                result[17] = (byte) ((time & 0x00FF0000) >> 16);
                result[18] = (byte) ((time & 0x0000FF00) >> 8);
                result[19] = (byte) ((time & 0x000000FF) >> 0);

                result[20] = (byte) ((packet & 0xFF000000) >> 24);
                result[21] = (byte) ((packet & 0x00FF0000) >> 16);
                result[22] = (byte) ((packet & 0x0000FF00) >> 8);
                result[23] = (byte) ((packet & 0x000000FF) >> 0);

                result[24] = (byte) ((oct & 0xFF000000) >> 24);
                result[25] = (byte) ((oct & 0x00FF0000) >> 16);
                result[26] = (byte) ((oct & 0x0000FF00) >> 8);
                result[27] = (byte) ((oct & 0x000000FF) >> 0);
                try {
                        // A send failure is only logged, so the address switch above still takes
                        // effect.
                        sock.send(new DatagramPacket(result, 0, result.length, remoteAddr, remotePort));
                } catch (Exception e) {
                        connector.logError(LogMessages.RTP_EXCEPTION, new Object[] { e.getMessage() });
                }
        }

        private void startSending() {
                this.stopSending = false;
        }

        private void stopSending() {
                this.stopSending = true;
        }

        /**
         * Fills the sender-info part of a sender report in place, starting at index: NTP seconds
         * and fraction go in bytes 8 to 15, then the same RTP time, packet and octet fields that
         * switchRemoteAddress writes. Bytes up to 27 are written without checking length.
         */
        private void correctRTCP(byte[] data, int index, int length) {
                long timeInMillis = System.currentTimeMillis();
                NTPTimeStamp time = NTPTimeStamp.getNtpTime(timeInMillis);
                long ntpTimeS = time.getSeconds();
                long ntpTimeF = time.getFraction();
                data[8 + index] = (byte)((ntpTimeS & 0xFF000000) >> 24);
                data[9 + index] = (byte)((ntpTimeS & 0x00FF0000) >> 16);
                data[10 + index] = (byte)((ntpTimeS & 0x0000FF00) >> 8);
                data[11 + index] = (byte)((ntpTimeS & 0x000000FF) >> 0);

                data[12 + index] = (byte)((ntpTimeF & 0xFF000000) >> 24);
                data[13 + index] = (byte)((ntpTimeF & 0x00FF0000) >> 16);
                data[14 + index] = (byte)((ntpTimeF & 0x0000FF00) >> 8);
                data[15 + index] = (byte)((ntpTimeF & 0x000000FF) >> 0);

                long current = timeInMillis;
                long last = UDPSocketConnector.lastPacketTimeOf(connector).get();
                int time1 = (int) (current - last);
                if (last <= 0 || time1 < 0) {
                        time1 = 0;
                }
                // Same extrapolation as in switchRemoteAddress: 8 timestamp units per millisecond
                // since the last data packet, or none if there has been no packet yet or the clock
                // went backwards.
                time1 = UDPSocketConnector.timeStampOf(connector).get() + time1 * 8;
                int packet = UDPSocketConnector.sendPacketCountOf(connector).get();
                int oct = UDPSocketConnector.sendOctCountOf(connector).get();
                data[16 + index] = (byte) ((time1 & 0xFF000000) >> 24);
                data[17 + index] = (byte) ((time1 & 0x00FF0000) >> 16);
                data[18 + index] = (byte) ((time1 & 0x0000FF00) >> 8);
                data[19 + index] = (byte) ((time1 & 0x000000FF) >> 0);

                data[20 + index] = (byte) ((packet & 0xFF000000) >> 24);
                data[21 + index] = (byte) ((packet & 0x00FF0000) >> 16);
                data[22 + index] = (byte) ((packet & 0x0000FF00) >> 8);
                data[23 + index] = (byte) ((packet & 0x000000FF) >> 0);

                data[24 + index] = (byte) ((oct & 0xFF000000) >> 24);
                data[25 + index] = (byte) ((oct & 0x00FF0000) >> 16);
                data[26 + index] = (byte) ((oct & 0x0000FF00) >> 8);
                data[27 + index] = (byte) ((oct & 0x000000FF) >> 0);

                // A packet longer than 51 bytes holds a report block after the 28-byte sender
                // info. In that block, bytes 44 to 47 are the last-SR field and bytes 48 to 51 are
                // the delay since last SR. When last-SR is all zero, the delay is forced to zero
                // as well.
                if (length > 51) {
                        int or = 0;
                        // OR-ing the four signed bytes gives zero only when all four are zero.
                        or = or | data[44 + index];
                        or = or | data[45 + index];
                        or = or | data[46 + index];
                        or = or | data[47 + index];
                        if (or == 0) {
                                data[48 + index] = 0;
                                data[49 + index] = 0;
                                data[50 + index] = 0;
                                data[51 + index] = 0;
                        }
                }
        }

        /**
         * Static forwarders that let the connector reach this stream's private methods.
         */
        static void switchRemoteAddressOf(RtpControlOutputStream stream, InetAddress ip, int port) {
                stream.switchRemoteAddress(ip, port);
        }

        static void startSendingOf(RtpControlOutputStream stream) {
                stream.startSending();
        }

        static void stopSendingOf(RtpControlOutputStream stream) {
                stream.stopSending();
        }
}

/**
* RTP-specific data input stream.
*/
static class RtpDataInputStream extends UDPSocketConnector$RtpInputStream {

        // Strings are stored encoded and decoded when the class is loaded
        private static final String[] STRINGS = { decode(""), decode("") };

        /**
         * Kept to reach the connector's filter and shared state, and to log read errors.
         */
        final UDPSocketConnector connector;

        public RtpDataInputStream(UDPSocketConnector connector, DatagramSocket sock) {
                super(connector, STRINGS[1]);
                this.connector = connector;
                setName(STRINGS[0] + UDPSocketConnector.streamCount().getAndIncrement());
                this.sock = sock;
        }

        @SuppressExceptionLogging
        public int read(byte[] data, int offset, int length) {
                DatagramPacket packet = new DatagramPacket(data, offset, length);
                try {
                        // Packets for which the filter's filtering call returns true are discarded
                        // and another datagram is received. As a result, read returns only packets
                        // the filter passes and can block through several arrivals.
                        do {
                                sock.receive(packet);
                                byte[] tmp = packet.getData();
                                // Bytes 2 and 3 of the buffer are the RTP sequence number. They
                                // are recorded for every received packet, including packets that
                                // the filter then drops.
                                UDPSocketConnector.lastReceiveSeqOf(this.connector)[0] = tmp[2];
                                UDPSocketConnector.lastReceiveSeqOf(this.connector)[1] = tmp[3];
                        } while (UDPSocketConnector.filterOf(this.connector).filtering(packet));
                } catch (IOException e) {
                        connector.logError(LogMessages.RTP_SOCKET_READ_ERROR, new Object[] { e.getMessage() });
                        return -1;
                }

                synchronized (this) {
                        dataRead = true;
                        notify();
                }

                return packet.getLength();
        }

        public int getMinimumTransferSize() {
                // Asks for buffers of at least 2048 bytes, so that an ordinary RTP datagram fits
                // without truncation.
                return 2048;
        }

        /**
         * Same scheme as the control stream's decode, but with its own five keys.
         */
        private static String decode(String encoded) {
                char[] chars = encoded.toCharArray();
                if (chars.length < 2) {
                        chars[0] ^= 0x75;
                }
                for (int i = 0; i < chars.length; i++) {
                        int key;
                        switch (i % 5) {
                                case 0:
                                        key = 34;
                                        break;
                                case 1:
                                        key = 105;
                                        break;
                                case 2:
                                        key = 33;
                                        break;
                                case 3:
                                        key = 117;
                                        break;
                                default:
                                        key = 117;
                                        break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
        }
};

/**
* UDP socket output stream for data.
*/
static class RtpDataOutputStream implements OutputDataStream {

        /**
         * Set by stopSending so that packets are dropped while write still reports success;
         * volatile so that a change made on another thread is seen by the writer.
         */
        private volatile boolean stopSending;

        /**
         * Number of packets sent. It is written into header bytes 2 and 3 before sendData
         * increments it, so the first audio packet carries 0. Only the low 16 bits reach the wire.
         */
        private int sequence;
        /**
         * False until the marker bit has been added. correctTime clears it again after a gap, so
         * the first packet after silence is marked.
         */
        private boolean marked;
        final UDPSocketConnector connector;

        public RtpDataOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort) {
                this.connector = connector;
                this.marked = false;
                this.sequence = 0;
                this.sock = sock;
                this.remoteAddr = remoteAddr;
                this.remotePort = remotePort;
        }

        private DatagramSocket sock = null;

        private volatile int remotePort;
        private volatile InetAddress remoteAddr;

        /**
         * Writes out the given byte array as a UDP packet.
         * @param data The data to write.
         * @param offset The offset into the data.
         * @param length The length of the data to write.
         */
        @SuppressExceptionLogging
        public int write(byte[] data, int offset, int length) {
                try {
                        // Other packets are corrected before extractSSRC and sendData run. The
                        // correction leaves bytes 8 to 11 alone, so the SSRC read afterward is the
                        // caller's value.
                        if (isDtmf(data, offset, length)) {
                                // Every DTMF packet reuses the current timestamp unchanged. If no
                                // audio has been sent yet, 160 is stored and used instead of 0.
                                if (UDPSocketConnector.timeStampOf(connector).get() == 0) {
                                        UDPSocketConnector.timeStampOf(connector).set(160);
                                }

                                // Sends 18 progress packets with durations 0, 160, ..., 17 * 160 =
                                // 2720, then three end packets. The first end packet takes a new
                                // sequence number, and the second and third repeat it; the counter
                                // is advanced after the third. Each send sleeps 60 ms, so write
                                // blocks for 21 * 60 = 1260 ms.
                                for (int i = 0; i < 18; i++) {
                                        sendDtmf(data, offset, length, i);
                                }
                                sendEndDtmf(data, offset, length, true, false);
                                sendEndDtmf(data, offset, length, false, false);
                                sendEndDtmf(data, offset, length, false, true);
                                return length;
                        } else {
                                correctDataRTP(data, offset, length);
                                extractSSRC(data, offset, length);
                                sendData(data, offset, length);
                                return length;
                        }
                } catch (Exception e) {
                        connector.logError(LogMessages.RTP_SOCKET_WRITE_ERROR, new Object[] { e.getMessage() });
                        return -1;
                }
        }

        /**
         * The data stream uses the port as given; the control stream adds one.
         */
        private void switchRemoteAddress(InetAddress ip, int port) {
                this.remoteAddr = ip;
                this.remotePort = port;
        }

        private void startSending() {
                this.stopSending = false;
        }

        private void stopSending() {
                this.stopSending = true;
        }

        /**
         * Reads header bytes 8 to 11 low byte first into a long, and only while the stored SSRC is
         * still zero, so the value from the first data packet is kept from then on. For example,
         * bytes 0x01 0x02 0x03 0x04 give 0x04030201.
         */
        private void extractSSRC(byte[] data, int offset, int length) {
                if (UDPSocketConnector.ssrcOf(connector).get() == 0){
                        long _ssrc = 0;
                        for (int i = 0, j = 0; i < 32; i += 8, j++) {
                                _ssrc |= (long) (data[offset + 8 + j] & 0xff) << i;
                        }
                        UDPSocketConnector.ssrcOf(connector).set(_ssrc);
                }
        }

        /**
         * Rewrites the timestamp in bytes 4 to 7 (most significant byte first), the marker and the
         * sequence number in bytes 2 to 3. It then records the send time, which the next
         * correctTime and the sender reports measure from.
         */
        private void correctDataRTP(byte[] data, int offset, int length) {
                long timeInMillis = System.currentTimeMillis();
                correctTime(timeInMillis);
                int rtpTime = UDPSocketConnector.timeStampOf(connector).get();
                data[offset + 4] = (byte)((rtpTime & 0xFF000000) >> 24);
                data[offset + 5] = (byte)((rtpTime & 0x00FF0000) >> 16);
                data[offset + 6] = (byte)((rtpTime & 0x0000FF00) >> 8);
                data[offset + 7] = (byte)(rtpTime &  0x000000FF);

                // The first packet, and the first packet after a gap, gets 0x80 added to byte 1,
                // which is where the RTP marker bit sits.
                if (!marked) {
                        int version = data[offset + 1];
                        version = (byte)((version & 0xFF) + 0x80);
                        data[offset + 1] = (byte)version;
                        marked = true;
                }

                data[offset + 2] = (byte)(sequence >> 8);
                data[offset + 3] = (byte)(sequence);

                UDPSocketConnector.lastPacketTimeOf(connector).set(timeInMillis);
        }

        /**
         * Normal spacing adds 160. A gap of more than 80 ms instead advances the timestamp by the
         * whole packet intervals the gap covers and re-arms the marker; for example, a 100 ms gap
         * adds (100 / 20) * 160 = 800, while a 70 ms gap still adds only 160.
         */
        private void correctTime(long timeInMillis) {
                int rtpTime = UDPSocketConnector.timeStampOf(connector).get();
                long diff  = timeInMillis - UDPSocketConnector.lastPacketTimeOf(connector).get();
                if (diff > UDPSocketConnector.resetTimeStampThreshold()) {
                        int adjust = ((int)diff / UDPSocketConnector.packetDuration()) * UDPSocketConnector.packetTimestampInterval();
                        UDPSocketConnector.timeStampOf(connector).set(rtpTime + adjust);
                        marked = false;
                        return;
                }
                UDPSocketConnector.timeStampOf(connector).set(rtpTime + UDPSocketConnector.packetTimestampInterval());
        }

        /**
         * The counters grow even when sending is stopped, so sender reports also count suppressed
         * packets. The octet count adds length minus 12, so a 172-byte packet adds 160.
         */
        private void sendData(byte[] data, int offset, int length) throws IOException {
                sequence++;
                if (!stopSending) {
                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                }
                UDPSocketConnector.sendPacketCountOf(connector).set(UDPSocketConnector.sendPacketCountOf(connector).get() + 1);
                UDPSocketConnector.sendOctCountOf(connector).set(UDPSocketConnector.sendOctCountOf(connector).get() + length - UDPSocketConnector.rtpDataHeaderLength());
        }

        /**
         * Each progress packet gets a new sequence number, the fixed value 0xE5 in byte 1, the
         * shared timestamp, 0x0A in byte 13 and index * 160 in bytes 14 to 15. The shared
         * timestamp itself is not advanced.
         */
        private void sendDtmf(byte[] data, int offset, int length, int index) throws IOException, InterruptedException {
                sequence++;
                int rtpTime = UDPSocketConnector.timeStampOf(connector).get();
                data[offset + 1] = (byte)0xE5;
                data[offset + 2] = (byte)(sequence >> 8);
                data[offset + 3] = (byte)sequence;
                data[offset + 4] = (byte)((rtpTime & 0xFF000000) >> 24);
                data[offset + 5] = (byte)((rtpTime & 0x00FF0000) >> 16);
                data[offset + 6] = (byte)((rtpTime & 0x0000FF00) >> 8);
                data[offset + 7] = (byte)(rtpTime &  0x000000FF);
                data[offset + 13] = 0x0A;
                data[offset + 14] = (byte)((index * 160 & 0xFF00) >> 8);
                data[offset + 15] = (byte)((index * 160) & 0xFF);
                if (!stopSending){
                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                }
                // Recording the send time makes sender-report extrapolation and the next audio gap
                // check measure from this packet.
                UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
                Thread.sleep(60);
        }

        /**
         * Built like a progress packet, except that byte 13 is 0x8A, which differs from 0x0A only
         * in its top bit. Bytes 14 to 15 keep the last progress duration, 2720. boolPre advances
         * the sequence number before sending and boolPost advances it after.
         */
        private void sendEndDtmf(byte[] data, int offset, int length, boolean boolPre, boolean boolPost) throws IOException, InterruptedException {
                if (boolPre) {
                        sequence++;
                }
                int rtpTime = UDPSocketConnector.timeStampOf(connector).get();
                data[offset + 1] = (byte)0xE5;
                data[offset + 2] = (byte)(sequence >> 8);
                data[offset + 3] = (byte)sequence;
                data[offset + 4] = (byte)((rtpTime & 0xFF000000) >> 24);
                data[offset + 5] = (byte)((rtpTime & 0x00FF0000) >> 16);
                data[offset + 6] = (byte)((rtpTime & 0x0000FF00) >> 8);
                data[offset + 7] = (byte)(rtpTime &  0x000000FF);
                data[offset + 13] = (byte)0x8A;
                if (!stopSending){
                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                }
                if (boolPost) {
                        sequence++;
                }
                UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
                Thread.sleep(60);
        }

        private boolean isDtmf(byte[] data, int offset, int length) {
                // A packet is recognised only when its length is 16, the low four bits of byte 13
                // equal 0x0A and bytes 14 to 15 are 0x03 0x20, that is 800. Every other packet is
                // treated as audio.
                if ((length == 16) && ((data[offset + 13] & 0x0F) == 0x0A) && (data[offset + 14] == 0x03) && (data[offset + 15] == 0x20)) {
                        return true;
                }
                return false;
        }

        static void switchRemoteAddressOf(RtpDataOutputStream stream, InetAddress ip, int port) {
                stream.switchRemoteAddress(ip, port);
        }

        static void startSendingOf(RtpDataOutputStream stream) {
                stream.startSending();
        }

        static void stopSendingOf(RtpDataOutputStream stream) {
                stream.stopSending();
        }
}
}
