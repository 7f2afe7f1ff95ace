/*
 * Bridges a JMF RTP session to a pair of UDP sockets on adjacent ports, RTP media on the given
 * port and RTCP on the next one up. JMF asks the connector for four streams: each of the two input
 * streams runs a thread that keeps the JMF transfer handler pulling datagrams, and the data reader
 * skips inbound packets for which the DTMF filter returns true. The two output streams send to the
 * remote address captured when they are created or later switched. Outbound media gets its
 * timestamp, sequence number and marker bit rewritten, and 16-byte DTMF event packets are expanded
 * into a timed burst of event packets. The connector holds the running timestamp, last send time,
 * SSRC and packet/octet counters, which the RTCP output writes into sender reports.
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

import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushSourceStream;
import javax.media.protocol.SourceTransferHandler;
import javax.media.rtp.OutputDataStream;
import javax.media.rtp.RTPConnector;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import java.net.DatagramPacket;

/**
 * Owns both sockets and all four stream instances; the package-level static accessors further down
 * let the nested stream classes read and update its fields.
 */
public class UDPSocketConnector extends TelviRoObject implements RTPConnector
{
    /**
     * Timestamps run at 8 ticks per millisecond: 160 ticks per 20 ms packet.
     */
    private static int PACKET_TIMESTAMP_INTERVAL = 160;
    private static int PACKET_DURATION = 20; // ms.
    /**
     * Fixed header size subtracted from each sent packet length when counting payload octets.
     */
    private static int RTP_DATA_HEADER_LENGTH = 12;
    
    /**
     * A gap between outbound media packets longer than this many milliseconds advances the
     * timestamp by the elapsed time instead of one packet interval, and makes the next packet
     * carry the marker bit again.
     */
    private static int RTP_RESET_TIME_STAMP_TRASHHOLD = 80; // ms.
    
    /**
     * The output streams send from these same sockets, so replies arrive on the ports the
     * connector listens on.
     */
    private DatagramSocket dataSock, ctrlSock;
    private InetAddress remoteAddr;
    private int remotePort;
    private RtpDataInputStream dataInStrm;
    private RtpControlInputStream ctrlInStrm;
    private RtpDataOutputStream dataOutStrm;
    private RtpControlOutputStream ctrlOutStrm;
    private DtmfFilter filter;
    
    //RTP timestamp and last received sequence number
    private AtomicInteger timeStamp = new AtomicInteger(0);
    /**
     * Only the first two slots are written, by the data input stream, with the sequence-number
     * bytes of each received packet.
     */
    private byte[] lastReceiveSeq = new byte[4];
    
    //control data info
    private AtomicInteger sendPacketCount = new AtomicInteger(0);
    /**
     * Sent-packet and payload-octet totals from the data output stream, copied into every RTCP
     * sender report.
     */
    private AtomicInteger sendOctCount = new AtomicInteger(0);
    /**
     * Wall-clock millis of the last media or DTMF packet sent; the RTCP code treats zero as no
     * previous packet.
     */
    private AtomicLong lastPacketTime = new AtomicLong(0);
    /**
     * SSRC taken from the first outbound media packet; zero means not captured yet.
     */
    private AtomicLong ssrc = new AtomicLong(0);

    /**
     * Shared by every connector so each input-stream thread gets a distinct numeric suffix.
     */
    private static AtomicInteger count = new AtomicInteger(0);

    /**
     * Set first in close, so socket errors caused by closing are not logged by the read methods.
     */
    private boolean socketClosed = false;

    /**
     * Template for the sender report sent on an address switch; it is copied before the fields are
     * filled in, so the template itself is never changed.
     */
    private byte[] RTCPSample = {
                      -128, -56, 0, 6,        // v=2, p=0, rc=0, pt=200, length=6 (32 bits)
                      0,  0,  0,  0,          // my sync source
                      0,  0,  0,  0,          // NTP timestamp
                      0,  0,  0,  0,          //
                      0,  0,  0,  0,          // timestamp
                      0,  0,  0,  0,          // total packets sent
                      0,  0,  0,  0           // total octets send
                      };
    
