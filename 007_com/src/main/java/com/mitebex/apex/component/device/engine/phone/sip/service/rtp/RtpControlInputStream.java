/*
 * Receives one UDP datagram per read call straight into the caller's buffer and returns its byte
 * count, or -1 when the receive fails. After each successful receive it sets dataRead and wakes
 * one thread waiting on this stream. The connector supplies a shared counter that numbers each
 * instance's name, and a closed flag that decides whether a failed read is logged.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.rtp;

import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class RtpControlInputStream extends RtpInputStream {
    public RtpControlInputStream(UDPSocketConnector connector, DatagramSocket socket) {
        super(connector, labels[1]);
        outer = connector;
        setName(labels[0] + UDPSocketConnector.count.getAndIncrement());
        sock = socket;
    }

    public int read(byte[] buffer, int offset, int length) {
        DatagramPacket packet = new DatagramPacket(
                buffer, offset,
                length);
        try {
            sock.receive(packet);
        } catch (IOException e) {
            // A failure is logged only while the connector has not flagged its socket closed, but
            // the caller gets -1 either way.
            if (!outer.socketClosed) {
                outer.logError(LogMessages.RTP_SOCKET_READ_ERROR, new Object[] { e.getMessage() });
            }
            return -1;
        }
        // notify must be called while holding this object's monitor, so the flag is set and the
        // waiter is woken under the same lock.
        synchronized (this) {
            dataRead = true;
            notify();
        }
        return packet.getLength();
    }

    public int getMinimumTransferSize() {
        // Callers are asked for at least 2048 bytes, because DatagramSocket.receive silently drops
        // any part of a datagram that does not fit in the packet's buffer.
        return 2048;
    }

    final UDPSocketConnector outer;

    private static final String[] labels = {
            decode("", new int[] { 56, 74, 71, 127, 86 }),
            decode("", new int[] { 56, 74, 71, 127, 86 }) };

    // XORs each character with the key, cycling through the key
    private static String decode(String value, int[] key) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

}
