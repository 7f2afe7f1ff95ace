package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
* RTP-specific data input stream.
*/
class UDPSocketConnector$RtpDataInputStream extends UDPSocketConnector$RtpInputStream {

        // Strings are stored encoded and decoded when the class is loaded
        private static final String[] STRINGS = { decode(""), decode("") };

        final UDPSocketConnector connector;

        public UDPSocketConnector$RtpDataInputStream(UDPSocketConnector connector, DatagramSocket sock) {
                super(connector, STRINGS[1]);
                this.connector = connector;
                setName(STRINGS[0] + UDPSocketConnector.streamCount().getAndIncrement());
                this.sock = sock;
        }

        @SuppressExceptionLogging
        public int read(byte[] data, int offset, int length) {
                DatagramPacket packet = new DatagramPacket(data, offset, length);
                try {
                        do {
                                sock.receive(packet);
                                byte[] tmp = packet.getData();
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
                return 2048;
        }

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