    /**
     * Creates UDPSocketConnector instance.
     * 
     * @param addr
     *            IP address to be bound to.
     * @param port
     *            RTP data channel port number
     * @throws IOException
     */
    public UDPSocketConnector(InetAddress addr, int port, SipCallImpl call, int level) throws IOException
    {
        filter = new DtmfFilter(call, level);
        // create data socket
        try
        {
            // Binds port P for RTP and P+1 for RTCP, e.g. 10000 and 10001; a bind failure is
            // rethrown as an IOException carrying only the message.
            this.dataSock = new DatagramSocket(port, addr);
            logDebug(LogMessages.RTP_LISTEN_PORT, addr.getHostAddress(), port);
            // create control socket
            this.ctrlSock = new DatagramSocket(port + 1, addr);
            logDebug(LogMessages.RTCP_LISTEN_PORT, addr.getHostAddress(), (port + 1));
        }
        catch (SocketException e)
        {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.media.rtp.RTPConnector#getDataInputStream
     */
    public PushSourceStream getDataInputStream() throws IOException
    {
        // Created and started on first request; later calls return the same running thread.
        if (dataInStrm == null)
        {
            dataInStrm = new RtpDataInputStream(this, dataSock);
            dataInStrm.start();
        }
        return dataInStrm;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.media.rtp.RTPConnector#getDataOutputStream
     */
    public OutputDataStream getDataOutputStream() throws IOException
    {
        // The remote address and port are captured now, so setRemoteAddr and setRemotePort must
        // come before the first call; afterwards only switchRemoteAddress changes the destination.
        if (dataOutStrm == null)
        {
            dataOutStrm = new RtpDataOutputStream(this, dataSock, this.remoteAddr, this.remotePort);
        }
        return dataOutStrm;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.media.rtp.RTPConnector#getControlInputStream
     */
    public PushSourceStream getControlInputStream() throws IOException
    {
        if (ctrlInStrm == null)
        {
            ctrlInStrm = new RtpControlInputStream(this, ctrlSock);
            ctrlInStrm.start();
        }
        return ctrlInStrm;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.media.rtp.RTPConnector#getControlOutputStream
     */
    public OutputDataStream getControlOutputStream() throws IOException
    {
        if (ctrlOutStrm == null)
        {
            // RTCP goes to the remote port plus one, e.g. remote RTP port 20000 gives 20001.
            ctrlOutStrm = new RtpControlOutputStream(this, ctrlSock, this.remoteAddr, this.remotePort + 1);
        }
        return ctrlOutStrm;
    }

    /**
     * (non-Javadoc)
     * 
     * @see javax.media.rtp.RTPConnector#close
     */
    public void close()
    {
        // Order matters: the flag suppresses error logs, kill ends each reader loop, and closing
        // the socket unblocks a receive in progress, which then returns -1.
        socketClosed = true;
        if (dataInStrm != null)
        {
            dataInStrm.kill();
        }
        if (this.dataSock.getLocalAddress() != null)
        {
            logDebug(LogMessages.RTP_DATA_SOCKET_CLOSE, this.dataSock.getLocalAddress().toString(), this.dataSock.getLocalPort());
        }
        this.dataSock.close();
        if (ctrlInStrm != null)
        {
            ctrlInStrm.kill();
        }
        if (this.ctrlSock.getLocalAddress() != null)
        {
            logDebug(LogMessages.RTP_CONTROL_SOCKET_CLOSE, this.ctrlSock.getLocalAddress().toString(), this.ctrlSock.getLocalPort());
        }
        this.ctrlSock.close();
    }

    /**
     * Sets the receiving buffer size.
     * 
     * @param size
     *            the receiving buffer size.
     * @throws IOException
     */
    public void setReceiveBufferSize(int size) throws IOException
    {
        // Applies only to the RTP data socket; the RTCP socket is not changed here.
        dataSock.setReceiveBufferSize(size);
    }

    /**
     * Returns the buffer size
     * 
     * @return the buffer size, -1 if something wrong happen.
     */
    public int getReceiveBufferSize()
    {
        try
        {
            return this.dataSock.getReceiveBufferSize();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Sets the sending buffer size.
     * 
     * @param size
     *            the sending buffer size.
     * @throws IOException
     */
    public void setSendBufferSize(int size) throws IOException
    {
        dataSock.setSendBufferSize(size);
    }

    /**
     * Returns the sending buffer size.
     * 
     * @return the buffer size, -1 if something wrong happen.
     */
    public int getSendBufferSize()
    {
        try
        {
            return this.dataSock.getSendBufferSize();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Returns the fraction of RTCP bandwidth to be shared among active senders.
     * 
     * @return fraction of RTCP bandwidth assigned to active senders. 0.25 default as written in the
     *         RTP spec.
     */
    public double getRTCPBandwidthFraction()
    {
        return -1;
    }

    /**
     * Returns the fraction of RTCP bandwidth to be shared among passive senders.
     * 
     * @return fraction of RTCP bandwidth assigned to active senders. 0.0 default as written in the
     *         RTP spec.
     */
    public double getRTCPSenderBandwidthFraction()
    {
        return -1;
    }

    /**
     * Switch remote address.
     */
    public void switchRemoteAddress(InetAddress remoteAddr, int remotePort)
    {
        // Only streams already created are redirected; the connector's own remoteAddr and
        // remotePort fields stay as they were, and the control stream adds one to the port itself.
        if (dataOutStrm != null)
        {
            RtpDataOutputStream.switchRemoteAddressOf(dataOutStrm, remoteAddr, remotePort);
        }
        if (ctrlOutStrm != null)
        {
            RtpControlOutputStream.switchRemoteAddressOf(ctrlOutStrm, remoteAddr, remotePort);
        }
    }
    
    /**
     * Clears the stop flag on whichever output streams exist; the input streams keep receiving in
     * both states.
     */
    public void startSending()
    {
        if (dataOutStrm != null)
        {
            RtpDataOutputStream.startSendingOf(dataOutStrm);
        }
        if (ctrlOutStrm != null)
        {
            RtpControlOutputStream.startSendingOf(ctrlOutStrm);
        }
    }

    /**
     * While stopped, writes are still accepted and counted but no datagram leaves, except the
     * report sent on an address switch.
     */
    public void stopSending()
    {
        if (dataOutStrm != null)
        {
            RtpDataOutputStream.stopSendingOf(dataOutStrm);
        }
        if (ctrlOutStrm != null)
        {
            RtpControlOutputStream.stopSendingOf(ctrlOutStrm);
        }
    }

    private DtmfFilter getFilter()
    {
        return this.filter;
    }

    public void setRemoteAddr(InetAddress remoteAddr)
    {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort)
    {
        this.remotePort = remotePort;
    }

    // accessors used by the stream classes
    static AtomicInteger timeStampOf(UDPSocketConnector connector)
    {
        return connector.timeStamp;
    }

    static int packetTimestampInterval()
    {
        return PACKET_TIMESTAMP_INTERVAL;
    }

    static AtomicLong ssrcOf(UDPSocketConnector connector)
    {
        return connector.ssrc;
    }

    static AtomicLong lastPacketTimeOf(UDPSocketConnector connector)
    {
        return connector.lastPacketTime;
    }

    static int resetTimeStampThreshold()
    {
        return RTP_RESET_TIME_STAMP_TRASHHOLD;
    }

    static int packetDuration()
    {
        return PACKET_DURATION;
    }

    static AtomicInteger sendPacketCountOf(UDPSocketConnector connector)
    {
        return connector.sendPacketCount;
    }

    static AtomicInteger sendOctCountOf(UDPSocketConnector connector)
    {
        return connector.sendOctCount;
    }

    static int dataHeaderLength()
    {
        return RTP_DATA_HEADER_LENGTH;
    }

    static byte[] rtcpSampleOf(UDPSocketConnector connector)
    {
        return connector.RTCPSample;
    }

    /**
     * One counter for all connectors, used only to number input-stream threads.
     */
    static AtomicInteger threadCount()
    {
        return count;
    }

    static byte[] lastReceiveSeqOf(UDPSocketConnector connector)
    {
        return connector.lastReceiveSeq;
    }

    static DtmfFilter filterOf(UDPSocketConnector connector)
    {
        return connector.getFilter();
    }

    /**
     * Read by the input threads to tell a deliberate close from a real socket error.
     */
    static boolean isSocketClosed(UDPSocketConnector connector)
    {
        return connector.socketClosed;
    }

/**
 * A socket input stream run by its own thread: each read() that delivers data wakes the thread,
 * which hands the data on to the transfer handler JMF set.
 */
abstract static class RtpInputStream extends Thread implements PushSourceStream
{
    /**
     * Assigned by the subclass constructor after super() and used by the subclass read method.
     */
    protected DatagramSocket sock;

    /**
     * Set when the handler should pull again: on setTransferHandler, on start with a handler
     * present, and after each successful read. Guarded by this object's monitor.
     */
    protected boolean dataRead = false;

    private boolean done = false;

    private SourceTransferHandler transferHandler;

    private final UDPSocketConnector owner;

    RtpInputStream(UDPSocketConnector owner, String name)
    {
        super(name);
        this.owner = owner;
    }

    /**
     * If the handler arrived before the thread started, primes one pull so the loop does not wait
     * forever.
     */
    public synchronized void start()
    {
        super.start();
        if (transferHandler != null)
        {
            dataRead = true;
            notify();
        }
    }

    /**
     * Ends the loop after the current pull; a read blocked in receive only returns once the socket
     * is closed.
     */
    public synchronized void kill()
    {
        done = true;
        notify();
    }

    /**
     * Wakes the thread so it begins pulling with the new handler.
     */
    public synchronized void setTransferHandler(SourceTransferHandler transferHandler)
    {
        this.transferHandler = transferHandler;
        dataRead = true;
        notify();
    }

    public ContentDescriptor getContentDescriptor()
    {
        return null;
    }

    public long getContentLength()
    {
        return LENGTH_UNKNOWN;
    }

    public boolean endOfStream()
    {
        return false;
    }

    public Object[] getControls()
    {
        return new Object[0];
    }

    public Object getControl(String type)
    {
        return null;
    }

    /**
     * The thread waits for dataRead, clears it, then calls transferData, which calls read on this
     * stream; a successful read sets dataRead again, so the thread keeps pulling one datagram
     * after another. An interrupt while waiting ends the loop.
     */
    public void run()
    {
        while (!done)
        {
            synchronized (this)
            {
                while (!dataRead && !done)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        done = true;
                    }
                }
                // Cleared before the transfer, because the read inside transferData sets it again
                // on this same thread; clearing it afterwards would erase that signal and the loop
                // would wait forever.
                dataRead = false;
            }
            // No transfer after kill or close, so the handler is not asked to read from a closed
            // socket.
            if (transferHandler != null && !done && !isSocketClosed(owner))
            {
                transferHandler.transferData(this);
            }
        }
    }
}

/**
 * RTCP reader: each pull receives one datagram from the control socket into the caller's buffer.
 */
public static class RtpControlInputStream extends RtpInputStream
{
    private static final int[] KEY = { 68, 40, 88, 123, 121 };

    // thread name prefix and initial thread name
    private static final String[] STRINGS = { decode(""), decode("") };

    final UDPSocketConnector connector;
    
    public RtpControlInputStream(UDPSocketConnector connector, DatagramSocket sock)
    {
        super(connector, STRINGS[1]);
        this.connector = connector;
        // Replaces the initial name with a prefix plus the shared counter, so successive streams
        // get suffixes 0, 1, 2 and so on.
        setName(STRINGS[0] + UDPSocketConnector.threadCount().getAndIncrement());
        this.sock = sock;
    }

    /**
     * Reads data from the InputStream into a provided buffer.
     * 
     * @param pktbuf
     *            The buffer in which to place the data.
     * @param pktoffset
     *            The offset inside the buffer in which to place the data.
     * @param pktlength
     *            The length of the data to be read from the InputStream.
     * @return The actual number of bytes read. If there is no more data left to be read -1 is
     *         returned.
     */
    @SuppressExceptionLogging
    public int read(byte[] pktbuf, int pktoffset, int pktlength)
    {
        // The packet is bounded by the caller's buffer region, so a datagram longer than pktlength
        // is truncated by the socket.
        DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength);
        try
        {
            sock.receive(dp);
        }
        catch (IOException e)
        {
            // Errors after close are expected, since close unblocks receive by closing the socket,
            // and are not logged; either way -1 is returned.
            if (!UDPSocketConnector.isSocketClosed(connector))
            {
                connector.logError(LogMessages.RTP_SOCKET_READ_ERROR, e.getMessage());
            }
            return -1;
        }
        // Tells the run loop to pull again once the current transfer returns.
        synchronized (this)
        {
            this.dataRead = true;
            this.notify();
        }
        return dp.getLength();
    }

    /**
     * Returns the minimum transfer size.
     * 
     * @return The minimum number of bytes that should be transfered from/to the data
     *         source/destination at any one time.
     */
    public int getMinimumTransferSize()
    {
        return 2048;
    }

    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x79;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= KEY[i % 5];
        }
        return new String(chars).intern();
    }
}

/**
 * Sends RTCP from the control socket, patching sender reports with the connector's live timestamp
 * and counters.
 */
static class RtpControlOutputStream implements OutputDataStream
{

    private DatagramSocket sock;
    /**
     * Volatile because switchRemoteAddress and start/stop may run on a different thread from
     * write.
     */
    private volatile InetAddress remoteAddr;
    private volatile int remotePort;
    private volatile boolean stopSending;
    final UDPSocketConnector connector;

    RtpControlOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort)
    {
        this.connector = connector;
        this.sock = sock;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
    }

    /**
     * Writes the given RTCP packet to the remote address.
     * 
     * @return the packet length, or -1 if sending failed.
     */
    @SuppressExceptionLogging
    public int write(byte[] pktbuf, int pktoffset, int pktlength)
    {
        try
        {
            // Byte 1 of an RTCP packet is the packet type; 200 is a sender report, which is
            // patched before sending.
            if ((pktbuf[pktoffset + 1] & 0xFF) == 200)
            {
                // SR
                correctRTCP(pktbuf, pktoffset, pktlength);
                // When stopped, the report is still patched in the caller's buffer and the full
                // length is returned as if it were sent.
                if (this.stopSending) { return pktlength; }
                DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
                this.sock.send(dp);
            }
            else
            {    // not SR
                if (this.stopSending) { return pktlength; }
                DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
                this.sock.send(dp);
            }
        }
        catch (Exception e)
        {
            connector.logError(LogMessages.RTP_SOCKET_WRITE_ERROR, e.getMessage());
            return -1;
        }
        return pktlength;
    }

    /**
     * Takes the RTP port and adds one, then sends an immediate sender report to the new
     * destination, built from the template with SSRC, timestamp and counts filled in and the NTP
     * fields left as in the template. This send ignores stopSending.
     */
    private void switchRemoteAddress(InetAddress remoteAddr, int remotePort)
    {
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort + 1;
        byte[] RTCPSampleCopy = new byte[UDPSocketConnector.rtcpSampleOf(connector).length];
        System.arraycopy(UDPSocketConnector.rtcpSampleOf(connector), 0, RTCPSampleCopy, 0, UDPSocketConnector.rtcpSampleOf(connector).length);
        // ssrc
        long tmp = UDPSocketConnector.ssrcOf(connector).get();
        // Reverses the byte order used by extractSSRC, so RTCP bytes 4..7 repeat the outbound RTP
        // bytes 8..11 in their wire order.
        RTCPSampleCopy[7] = (byte) ((tmp & 0xFF000000) >> 24);
        RTCPSampleCopy[6] = (byte) ((tmp & 0x00FF0000) >> 16);
        RTCPSampleCopy[5] = (byte) ((tmp & 0x0000FF00) >> 8);
        RTCPSampleCopy[4] = (byte) (tmp & 0x000000FF);
        // time stamp
        long curTime = System.currentTimeMillis();
        long lpt = UDPSocketConnector.lastPacketTimeOf(connector).get();
        int diff = (int) (curTime - lpt);
        // A missing last-send time, or a clock that went backwards, gives no extrapolation.
        if (lpt > 0 && diff >= 0)
        {
            // diff be millis, convert to timestamp using RTP rate (8khz for g711)
            // 20 msec per packet is a common ptime also, so diff will
            // be changed by 160.
        }
        else
        {
            diff = 0;
        }
        // Extrapolates the RTP timestamp at 8 ticks per ms since the last media send, e.g. 16000
        // plus 50 ms gives 16400.
        int tSt = UDPSocketConnector.timeStampOf(connector).get() + (diff * 8);
        tmp = UDPSocketConnector.sendPacketCountOf(connector).get();
        long tmpOc = UDPSocketConnector.sendOctCountOf(connector).get();
        // Big-endian writes of the timestamp (bytes 16..19), packet count (20..23) and payload
        // octet count (24..27).
        RTCPSampleCopy[16] = (byte) ((tSt & 0xFF000000) >> 24);
        RTCPSampleCopy[17] = (byte) ((tSt & 0x00FF0000) >> 16);
        RTCPSampleCopy[18] = (byte) ((tSt & 0x0000FF00) >> 8);
        RTCPSampleCopy[19] = (byte) (tSt & 0x000000FF);
        RTCPSampleCopy[20] = (byte) ((tmp & 0xFF000000) >> 24);
        RTCPSampleCopy[21] = (byte) ((tmp & 0x00FF0000) >> 16);
        RTCPSampleCopy[22] = (byte) ((tmp & 0x0000FF00) >> 8);
        RTCPSampleCopy[23] = (byte) (tmp & 0x000000FF);
        RTCPSampleCopy[24] = (byte) ((tmpOc & 0xFF000000) >> 24);
        RTCPSampleCopy[25] = (byte) ((tmpOc & 0x00FF0000) >> 16);
        RTCPSampleCopy[26] = (byte) ((tmpOc & 0x0000FF00) >> 8);
        RTCPSampleCopy[27] = (byte) (tmpOc & 0x000000FF);
        try
        {
            // A send failure is logged and swallowed; the new destination is already in effect.
            DatagramPacket dp = new DatagramPacket(RTCPSampleCopy, 0, RTCPSampleCopy.length, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        catch (Exception e)
        {
            connector.logError(LogMessages.RTP_EXCEPTION, e.getMessage());
        }
    }

    private void startSending()
    {

        this.stopSending = false;
    }

    private void stopSending()
    {
        this.stopSending = true;
    }

    /**
     * Overwrites sender-report fields in the caller's buffer: NTP time at offsets 8..15, then the
     * same extrapolated timestamp and counters as the switch report. Offsets up to 27 past
     * pktoffset must exist, otherwise the resulting exception makes write return -1.
     */
    private void correctRTCP(byte pktbuf[], int pktoffset, int pktlength)
    {
        long curTime = System.currentTimeMillis();
        //set ntp
        NTPTimeStamp time = NTPTimeStamp.getNtpTime(curTime);
        // Seconds and fraction are each written as 32 bits big-endian.
        long tmp = time.getSeconds();
        long tmpF = time.getFraction();
        pktbuf[8 + pktoffset] = (byte) ((tmp & 0xFF000000) >> 24);
        pktbuf[9 + pktoffset] = (byte) ((tmp & 0x00FF0000) >> 16);
        pktbuf[10 + pktoffset] = (byte) ((tmp & 0x0000FF00) >> 8);
        pktbuf[11 + pktoffset] = (byte) (tmp & 0x000000FF);
        pktbuf[12 + pktoffset] = (byte) ((tmpF & 0xFF000000) >> 24);
        pktbuf[13 + pktoffset] = (byte) ((tmpF & 0x00FF0000) >> 16);
        pktbuf[14 + pktoffset] = (byte) ((tmpF & 0x0000FF00) >> 8);
        pktbuf[15 + pktoffset] = (byte) (tmpF & 0x000000FF);
        //time stamp
        long lpt = UDPSocketConnector.lastPacketTimeOf(connector).get();
        int diff = (int) (curTime - lpt);
        if (lpt > 0 && diff >= 0)
        {
            // diff be millis, convert to timestamp using RTP rate (8khz for g711)
            // 20 msec per packet is a common ptime also, so diff will
            // be changed by 160.
        }
        else
        {
            diff = 0;
        }
        int tSt = UDPSocketConnector.timeStampOf(connector).get() + (diff * 8);
        tmp = UDPSocketConnector.sendPacketCountOf(connector).get();
        long tmpOc = UDPSocketConnector.sendOctCountOf(connector).get();
        pktbuf[16 + pktoffset] = (byte) ((tSt & 0xFF000000) >> 24);
        pktbuf[17 + pktoffset] = (byte) ((tSt & 0x00FF0000) >> 16);
        pktbuf[18 + pktoffset] = (byte) ((tSt & 0x0000FF00) >> 8);
        pktbuf[19 + pktoffset] = (byte) (tSt & 0x000000FF);
        pktbuf[20 + pktoffset] = (byte) ((tmp & 0xFF000000) >> 24);
        pktbuf[21 + pktoffset] = (byte) ((tmp & 0x00FF0000) >> 16);
        pktbuf[22 + pktoffset] = (byte) ((tmp & 0x0000FF00) >> 8);
        pktbuf[23 + pktoffset] = (byte) (tmp & 0x000000FF);
        pktbuf[24 + pktoffset] = (byte) ((tmpOc & 0xFF000000) >> 24);
        pktbuf[25 + pktoffset] = (byte) ((tmpOc & 0x00FF0000) >> 16);
        pktbuf[26 + pktoffset] = (byte) ((tmpOc & 0x0000FF00) >> 8);
        pktbuf[27 + pktoffset] = (byte) (tmpOc & 0x000000FF);

        // Only for packets that reach offset 51: if bytes 44..47 are all zero, bytes 48..51 are
        // zeroed too.
        if (pktlength > 51)
        {
            // SDES
            int low = (pktbuf[44 + pktoffset] | pktbuf[45 + pktoffset] | pktbuf[46 + pktoffset] | pktbuf[47 + pktoffset]) & 0x000000FF;
            if (low == 0)
            {
                // null cname
                pktbuf[48 + pktoffset] = 0;
                pktbuf[49 + pktoffset] = 0;
                pktbuf[50 + pktoffset] = 0;
                pktbuf[51 + pktoffset] = 0;
            }
        }
    }

    static void switchRemoteAddressOf(RtpControlOutputStream stream, InetAddress address, int port)
    {
        stream.switchRemoteAddress(address, port);
    }

    static void startSendingOf(RtpControlOutputStream stream)
    {
        stream.startSending();
    }

    static void stopSendingOf(RtpControlOutputStream stream)
    {
        stream.stopSending();
    }
}

/**
 * RTP reader: receives media datagrams, records their sequence bytes and skips any for which the
 * DTMF filter returns true.
 */
static class RtpDataInputStream extends RtpInputStream
{
    private static final int[] KEY = { 126, 115, 70, 88, 109 };

    // thread name prefix and initial thread name
    private static final String[] STRINGS = { decode(""), decode("") };

    final UDPSocketConnector connector;
    
    public RtpDataInputStream(UDPSocketConnector connector, DatagramSocket sock)
    {
        super(connector, STRINGS[1]);
        this.connector = connector;
        setName(STRINGS[0] + UDPSocketConnector.threadCount().getAndIncrement());
        this.sock = sock;
    }

    /**
     * Reads data from the InputStream into a provided buffer.
     * 
     * @param pktbuf
     *            The buffer in which to place the data.
     * @param pktoffset
     *            The offset inside the buffer in which to place the data.
     * @param pktlength
     *            The length of the data to be read from the InputStream.
     * @return The actual number of bytes read. If there is no more data left to be read -1 is
     *         returned.
     */
    @SuppressExceptionLogging
    public int read(byte[] pktbuf, int pktoffset, int pktlength)
    {
        DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength);
        try
        {
            // Receives again into the same buffer while the filter returns true, so those packets
            // never reach JMF and the call blocks until a packet the filter does not claim
            // arrives.
            do
            {
                sock.receive(dp);
                byte[] dataBytes = dp.getData();
                // getData returns the whole backing array, so these are bytes 2 and 3 counted from
                // its start.
                UDPSocketConnector.lastReceiveSeqOf(connector)[0] = dataBytes[2];
                UDPSocketConnector.lastReceiveSeqOf(connector)[1] = dataBytes[3];
            }
            while (UDPSocketConnector.filterOf(connector).filtering(dp));
        }
        catch (IOException e)
        {
            if (!UDPSocketConnector.isSocketClosed(connector))
            {
                connector.logError(LogMessages.RTP_SOCKET_READ_ERROR, e.getMessage());
            }
            return -1;
        }
        synchronized (this)
        {
            this.dataRead = true;
            this.notify();
        }
        return dp.getLength();
    }

    
    /**
     * Returns the minimum transfer size.
     * 
     * @return The minimum number of bytes that should be transfered from/to the data
     *         source/destination at any one time.
     */
    public int getMinimumTransferSize()
    {
        return 2048;
    }

    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x6d;
        }
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= KEY[i % 5];
        }
        return new String(chars).intern();
    }
}

/**
 * Sends RTP media, rewriting each packet's timestamp, sequence number and marker from this
 * stream's counters and the connector's shared timestamp.
 */
static class RtpDataOutputStream implements OutputDataStream
{

    private DatagramSocket sock;
    private volatile InetAddress remoteAddr;
    private volatile int remotePort;
    /**
     * False until the marker bit has been set on a media packet; reset after a sending gap so the
     * next packet is marked again.
     */
    private boolean marked;
    /**
     * Sequence number for the next packet; only its low 16 bits go on the wire.
     */
    private int sequence;
    private volatile boolean stopSending;
    final UDPSocketConnector connector;

    public RtpDataOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort)
    {
        this.connector = connector;
        this.marked = false;
        this.sequence = 0;
        this.sock = sock;
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
    }

    /**
     * Writes the given RTP packet to the remote address; DTMF packets are sent as an event
     * sequence.
     * 
     * @return the packet length, or -1 if sending failed.
     */
    @SuppressExceptionLogging
    public int write(byte[] pktbuf, int pktoffset, int pktlength)
    {
        try
        {
            // DTMF event packets are not sent as given: they become a burst of nine packets spread
            // over about 80 ms, so this write blocks the caller for that long.
            if (this.isDtmf(pktbuf, pktoffset, pktlength))
            {
                // All packets of one event share the timestamp advanced here by one packet
                // interval.
                UDPSocketConnector.timeStampOf(connector).set(UDPSocketConnector.timeStampOf(connector).get() + UDPSocketConnector.packetTimestampInterval());
                // Three copies of the start packet, marker set and duration 160, all with the same
                // sequence number.
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
                // Each 20 ms pause matches the duration step, so the following packets report 320,
                // 480 and 640, each with a new sequence number.
                Thread.sleep(20);
                sequence++;
                sendDtmf(pktbuf, pktoffset, pktlength, 2, false);
                Thread.sleep(20);
                sequence++;
                sendDtmf(pktbuf, pktoffset, pktlength, 3, false);
                Thread.sleep(20);
                sequence++;
                sendDtmf(pktbuf, pktoffset, pktlength, 4, false);
                Thread.sleep(20);
                sequence++;
                // Three copies of the end packet with duration 800 and one shared sequence number.
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sequence++;
                // Moves the timestamp past the event, e.g. from T+160 to T+800; the next media
                // packet then adds its own interval on top.
                UDPSocketConnector.timeStampOf(connector).set(UDPSocketConnector.timeStampOf(connector).get() + (UDPSocketConnector.packetTimestampInterval() * 4));
                return pktlength;
            }
            // The timestamp and sequence are written into the header before the SSRC is read from
            // it and the packet is sent.
            correctDataRTP(pktbuf, pktoffset, pktlength);
            extractSSRC(pktbuf, pktoffset, pktlength);
            sendData(pktbuf, pktoffset, pktlength);
        }
        catch (Exception e)
        {
            connector.logError(LogMessages.RTP_SOCKET_WRITE_ERROR, e.getMessage());
            return -1;
        }
        return pktlength;
    }

    private void switchRemoteAddress(InetAddress remoteAddr, int remotePort)
    {
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort;
    }

    private void startSending()
    {

        this.stopSending = false;
    }

    private void stopSending()
    {

        this.stopSending = true;
    }

    private void extractSSRC(byte[] pktbuf, int pktoffset, int pktlength)
    {

        // Captured once; because zero means none taken yet, an SSRC of 0 would be read again on
        // every packet.
        if (UDPSocketConnector.ssrcOf(connector).get() != 0) return;
        long tmp = 0;
        // Bytes 8..11 are packed with byte 8 lowest, e.g. bytes 0x11 0x22 0x33 0x44 give
        // 0x44332211.
        for (int i = 0, k = 0; i < 32; i += 8, k++)
        {
            tmp |= (long) (pktbuf[k + pktoffset + 8] & 0xFF) << i;
        }
        UDPSocketConnector.ssrcOf(connector).set(tmp);
    }

    private void correctDataRTP(byte[] pktbuf, int pktoffset, int pktlength)
    {
        // Advances the shared timestamp, writes it and the sequence into the header, and records
        // this send time for gap detection and RTCP.
        long curTime = System.currentTimeMillis();
        correctTime(curTime);
        //time stamp
        int tSt = UDPSocketConnector.timeStampOf(connector).get();
        pktbuf[pktoffset + 4] = (byte) ((tSt & 0xFF000000) >> 24);
        pktbuf[pktoffset + 5] = (byte) ((tSt & 0x00FF0000) >> 16);
        pktbuf[pktoffset + 6] = (byte) ((tSt & 0x0000FF00) >> 8);
        pktbuf[pktoffset + 7] = (byte) (tSt & 0x000000FF);
        //marker bit
        if (!this.marked)
        {
            // Adds the marker bit to byte 1 when no packet has been marked since start or since
            // the last gap.
            pktbuf[pktoffset + 1] += 0x80;
            this.marked = true;
        }
        //sequence nb
        pktbuf[pktoffset + 2] = (byte) (sequence >> 8);
        // The sequence is written here but only incremented in sendData, so the packet carries the
        // value from before the increment.
        pktbuf[pktoffset + 3] = (byte) (sequence);
        //last packet time for SR
        UDPSocketConnector.lastPacketTimeOf(connector).set(curTime);
    }

    private void correctTime(long curTime)
    {
        // Normally adds 160; after a gap above 80 ms adds 160 per elapsed 20 ms, e.g. 200 ms gives
        // 10*160 = 1600, and clears marked.
        int tSt = UDPSocketConnector.timeStampOf(connector).get();
        long diff = curTime - UDPSocketConnector.lastPacketTimeOf(connector).get();
        if (diff > UDPSocketConnector.resetTimeStampThreshold())
        {
            tSt += ((int) diff / UDPSocketConnector.packetDuration()) * UDPSocketConnector.packetTimestampInterval();
            marked = false;
        }
        else
        {
            tSt += UDPSocketConnector.packetTimestampInterval();
        }
        UDPSocketConnector.timeStampOf(connector).set(tSt);
    }

    private void sendData(byte[] pktbuf, int pktoffset, int pktlength) throws IOException
    {
        // The sequence and the counters advance even when sending is stopped, so numbering and
        // RTCP totals stay continuous.
        sequence++;
        if (!this.stopSending)
        {
            DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        UDPSocketConnector.sendPacketCountOf(connector).set(UDPSocketConnector.sendPacketCountOf(connector).get() + 1);
        // Payload octets only, e.g. a 172-byte packet adds 160.
        UDPSocketConnector.sendOctCountOf(connector).set(UDPSocketConnector.sendOctCountOf(connector).get() + pktlength - UDPSocketConnector.dataHeaderLength());
    }

    /**
     * Rewrites the caller's DTMF packet in place: payload type 101 with the marker only on first
     * packets, the current sequence and timestamp, volume 10 in byte 13 and duration
     * pauseLevel*160 in bytes 14..15. Updating lastPacketTime keeps the next media packet from
     * seeing a gap.
     */
    private void sendDtmf(byte[] dtmf, int pktoffset, int pktlength, int pauseLevel, boolean firstPacket) throws IOException,
            InterruptedException
    {
        int tSt = UDPSocketConnector.timeStampOf(connector).get();
        if (firstPacket)
        {
            dtmf[pktoffset + 1] = (byte) 229;    // marker bit set and payload = 101 for the first dtmf packet.
        }
        else
        {
            dtmf[pktoffset + 1] = (byte) 101; // dtmf next packets marker = 0 and payload = 101;
        }
        dtmf[pktoffset + 2] = (byte) (sequence >> 8);
        dtmf[pktoffset + 3] = (byte) (sequence);
        dtmf[pktoffset + 4] = (byte) ((tSt & 0xFF000000) >> 24);
        dtmf[pktoffset + 5] = (byte) ((tSt & 0x00FF0000) >> 16);
        dtmf[pktoffset + 6] = (byte) ((tSt & 0x0000FF00) >> 8);
        dtmf[pktoffset + 7] = (byte) (tSt & 0x000000FF);
        dtmf[pktoffset + 13] = 10; // D bit is 0 and volume 10.
        // e.g. pauseLevel 3 gives 480, written as 0x01 0xE0.
        dtmf[pktoffset + 14] = (byte) ((pauseLevel * 160 & 0xFF00) >> 8);
        dtmf[pktoffset + 15] = (byte) (pauseLevel * 160 & 0x00FF);
        if (!this.stopSending)
        {
            DatagramPacket dp = new DatagramPacket(dtmf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
    }

    /**
     * Like sendDtmf but never marked, and byte 13 is 138: volume 10 with the top bit set to flag
     * the final packet.
     */
    private void sendEndDtmf(byte[] dtmf, int pktoffset, int pktlength, int pauseLevel) throws IOException, InterruptedException
    {
        int tSt = UDPSocketConnector.timeStampOf(connector).get();
        dtmf[pktoffset + 1] = (byte) 101; // marker bit is 0 and payload id is 101;
        dtmf[pktoffset + 2] = (byte) (sequence >> 8);
        dtmf[pktoffset + 3] = (byte) (sequence);
        dtmf[pktoffset + 4] = (byte) ((tSt & 0xFF000000) >> 24);
        dtmf[pktoffset + 5] = (byte) ((tSt & 0x00FF0000) >> 16);
        dtmf[pktoffset + 6] = (byte) ((tSt & 0x0000FF00) >> 8);
        dtmf[pktoffset + 7] = (byte) (tSt & 0x000000FF);
        dtmf[pktoffset + 13] = (byte) 138; // first bit is set--> last packet, D bit is 0 and volume 10.
        dtmf[pktoffset + 14] = (byte) ((pauseLevel * 160 & 0xFF00) >> 8);
        dtmf[pktoffset + 15] = (byte) (pauseLevel * 160 & 0x00FF);
        if (!this.stopSending)
        {
            DatagramPacket dp = new DatagramPacket(dtmf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
    }

    /**
     * Recognises an event packet by its length and these fields alone; the payload type byte is
     * not checked.
     */
    private boolean isDtmf(byte[] dataBytes, int pktoffset, int pktlength)
    {
        if (pktlength != 16) return false;
        // A 16-byte packet counts as a DTMF event when the low nibble of byte 13 is 10 and bytes
        // 14..15 read 800 (3*256+32).
        if ((dataBytes[pktoffset + 13] & 0xF) != 10 || dataBytes[pktoffset + 14] != 3 || dataBytes[pktoffset + 15] != 32) { return false; }
        return true;
    }

    static void switchRemoteAddressOf(RtpDataOutputStream stream, InetAddress address, int port)
    {
        stream.switchRemoteAddress(address, port);
    }

    static void startSendingOf(RtpDataOutputStream stream)
    {
        stream.startSending();
    }

    static void stopSendingOf(RtpDataOutputStream stream)
    {
        stream.stopSending();
    }
}
}
