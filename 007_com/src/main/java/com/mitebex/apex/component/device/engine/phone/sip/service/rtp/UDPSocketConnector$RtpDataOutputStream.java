package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.rtp.OutputDataStream;

/**
* UDP socket output stream for data.
*/
class UDPSocketConnector$RtpDataOutputStream implements OutputDataStream {

        private volatile boolean stopSending;

        private int sequence;
        private boolean marked;
        final UDPSocketConnector connector;

        public UDPSocketConnector$RtpDataOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort) {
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
                        if (isDtmf(data, offset, length)) {
                                if (UDPSocketConnector.timeStampOf(connector).get() == 0) {
                                        UDPSocketConnector.timeStampOf(connector).set(160);
                                }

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

        private void extractSSRC(byte[] data, int offset, int length) {
                if (UDPSocketConnector.ssrcOf(connector).get() == 0){
                        long _ssrc = 0;
                        for (int i = 0, j = 0; i < 32; i += 8, j++) {
                                _ssrc |= (long) (data[offset + 8 + j] & 0xff) << i;
                        }
                        UDPSocketConnector.ssrcOf(connector).set(_ssrc);
                }
        }

        private void correctDataRTP(byte[] data, int offset, int length) {
                long timeInMillis = System.currentTimeMillis();
                correctTime(timeInMillis);
                int rtpTime = UDPSocketConnector.timeStampOf(connector).get();
                data[offset + 4] = (byte)((rtpTime & 0xFF000000) >> 24);
                data[offset + 5] = (byte)((rtpTime & 0x00FF0000) >> 16);
                data[offset + 6] = (byte)((rtpTime & 0x0000FF00) >> 8);
                data[offset + 7] = (byte)(rtpTime &  0x000000FF);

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

        private void sendData(byte[] data, int offset, int length) throws IOException {
                sequence++;
                if (!stopSending) {
                        sock.send(new DatagramPacket(data, offset, length, remoteAddr, remotePort));
                }
                UDPSocketConnector.sendPacketCountOf(connector).set(UDPSocketConnector.sendPacketCountOf(connector).get() + 1);
                UDPSocketConnector.sendOctCountOf(connector).set(UDPSocketConnector.sendOctCountOf(connector).get() + length - UDPSocketConnector.rtpDataHeaderLength());
        }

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
                UDPSocketConnector.lastPacketTimeOf(connector).set(System.currentTimeMillis());
                Thread.sleep(60);
        }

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
                if ((length == 16) && ((data[offset + 13] & 0x0F) == 0x0A) && (data[offset + 14] == 0x03) && (data[offset + 15] == 0x20)) {
                        return true;
                }
                return false;
        }

        static void switchRemoteAddressOf(UDPSocketConnector$RtpDataOutputStream stream, InetAddress ip, int port) {
                stream.switchRemoteAddress(ip, port);
        }

        static void startSendingOf(UDPSocketConnector$RtpDataOutputStream stream) {
                stream.startSending();
        }

        static void stopSendingOf(UDPSocketConnector$RtpDataOutputStream stream) {
                stream.stopSending();
        }
}
