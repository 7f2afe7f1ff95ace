/*
 * TAP control characters as one- or two-byte arrays, plus String forms built from those arrays
 * with the platform default charset.
 */
package com.mitebex.apex.component.device.engine.tap;

/**
 * Control bytes of the TAP protocol and their string forms.
 */
public interface TapProtocolBytesString {

	/**
	 * These arrays are still mutable as interface constants, and the String forms are built when
	 * the interface initializes, so changing an array afterwards does not change its string.
	 */
	byte[] CR = new byte[] { (byte) '\r' };
	byte[] ESC = new byte[] { 27 };
	byte[] STX = new byte[] { 2 };
	byte[] ETX = new byte[] { 3 };
	byte[] ETB = new byte[] { 23 };
	byte[] US = new byte[] { 31 };
	byte[] EOT = new byte[] { 4 };

	byte[] RECEIVED_ACK = new byte[] { 6 };
	byte[] RECEIVED_NACK = new byte[] { 21 };
	byte[] RECEIVED_RS = new byte[] { 30 };
	/**
	 * The disconnect reply is two bytes, ESC followed by EOT, while the other replies are one byte
	 * each.
	 */
	byte[] RECEIVED_DISC = new byte[] { 27, 4 };

    String CR_STR = new String(CR);
    String ESC_STR = new String(ESC);
    String STX_STR = new String(STX);
	String ETX_STR = new String(ETX);
	String ETB_STR = new String(ETB);
	String US_STR = new String(US);
    String EOT_STR = new String(EOT);
    String RECEIVED_ACK_STR = new String(RECEIVED_ACK);
    String RECEIVED_NACK_STR = new String(RECEIVED_NACK);
    String RECEIVED_RS_STR = new String(RECEIVED_RS);
	String RECEIVED_DISC_STR = new String(RECEIVED_DISC);

	// Empty string.
	byte[] RECEIVED_GO_AHEAD = new byte[] {};

    String RECEIVED_GO_AHEAD_STR = new String(RECEIVED_GO_AHEAD);

    String OK_STR = "";
}
