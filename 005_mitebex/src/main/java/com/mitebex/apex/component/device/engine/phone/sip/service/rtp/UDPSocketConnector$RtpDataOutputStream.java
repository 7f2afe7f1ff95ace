package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.rtp.OutputDataStream;

class UDPSocketConnector$RtpDataOutputStream implements OutputDataStream
{

    private DatagramSocket sock;
    private volatile InetAddress remoteAddr;
    private volatile int remotePort;
    private boolean marked;
    private int sequence;
    private volatile boolean stopSending;
    final UDPSocketConnector connector;

    public UDPSocketConnector$RtpDataOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort)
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
            if (this.isDtmf(pktbuf, pktoffset, pktlength))
            {
                UDPSocketConnector.timeStampOf(connector).set(UDPSocketConnector.timeStampOf(connector).get() + UDPSocketConnector.packetTimestampInterval());
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
                sendDtmf(pktbuf, pktoffset, pktlength, 1, true);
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
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sendEndDtmf(pktbuf, pktoffset, pktlength, 5);
                sequence++;
                UDPSocketConnector.timeStampOf(connector).set(UDPSocketConnector.timeStampOf(connector).get() + (UDPSocketConnector.packetTimestampInterval() * 4));
                return pktlength;
            }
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

        if (UDPSocketConnector.ssrcOf(connector).get() != 0) return;
        long tmp = 0;
        for (int i = 0, k = 0; i < 32; i += 8, k++)
        {
            tmp |= (long) (pktbuf[k + pktoffset + 8] & 0xFF) << i;
        }
        UDPSocketConnector.ssrcOf(connector).set(tmp);
    }

    private void correctDataRTP(byte[] pktbuf, int pktoffset, int pktlength)
    {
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
            pktbuf[pktoffset + 1] += 0x80;
            this.marked = true;
        }
        //sequence nb
        pktbuf[pktoffset + 2] = (byte) (sequence >> 8);
        pktbuf[pktoffset + 3] = (byte) (sequence);
        //last packet time for SR
        UDPSocketConnector.lastPacketTimeOf(connector).set(curTime);
    }

    private void correctTime(long curTime)
    {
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
        sequence++;
        if (!this.stopSending)
        {
            DatagramPacket dp = new DatagramPacket(pktbuf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        UDPSocketConnector.sendPacketCountOf(connector).set(UDPSocketConnector.sendPacketCountOf(connector).get() + 1);
        UDPSocketConnector.sendOctCountOf(connector).set(UDPSocketConnector.sendOctCountOf(connector).get() + pktlength - UDPSocketConnector.dataHeaderLength());
    }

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
        dtmf[pktoffset + 14] = (byte) ((pauseLevel * 160 & 0xFF00) >> 8);
        dtmf[pktoffset + 15] = (byte) (pauseLevel * 160 & 0x00FF);
        if (!this.stopSending)
        {
            DatagramPacket dp = new DatagramPacket(dtmf, pktoffset, pktlength, this.remoteAddr, this.remotePort);
            this.sock.send(dp);
        }
        UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
    }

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

    private boolean isDtmf(byte[] dataBytes, int pktoffset, int pktlength)
    {
        if (pktlength != 16) return false;
        if ((dataBytes[pktoffset + 13] & 0xF) != 10 || dataBytes[pktoffset + 14] != 3 || dataBytes[pktoffset + 15] != 32) { return false; }
        return true;
    }

    static void switchRemoteAddressOf(UDPSocketConnector$RtpDataOutputStream stream, InetAddress address, int port)
    {
        stream.switchRemoteAddress(address, port);
    }

    static void startSendingOf(UDPSocketConnector$RtpDataOutputStream stream)
    {
        stream.startSending();
    }

    static void stopSendingOf(UDPSocketConnector$RtpDataOutputStream stream)
    {
        stream.stopSending();
    }
}
