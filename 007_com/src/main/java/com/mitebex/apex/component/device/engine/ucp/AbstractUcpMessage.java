/*
 * Holds what every UCP message shares: a transaction reference, the O/R marker, the operation type
 * and a fields array whose size each subclass sets in its constructor. Outbound subclasses fill
 * the fields before they are framed, and the inbound parser copies received fields into a new
 * subclass object. Both sides use the static checksum routine to sign or verify a frame.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;

public abstract class AbstractUcpMessage extends TelviRoObject
{
	private int transactionReference;
	private char or;
	private int operationType;

	private static final byte[] STX = new byte[] {0x02}; // start of text
	private static final byte[] ETX = new byte[] {0x03}; // end of text

	public static final String STX_STR = new String(STX);
	public static final String ETX_STR = new String(ETX);

	/**
	 * Stays null until a subclass constructor calls setFields; each slot is one data field, in the
	 * order it appears on the wire.
	 */
	private String[] fields;

	public static boolean flag;
	
	protected String[] getFields()
    {
    	return fields;
    }

	protected void setFields(String[] fields)
    {
    	this.fields = fields;
    }

	public AbstractUcpMessage()
	{
	}

	/**
	 * Adds up the character codes and keeps the low byte. A leading STX is skipped, and when the
	 * text ends in ETX the last three characters are skipped too, so a full frame and its body
	 * give the same sum. Example: STX + "AB" + "83" + ETX sums only 'A' (65) and 'B' (66), giving
	 * 131, which is 0x83.
	 */
	public static int calculateChecksum(String data)
	{
		int sum = 0;

		int length = data.length();

		if ( data.endsWith(ETX_STR) )
		{
			length -= 3; // ETX+2xcksm.bytes 
		}
		
		int start = 0; 
		if ( data.startsWith(STX_STR) )
		{
			start = 1; // omit one byte of STX
		}
		
		for (int i = start; i < length; i += 1)
		{
			sum += data.charAt(i);
		}

		return sum & 0xff;
	}

	protected int getOperationType()
	{
		return operationType;
	}

	protected void setOperationType(int operationType)
	{
		this.operationType = operationType;
	}

	protected char getOr()
	{
		return or;
	}

	/**
	 * Only 'O' or 'R' is stored; any other character throws TransportUnrecoverableException.
	 */
	protected void setOr(char or)
	{
		if ( or == 'R' || or == 'O' )
		{
		this.or = or;
		}
		else
		{
			throw new TransportUnrecoverableException(logString(LogMessages.UCP_INVALID_TYPE));
		}
	}

	protected int getTransactionReference()
	{
		return transactionReference;
	}

	public void setTransactionReference(int trn)
	{
		this.transactionReference = trn;
	}

	public static final int OPERATION_TYPE_01 = 01;
	public static final int OPERATION_TYPE_02 = 02;
	public static final int OPERATION_TYPE_03 = 03;
	public static final int OPERATION_TYPE_30 = 30;
	public static final int OPERATION_TYPE_31 = 31;
	public static final int OPERATION_TYPE_51 = 51;
	public static final int OPERATION_TYPE_54 = 54;
	public static final int OPERATION_TYPE_55 = 55;
	public static final int OPERATION_TYPE_56 = 56;
	public static final int OPERATION_TYPE_60 = 60;
}
