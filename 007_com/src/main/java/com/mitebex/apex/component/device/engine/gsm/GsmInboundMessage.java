/*
 * Builds an incoming message either from given fields or by decoding a hex SMS-DELIVER PDU string
 * as a modem lists it. The PDU constructor moves one hex-character index through the PDU. It skips
 * the service-centre info, then hands the index to parseOriginator, parseDate and parseText in
 * that order. Each of these stores its result through the inherited setters and returns either
 * where the next field starts or how far it read. GSM 7-bit text passes through pduToText and
 * unpack7bit, then through the shared EngineAlphabets tables.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;

import java.util.Calendar;
import java.util.Date;

/** 
 * Represents an incoming GSM 3.40 message.
 *
 */
public class GsmInboundMessage extends GsmMessage
{
	/**
	 * Storage classes of the messages a modem lists (status of AT+CMGL): the text-mode name, null
	 * where the text-mode reader does not read that class, and the PDU-mode number.
	 */
	public enum Class
	{
		RECEIVED_UNREAD("REC UNREAD", "0"),
		RECEIVED_READ("REC READ", "1"),
		STORED_UNSENT(null, "2"),
		STORED_SENT(null, "3"),
		ALL(null, "4");

		private final String asciiString;
		private final String pduString;

		private Class(String asciiString, String pduString)
		{
			this.asciiString = asciiString;
			this.pduString = pduString;
		}

		public String getAsciiString()
		{
			return asciiString;
		}

		public String getPduString()
		{
			return pduString;
		}
	}

	/** 
	 * @param date
	 * @param originator
	 * @param text
	 * @param command
	 */
	public GsmInboundMessage(Date date, String originator, String text, int command)
	{
		super(1, date, originator, null, text, command);
	}

	public GsmInboundMessage(int type, int command)
	{
		super(type, null, null, null, null, command);
	}

	public GsmInboundMessage(String pdu, int segment)
	{
		super(1, null, null, null, null, segment);
		// The first octet counts the service-centre octets after it, so (1+len)*2 is the hex index
		// of the PDU type octet; for example, len 7 gives pos 16.
		int len = Integer.parseInt(pdu.substring(0, 2), 16);
		int pos = (1+len)*2;
		int type;
		// Skips the PDU type, address-length and type-of-address octets (6 hex chars) to reach the
		// first address digit.
		int orgStart = pos+6;
		// At this point type holds the address length in digits, not a PDU type.
		type = Integer.parseInt(pdu.substring(pos+2, pos+4), 16);
		int orgLen = parseOriginator(pdu, orgStart, type);
		// orgLen is the number of address hex chars read, and the extra 2 skip the protocol
		// identifier octet, so dcsStart lands on the data coding scheme.
		int dcsStart = orgStart + orgLen + 2;
		type = Integer.parseInt(""+pdu.charAt(dcsStart)+pdu.charAt(dcsStart+1), 16);
		pos = parseDate(pdu, dcsStart);

		parseText(pdu, type, pos);	
	}

	private void parseText(String pdu, int encoding, int pos)
	{
		StringBuffer sb = new StringBuffer();
		String text = "";
		int i = 0;
		// Bits 3-2 of the data coding scheme pick the alphabet: 01 is 8-bit, 10 is big-endian UCS2
		// and 00 is GSM 7-bit. The value 11 matches no case and leaves the text empty. pos+2 skips
		// the user data length, and the text is read to the end of the string.
		switch (encoding & 0x0c)
		{
			case 0x04 :
				for (i=pos+2; i<pdu.length(); i+=2)
					sb.append((char)Integer.parseInt(""+pdu.charAt(i)+pdu.charAt(i+1), 16));
				break;
			case 0x08 :
				for (i=pos+2; i<pdu.length(); i+=4)
					sb.append((char)(Integer.parseInt(""+pdu.charAt(i)+pdu.charAt(i+1), 16) * 256 + Integer.parseInt(""+pdu.charAt(i+2)+pdu.charAt(i+3), 16)));
				break;
			case 0x00 :
				text = pduToText(pdu.substring(pos+2));
				for (i=0; i<text.length(); i++) {
					// 0x1b selects the extension table for the septet after it, so i skips past
					// that septet.
					if (text.charAt(i) == 0x1b) {
						sb.append(EngineAlphabets.getInstance().hex2ExtChar(text.charAt(++i), EngineAlphabetsCharSet.GSM_7BIT_DEFAULT));
					} else {
						sb.append(EngineAlphabets.getInstance().hex2Char(text.charAt(i), EngineAlphabetsCharSet.GSM_7BIT_DEFAULT));
					}
				}
				break;
		}
		setText(sb.toString());
	}

