package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.rtp.OutputDataStream;

class UDPSocketConnector$RtpControlOutputStream implements OutputDataStream
{

    private DatagramSocket sock;
    private volatile InetAddress remoteAddr;
    private volatile int remotePort;
    private volatile boolean stopSending;
    final UDPSocketConnector connector;

    UDPSocketConnector$RtpControlOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort)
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
            if ((pktbuf[pktoffset + 1] & 0xFF) == 200)
            {
                // SR
                correctRTCP(pktbuf, pktoffset, pktlength);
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

    private void switchRemoteAddress(InetAddress remoteAddr, int remotePort)
    {
        this.remoteAddr = remoteAddr;
        this.remotePort = remotePort + 1;
        byte[] RTCPSampleCopy = new byte[UDPSocketConnector.rtcpSampleOf(connector).length];
        System.arraycopy(UDPSocketConnector.rtcpSampleOf(connector), 0, RTCPSampleCopy, 0, UDPSocketConnector.rtcpSampleOf(connector).length);
        // ssrc
        long tmp = UDPSocketConnector.ssrcOf(connector).get();
        RTCPSampleCopy[7] = (byte) ((tmp & 0xFF000000) >> 24);
        RTCPSampleCopy[6] = (byte) ((tmp & 0x00FF0000) >> 16);
        RTCPSampleCopy[5] = (byte) ((tmp & 0x0000FF00) >> 8);
        RTCPSampleCopy[4] = (byte) (tmp & 0x000000FF);
        // time stamp
        long curTime = System.currentTimeMillis();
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

    private void correctRTCP(byte pktbuf[], int pktoffset, int pktlength)
    {
        long curTime = System.currentTimeMillis();
        //set ntp
        NTPTimeStamp time = NTPTimeStamp.getNtpTime(curTime);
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

    static void switchRemoteAddressOf(UDPSocketConnector$RtpControlOutputStream stream, InetAddress address, int port)
    {
        stream.switchRemoteAddress(address, port);
    }

    static void startSendingOf(UDPSocketConnector$RtpControlOutputStream stream)
    {
        stream.startSending();
    }

    static void stopSendingOf(UDPSocketConnector$RtpControlOutputStream stream)
    {
        stream.stopSending();
    }
}
