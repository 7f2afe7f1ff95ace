/*
 * A reply message that adds a receiver IP address and port to the fields inherited from
 * VDeviceMessage, plus a one-line summary for printing. Its labels are built once, when the class
 * loads, by running each stored string through decode.
 */
package com.mitebex.apex.component.device.engine.vdevice;

public class VDeviceReply extends VDeviceMessage {
	private String receiverIpAddress;
	private int receiverPort;

	// Labels used by toPrintString, stored encoded
	private static final String[] LABELS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	// Reverses the XOR encoding of the labels
	private static String decode(String encoded) {
		// Each char is XORed with a key that cycles through five values by position (i % 5); since
		// XOR is its own inverse, the same routine also produces the stored form, and the result
		// is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 87;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public String getReceiverIpAddress() {
		return receiverIpAddress;
	}

	public void setReceiverIpAddress(String receiverIpAddress) {
		this.receiverIpAddress = receiverIpAddress;
	}


	public int getReceiverPort() {
		return receiverPort;
	}

	public void setReceiverPort(int receiverPort) {
		this.receiverPort = receiverPort;
	}

	@Override
    public String toPrintString() {
        // The summary order is: LABELS[4], id, LABELS[0], receiver IP and port, LABELS[2],
        // subject, LABELS[1], then the message text.
        StringBuffer sb = new StringBuffer();
        sb.append(LABELS[4]);
        sb.append(getId()).append("");
        sb.append(LABELS[0]);
        sb.append(getReceiverIpAddress()).append("");
        sb.append(getReceiverPort()).append("");
        sb.append(LABELS[2]);
        sb.append(getSubject()).append("");
        sb.append(LABELS[1]);
        // If the message has no newline, or one only at index 0, it is appended whole; otherwise
        // only a leading part before the newline is appended, followed by LABELS[3].
        int firstNewLine = getMessage().indexOf('\n');
        if (firstNewLine > 0) {
            sb.append(getMessage().subSequence(0,firstNewLine-1)).append(LABELS[3]);
        }
        else {
            sb.append(getMessage());
        }
        sb.append("");
        return sb.toString();
    }
}
