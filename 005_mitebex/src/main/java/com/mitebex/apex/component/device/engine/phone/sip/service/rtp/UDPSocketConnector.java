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

public class UDPSocketConnector extends TelviRoObject implements RTPConnector
{
    private static int PACKET_TIMESTAMP_INTERVAL = 160;
    private static int PACKET_DURATION = 20; // ms.
    private static int RTP_DATA_HEADER_LENGTH = 12;
    
    private static int RTP_RESET_TIME_STAMP_TRASHHOLD = 80; // ms.
    
    private DatagramSocket dataSock, ctrlSock;
    private InetAddress remoteAddr;
    private int remotePort;
    private UDPSocketConnector$RtpDataInputStream dataInStrm;
    private UDPSocketConnector$RtpControlInputStream ctrlInStrm;
    private UDPSocketConnector$RtpDataOutputStream dataOutStrm;
    private UDPSocketConnector$RtpControlOutputStream ctrlOutStrm;
    private DtmfFilter filter;
    
    //RTP timestamp and last received sequence number
    private AtomicInteger timeStamp = new AtomicInteger(0);
    private byte[] lastReceiveSeq = new byte[4];
    
    //control data info
    private AtomicInteger sendPacketCount = new AtomicInteger(0);
    private AtomicInteger sendOctCount = new AtomicInteger(0);
    private AtomicLong lastPacketTime = new AtomicLong(0);
    private AtomicLong ssrc = new AtomicLong(0);

    private static AtomicInteger count = new AtomicInteger(0);

    private boolean socketClosed = false;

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
        if (dataInStrm == null)
        {
            dataInStrm = new UDPSocketConnector$RtpDataInputStream(this, dataSock);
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
        if (dataOutStrm == null)
        {
            dataOutStrm = new UDPSocketConnector$RtpDataOutputStream(this, dataSock, this.remoteAddr, this.remotePort);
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
            ctrlInStrm = new UDPSocketConnector$RtpControlInputStream(this, ctrlSock);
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
            ctrlOutStrm = new UDPSocketConnector$RtpControlOutputStream(this, ctrlSock, this.remoteAddr, this.remotePort + 1);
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
        if (dataOutStrm != null)
        {
            UDPSocketConnector$RtpDataOutputStream.switchRemoteAddressOf(dataOutStrm, remoteAddr, remotePort);
        }
        if (ctrlOutStrm != null)
        {
            UDPSocketConnector$RtpControlOutputStream.switchRemoteAddressOf(ctrlOutStrm, remoteAddr, remotePort);
        }
    }
    
    public void startSending()
    {
        if (dataOutStrm != null)
        {
            UDPSocketConnector$RtpDataOutputStream.startSendingOf(dataOutStrm);
        }
        if (ctrlOutStrm != null)
        {
            UDPSocketConnector$RtpControlOutputStream.startSendingOf(ctrlOutStrm);
        }
    }

    public void stopSending()
    {
        if (dataOutStrm != null)
        {
            UDPSocketConnector$RtpDataOutputStream.stopSendingOf(dataOutStrm);
        }
        if (ctrlOutStrm != null)
        {
            UDPSocketConnector$RtpControlOutputStream.stopSendingOf(ctrlOutStrm);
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

    static boolean isSocketClosed(UDPSocketConnector connector)
    {
        return connector.socketClosed;
    }
}
