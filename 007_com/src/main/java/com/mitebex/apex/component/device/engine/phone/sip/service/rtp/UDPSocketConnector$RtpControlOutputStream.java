package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.media.rtp.OutputDataStream;

/**
* UDP socket output stream for control.
*/
class UDPSocketConnector$RtpControlOutputStream implements OutputDataStream {

        private volatile boolean stopSending;

        UDPSocketConnector$RtpControlOutputStream(UDPSocketConnector connector, DatagramSocket sock, InetAddress remoteAddr, int remotePort) {
                super();
                this.connector = connector;
                this.sock = sock;
                this.remoteAddr = remoteAddr;
                this.remotePort = remotePort;
        }

        private DatagramSocket sock;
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
                        connector.logError(LogMessages.RTP_SOCKET_WRITE_ERROR, new Object[] { e.getMessage() });
                        return -1;
                }
        }

        private void switchRemoteAddress(InetAddress ip, int port) {
                this.remoteAddr = ip;
                this.remotePort = port + 1;
                byte[] sample = UDPSocketConnector.rtcpSampleOf(connector);
                byte result[] = new byte[sample.length];
                System.arraycopy(sample, 0, result, 0, sample.length);
                long _ssrc = UDPSocketConnector.ssrcOf(connector).get();
                result[7] = (byte) ((_ssrc & 0xFF000000) >> 24);
                result[6] = (byte) ((_ssrc & 0x00FF0000) >> 16);
                result[5] = (byte) ((_ssrc & 0x0000FF00) >> 8);
                result[4] = (byte) ((_ssrc & 0x000000FF) >> 0);
                long current = System.currentTimeMillis();
                long last = UDPSocketConnector.lastPacketTimeOf(connector).get();
                int time = (int) (current - last);
                if (last <= 0 || time < 0) {
                        time = 0;
                }
                time = UDPSocketConnector.timeStampOf(connector).get() + time * 8;
                int packet = UDPSocketConnector.sendPacketCountOf(connector).get();
                int oct = UDPSocketConnector.sendOctCountOf(connector).get();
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

                if (length > 51) {
                        int or = 0;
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

        static void switchRemoteAddressOf(UDPSocketConnector$RtpControlOutputStream stream, InetAddress ip, int port) {
                stream.switchRemoteAddress(ip, port);
        }

        static void startSendingOf(UDPSocketConnector$RtpControlOutputStream stream) {
                stream.startSending();
        }

        static void stopSendingOf(UDPSocketConnector$RtpControlOutputStream stream) {
                stream.stopSending();
        }
}
