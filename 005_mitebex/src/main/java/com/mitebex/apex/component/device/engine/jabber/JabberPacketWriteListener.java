package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * The listener interface for sending jabber packets.
 */
public class JabberPacketWriteListener extends TelviRoObject implements
    PacketListener {

    private static final String trafficTag = "".intern();

    /**
     * Receive and output the packet to the traffic log
     */
    public void processPacket(Packet packet) {
        logInfo(LogMessages.LOG_MESSAGE_TRAFIC, trafficTag, packet.toXML());
    }
};
