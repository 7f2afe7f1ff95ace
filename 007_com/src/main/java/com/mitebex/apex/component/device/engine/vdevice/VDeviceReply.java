/*
 * A reply data object that adds a receiver address and port to the fields it inherits from
 * VDeviceMessage. toPrintString builds a one-line summary of the reply from those fields and from
 * labels held in STRINGS.
 */
package com.mitebex.apex.component.device.engine.vdevice;

/**
 * VDevice reply data object
 */
public class VDeviceReply extends VDeviceMessage {

    private String receiverIpAddress;
    private int receiverPort;

    /**
     * Labels built once when the class loads by passing each literal through decode; toPrintString
     * picks them by index.
     */
    private static final String[] STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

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

    public String toPrintString() {
        StringBuffer sb = new StringBuffer();
        sb.append(STRINGS[4]);sb.append(getId());sb.append("");
        sb.append(STRINGS[3]);sb.append(getReceiverIpAddress());sb.append("");
        sb.append(getReceiverPort());sb.append("");
        sb.append(STRINGS[1]);sb.append(getSubject());sb.append("");
        sb.append(STRINGS[0]);
        // When the message has a newline after position 0, only the text before that newline is
        // appended, followed by STRINGS[2]; a message with no newline, or one that starts with a
        // newline, is appended whole.
        int index = getMessage().indexOf('\n');
        if (index > 0) {
            sb.append(getMessage().subSequence(0, index-1));
            sb.append(STRINGS[2]);
        } else {
            sb.append(getMessage());
        }
        sb.append("");

        return sb.toString();
    }

    /**
     * XOR-decodes an encoded string with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, so
        // position 7 uses the case 2 key. XOR undoes itself, so running decode twice returns the
        // input, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
