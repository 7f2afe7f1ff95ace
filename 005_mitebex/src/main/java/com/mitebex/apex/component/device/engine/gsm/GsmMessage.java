/*
 * Holds one GSM message record: its type code, storage index, id, originator, recipient, text,
 * date and encoding. The constructor fills every field except the id, which stays null until setId
 * is called. The hex form of the text is worked out again on each request, from the current text.
 * toString turns the record into a multi-line dump whose labels come from a static table that is
 * filled once when the class loads.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

public class GsmMessage extends TelviRoObject
{
	/**
	 * These are type codes. toString gives 1 and 2 their own labels; every other value, including
	 * 3, shares one label.
	 */
	public static final int TYPE_INCOMING = 1;
	public static final int TYPE_OUTGOING = 2;
	public static final int TYPE_STATUS_REPORT = 3;
	
	private int type, memIndex;
	private String id, originator, recipient, text;
	private Date date;
	private StringUtility.Encoding messageEncoding;

	public static int z;
	/**
	 * The labels come in the same order as the encoded array. toString reads indexes 0 to 13, so
	 * the array must keep fourteen entries.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// Each character is XORed with a repeating five-value key.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// The key depends on the position modulo 5, so positions 0, 5 and 10 all use 126. Because
		// XOR undoes itself, running this routine twice gives back the input, and the output is as
		// long as the input.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 126;
					break;
				case 1:
					key = 35;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The encoding always starts as SEVEN_BIT, whatever the text holds.
	 */
	public GsmMessage(int type, Date date, String originator, String recipient, String text, int memIndex)
	{
		this.type = type;
		this.date = date;
		this.originator = originator;
		this.recipient = recipient;
		this.text = text;
		this.memIndex = memIndex;
		this.messageEncoding = StringUtility.Encoding.SEVEN_BIT;
	}

	public int getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}

	public int getMemIndex()
	{
		return memIndex;
	}

	public Date getDate()
	{
		return date;
	}

	public String getOriginator()
	{
		return originator;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public String getText()
	{
		return text;
	}
	
	/**
	 * This always converts with the GSM 7-bit default charset and ignores messageEncoding.
	 */
	public String getHexText()
	{
        return EngineAlphabets.getInstance().text2Hex(text, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT);
	}

	public StringUtility.Encoding getMessageEncoding()
	{
		return messageEncoding;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setMessageEncoding(StringUtility.Encoding messageEncoding)
	{
		this.messageEncoding = messageEncoding;
	}

	/**
	 * Labels are picked by index, not in array order. A null field is appended as "null", and the
	 * date uses Date.toString.
	 */
	@Override
	public String toString()
	{
		int zFlag = GsmMessage.z;
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(STRINGS[13]);
		buffer.append(STRINGS[8]); 
		buffer.append(type==TYPE_INCOMING?STRINGS[3]:type==TYPE_OUTGOING?STRINGS[7]:STRINGS[11]);
		buffer.append("\n");
		buffer.append(STRINGS[1]);
		buffer.append(id); 
		buffer.append("\n");
		buffer.append(STRINGS[6]);
		buffer.append(memIndex); 
		buffer.append("\n");
		buffer.append(STRINGS[2]);
		buffer.append(date); 
		buffer.append("\n");
		buffer.append(STRINGS[10]);
		buffer.append(originator); 
		buffer.append("\n");
		buffer.append(STRINGS[12]);
		buffer.append(recipient); 
		buffer.append("\n");
		buffer.append(STRINGS[5]);
		buffer.append(text); 
		buffer.append("\n");
		buffer.append(STRINGS[9]);
		buffer.append(EngineAlphabets.getInstance().text2Hex(text, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT)); 
		buffer.append("\n");
		buffer.append(STRINGS[0]);
		buffer.append(messageEncoding); 
		buffer.append("\n");		
		buffer.append(STRINGS[4]);
				
		String result = buffer.toString();
		if (zFlag != 0)
		{
			AbstractEngineTransport.z = !AbstractEngineTransport.z;
		}
		return result;
	}

	/**
	 * These protected setters let subclasses change fields that the public API sets only in the
	 * constructor.
	 */
	protected void setMemIndex( int memIndex ) { this.memIndex = memIndex; }
	protected void setOriginator( String originator ) { this.originator = originator; }
	protected void setRecipient( String recipient ) { this.recipient = recipient; }
	protected void setType( int type ) { this.type = type; }
}
