/*
 * Reads RTP data from a UDP socket into the caller's buffer, one datagram per call, and returns
 * its length or -1 on an I/O failure. Each received datagram first has its two sequence bytes
 * copied into the connector's shared lastReceiveSeq array. It is then passed to the connector's
 * filter, and receiving repeats until the filter declines a packet. The wake-up of waiting readers
 * and the logging on failure follow the same pattern as the control stream.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class RtpDataInputStream extends RtpInputStream {
    public RtpDataInputStream(UDPSocketConnector connector, DatagramSocket socket) {
        super(connector, labels[0]);
        outer = connector;
        setName(labels[1] + UDPSocketConnector.count.getAndIncrement());
        sock = socket;
    }

    public int read(byte[] buffer, int offset, int length) {
        DatagramPacket packet = new DatagramPacket(
                buffer, offset,
                length);
        try {
            // packets taken by the DTMF filter are skipped
            do {
                // The same packet object is reused on every loop turn, so each filtered datagram
                // is overwritten by the next one.
                sock.receive(packet);
                byte[] data = packet.getData();
                // Buffer indexes 2 and 3 hold the 16-bit RTP sequence number, high byte first.
                // They are copied before the filter check, so a packet the filter swallows still
                // updates the last-seen sequence.
                outer.lastReceiveSeq[0] = data[2];
                outer.lastReceiveSeq[1] = data[3];
            } while (outer.getFilter().filtering(packet));
        } catch (IOException e) {
            if (!outer.socketClosed) {
                outer.logError(LogMessages.RTP_SOCKET_READ_ERROR, new Object[] { e.getMessage() });
            }
            // An exception thrown inside the filter loop ends the loop as well, so this read
            // returns -1 and no data.
            return -1;
        }
        synchronized (this) {
            dataRead = true;
            notify();
        }
        // This is the length of the first datagram the filter let through, not the total of
        // everything received during this call.
        return packet.getLength();
    }

    public int getMinimumTransferSize() {
        return 2048;
    }

    final UDPSocketConnector outer;

    private static final String[] labels = {
            decode("", new int[] { 14, 45, 63, 70, 30 }),
            decode("", new int[] { 14, 45, 63, 70, 30 }) };

    // XORs each character with the key, cycling through the key
    private static String decode(String value, int[] key) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

}