	private int parseDate(String pdu, int pos)
	{
		int index[] = new int[1];
		// Each timestamp field is one octet with its two digits swapped, and parseInteger advances
		// index past it.
		index[0] = pos+2;
		int year = parseInteger(pdu, index);
		int month = parseInteger(pdu, index);
		int day = parseInteger(pdu, index);
		int hour = parseInteger(pdu, index);
		int minute = parseInteger(pdu, index);
		int second = parseInteger(pdu, index);
		// skip the time zone
		index[0] += 2;
		// The Calendar starts from the current time in the default zone, so milliseconds are kept
		// and the PDU's zone is ignored. MONTH is zero-based, hence month-1.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 2000+year);
		c.set(Calendar.MONTH, month-1);
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		setDate(c.getTime());
		return index[0];
	}

	private int parseOriginator(String pdu, int pos, int encoding)
	{
		StringBuffer sb = new StringBuffer();
		String text = "";

		int len = 0;
		// Swaps the two digits of each octet. For 11 digits the loop runs 6 times, len becomes 12,
		// and the trailing F filler is removed below.
		for (int i=0; i<encoding; i+=2)
		{
			sb.append(pdu.charAt(pos+i+1));
			sb.append(pdu.charAt(pos+i));
			len+=2;
		}
		String originator = "+" + sb.toString();
        if (originator.charAt(originator.length()-1) == 'F') {
            originator = originator.substring(0, originator.length()-1);
        }

		// The octet before pos is the type of address. Bits 6-4 equal to 101 mark an alphanumeric
		// address under GSM 03.40, and its len hex chars are then re-read as packed 7-bit text.
		int address = Integer.parseInt(pdu.substring(pos-2, pos), 16);
		boolean int_phone = false;
		if ((address & 0x40) != 0 &&
			(address & 0x20) == 0 &&
			(address & 0x10) != 0) {
			int_phone = true;
		}
		if (int_phone == true) {	
			text = pduToText(pdu.substring(pos, pos+len));
			sb.setLength(0);
			for (int i=0; i<text.length(); i++) {
				if (text.charAt(i) == 0x1b) {
					sb.append(EngineAlphabets.getInstance().hex2ExtChar(text.charAt(++i), EngineAlphabetsCharSet.GSM_7BIT_DEFAULT));
				} else {
					sb.append(EngineAlphabets.getInstance().hex2Char(text.charAt(i), EngineAlphabetsCharSet.GSM_7BIT_DEFAULT));
				}
			}
			originator = sb.toString();
		}
		setOriginator(originator);
		return len;
	}

	private String pduToText(String data)
	{
		byte rep[] = new byte[data.length()/2];
		for (int i=0; i<(data.length()/2); i++)
		{
			// The byte cast wraps. For example, "C8" gives -64 + 8 = -56, which is 0xC8.
			rep[i] = (byte)(16*Integer.parseInt(data.substring(i*2, i*2+1), 16));
			rep[i] += (byte)Integer.parseInt(data.substring(i*2+1, i*2+2), 16);
		}
		byte unpack[] = unpack7bit(rep, true);
		return new String(unpack, 0, unpack.length);
	}

	/**
	 * Unpacks GSM 03.38 septets from octets (the first septet in the low bits of the first octet).
	 *
	 * @param packed the packed octets
	 * @param dropFill true to drop a last zero septet made of the 7 fill bits of the last octet
	 * @return one septet a byte
	 */
	private static byte[] unpack7bit(byte[] packed, boolean dropFill)
	{
		// 7 octets hold 8 septets. When count is a multiple of 8 and the top 7 bits of the last
		// octet are zero, that last septet is fill and is dropped.
		int count = packed.length * 8 / 7;
		if (dropFill && count > 0 && count % 8 == 0 && (packed[packed.length - 1] & 0xfe) == 0)
			count--;
		byte septets[] = new byte[count];
		for (int i = 0; i < count; i++)
		{
			int bit = i * 7;
			int value = (packed[bit / 8] & 0xff) >> (bit % 8);
			// A septet that starts at bit offset r gets 8-r bits from its own octet; for r above 1
			// the rest comes from the next octet. For example, septet 1 takes 1 bit of octet 0 and
			// 6 bits of octet 1.
			if (bit % 8 > 1)
				value |= (packed[bit / 8 + 1] & 0xff) << (8 - bit % 8);
			septets[i] = (byte)(value & 0x7f);
		}
		return septets;
	}

	/** 
	 * Parse Integer at given position and advance the position by 2.
	 *
	 * @param pdu
	 * @param currentPosition length-1 array of current pos
	 * @return parsed integer
	 */
	private int parseInteger(String pdu, int currentPosition[])
	{
		// The two digits are swapped and parsed in base 10, so "12" gives 21.
		int rc = Integer.parseInt(""+pdu.charAt(currentPosition[0]+1)+pdu.charAt(currentPosition[0]));
		currentPosition[0]+=2;
		return rc;
	}
}
