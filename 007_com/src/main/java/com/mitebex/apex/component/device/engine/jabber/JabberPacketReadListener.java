package com.mitebex.apex.component.device.engine.jabber;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

/**
 * The class is logging the XMPP packets read from the connection
 */
public class JabberPacketReadListener extends TelviRoObject implements PacketListener {

	private static final String LOG_TAG = decode("".toCharArray());

	/**
	 * Decodes a string by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 108;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 19;
				break;
			default:
				key = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
	 */
	public void processPacket(Packet packet) {
		this.logInfo(LogMessages.LOG_MESSAGE_TRAFIC, LOG_TAG, packet.toXML());
	}

}
