/*
 * Holds one GSM short message: its direction type, modem memory index, timestamp, parties, text
 * and character encoding. The constructor sets all of these except the id. The id, text, date and
 * encoding have public setters. Type, index and parties can be changed only from subclasses or
 * this package, through protected setters. toString builds a multi-line dump with labels from a
 * decoded table, including the text as GSM 7-bit hex; GsmInboundTask logs it at debug level.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabets;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

public class GsmMessage extends TelviRoObject
{
	/**
	 * GsmInboundTask acts on TYPE_INCOMING and TYPE_STATUS_REPORT and skips other values.
	 */
	public static final int TYPE_INCOMING = 1;
	public static final int TYPE_OUTGOING = 2;
	public static final int TYPE_STATUS_REPORT = 3;
	
	private int type;
	/**
	 * Not set by the constructor, so it stays null until setId is called.
	 */
	private String id;
	private int memIndex;
	private Date date;
	private String originator;
	private String recipient;
	private String text;
	private StringUtility.Encoding messageEncoding;
	
	public static boolean z;
	
	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS =
	{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
	
	public GsmMessage(int type, Date date, String originator, String recipient, String text, int memIndex)
	{
		super();
		this.type = type;
		this.date = date;
		this.originator = originator;
		this.recipient = recipient;
		this.text = text;
		this.memIndex = memIndex;
		// Encoding defaults to seven-bit whatever the text holds; callers must call
		// setMessageEncoding to record another.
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
	 * Always converts with the GSM 7-bit default alphabet, ignoring messageEncoding.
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
	
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(STRINGS[7]);
		buffer.append(STRINGS[8]);
		// TYPE_INCOMING and TYPE_OUTGOING each have their own label; any other value, including
		// TYPE_STATUS_REPORT, uses a shared third label.
		buffer.append(this.type == TYPE_INCOMING ? STRINGS[5] : (this.type == TYPE_OUTGOING ? STRINGS[12] : STRINGS[2]));
		buffer.append("\n");
		buffer.append(STRINGS[11]);
		buffer.append(this.id);
		buffer.append("\n");
		buffer.append(STRINGS[1]);
		buffer.append(this.memIndex);
		buffer.append("\n");
		buffer.append(STRINGS[4]);
		buffer.append(this.date);
		buffer.append("\n");
		buffer.append(STRINGS[9]);
		buffer.append(this.originator);
		buffer.append("\n");
		buffer.append(STRINGS[0]);
		buffer.append(this.recipient);
		buffer.append("\n");
		buffer.append(STRINGS[10]);
		buffer.append(this.text);
		buffer.append("\n");
		buffer.append(STRINGS[13]);
		// Hex is computed the same way as in getHexText, so it also ignores messageEncoding.
		buffer.append(EngineAlphabets.getInstance().text2Hex(this.text, EngineAlphabetsCharSet.GSM_7BIT_DEFAULT));
		buffer.append("\n");
		buffer.append(STRINGS[3]);
		buffer.append(this.messageEncoding);
		buffer.append("\n");
		buffer.append(STRINGS[6]);
		
		return buffer.toString();
	}


	protected void setMemIndex(int memIndex)
	{
		this.memIndex = memIndex;
	}


	protected void setOriginator(String originator)
	{
		this.originator = originator;
	}


	protected void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}
	
	
	protected void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Each character is XORed with a key chosen by its position modulo 5, cycling 73, 38, 62, 116,
	 * 107. For example, index 3 gives key 116. The result is interned. There is no separate
	 * single-character step as in GsmInboundTask.
	 */
	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			
			switch(i % 5)
			{
				case 0:
					key = 73;
					break;
				case 1:
					key = 38;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 107;
					break;
			}
			
			chars[i] = (char) (chars[i] ^ key);
		}
		
		return new String(chars).intern();
	}
}
