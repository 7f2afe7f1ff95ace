package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.List;

/**
 * SMPP provider. TON and NPI start at -1 (unset), which both validators accept.
 */
public class SmppServiceProvider extends PagerServiceProvider
{
	/**
	 * A hardcoded setting for SMSC, indicating that the type-of-number field is not set.
	 */
	public static int INVALID_TON = -1;
	
	/**
	 * A hardcoded setting for SMSC, indicating that the numbering-plan-indicator is not set.
	 */
	public static int INVALID_NPI = -1;
	
	/**
	 * This is a placeholder that indicates that the client does not know what to do with the subunit field.
	 */
	public static int ADDR_SUBUNIT_UNSET = 0x100;
	
	/**
	 * UNSET is 0x100 (256), above all of these codes, so it cannot be mistaken for one of them.
	 */
	public static int ADDR_SUBUNIT_UNKNOWN = 0;
	
	public static int ADDR_SUBUNIT_MS = 1; // Mobile station
	
	public static int ADDR_SUBUNIT_ME = 2; // Mobile equipment
	
	public static int ADDR_SUBUNIT_SC = 3; // Smart card
	
	public static int ADDR_SUBUNIT_EU = 4; // External unit
	
	private boolean supportNewLine;
	
	private String sourceAddress;
	
	private int sourceAddressTON = INVALID_TON;

	private int sourceAddressNPI = INVALID_NPI;

	private int destDefaultTON = INVALID_TON;

	private int destDefaultNPI = INVALID_NPI;
	
	/**
	 * Stored as given; no setter checks it against the ADDR_SUBUNIT values.
	 */
	private int destSubunit = ADDR_SUBUNIT_UNSET;
	
	/**
	 * Null until setSmscParameters is called; the getter returns this same list.
	 */
	private List<SmppSMSCParameter> smscParameters;

	public SmppServiceProvider()
	{
		setProtocolCategory(MessageProtocol.SMPP);
	}

	public List<SmppSMSCParameter> getSmscParameters()
	{
		return smscParameters;
	}

	public void setSmscParameters(List<SmppSMSCParameter> pSmscParameters)
	{
		this.smscParameters = pSmscParameters;
	}
	
	public boolean isSupportNewLine()
	{
		return supportNewLine;
	}

	public void setSupportNewLine(boolean pSupportNewLine)
	{
		this.supportNewLine = pSupportNewLine;
	}

	public int getDestDefaultNPI()
	{
		return destDefaultNPI;
	}

	public void setDestDefaultNPI(int pDestDefaultNpi)
	{
		// Validation runs before assignment, so a rejected value leaves the previous one in place.
		checkNPI(pDestDefaultNpi, logString(LogMessages.SMPP_INVALID_DEFAULT_NPI));
		this.destDefaultNPI = pDestDefaultNpi;
	}
	
	
	public void setDestDefaultTON(int pDestDefaultTon)
	{
		checkTON(pDestDefaultTon, logString(LogMessages.SMPP_INVALID_DEFAULT_TON));
		this.destDefaultTON = pDestDefaultTon;
	}
	
	public int getDestDefaultTON()
	{
		return destDefaultTON;
	}
	
	public String getSourceAddress()
	{
		return sourceAddress;
	}

	public void setSourceAddress(String pSourceAddress)
	{
		// Stored without any length or format check.
		this.sourceAddress = pSourceAddress;
	}

	public int getSourceAddressNPI()
	{
		return this.sourceAddressNPI;
	}

	public void setSourceAddressNPI(int pSourceAddressNPI)
	{
		checkNPI(pSourceAddressNPI, logString(LogMessages.SMPP_INVALID_SRC_NPI));
		this.sourceAddressNPI = pSourceAddressNPI;
	}

	public int getSourceAddressTON()
	{
		return sourceAddressTON;
	}

	public void setSourceAddressTON(int pSourceAddressTON)
	{
		checkTON(pSourceAddressTON, logString(LogMessages.SMPP_INVALID_SRC_TON));
		this.sourceAddressTON = pSourceAddressTON;
	}
	
	/**
	 * Accepts only the listed plan codes or INVALID_NPI. Any other value throws with the caller's
	 * message.
	 */
	private void checkNPI(int npi, String pErrorMessage)
	{
		if ((npi != 0) // Unknown
				&& (npi != 1) // ISDN (E163/E164)
					&& (npi != 1) // ISDN (Telephone)	
					&& (npi != 3) // Data (X.121)
					&& (npi != 4) // Telex (F.69)
					&& (npi != 6) // Land Mobile (E.212 – can also be ISDN)
					&& (npi != 8) //  National 
					&& (npi != 9) // Private
					&& (npi != 10)// ERMES
					&& (npi != 14)// Internet (IP)
					&& (npi != 18)// WAP Client Id
					&& (npi != INVALID_NPI)) 
		{
				throw new TelviRoInvalidArgumentException(pErrorMessage);
		}
	}

	/**
	 * Accepts 0 through 6 or INVALID_TON. Anything else throws with the caller's message.
	 */
	private void checkTON(int ton, String pErrorMessage)
	{
		if ((ton != 0) // Unknown
				&& (ton != 0) // user number
				&& (ton != 1) // International number
				&& (ton != 2) // National number
				&& (ton != 3) // Network specific number
				&& (ton != 4) // Subscriber number
				&& (ton != 5) // Alphanumeric
				&& (ton != 6) // abbreviated
				&& (ton != INVALID_TON))
		{
			throw new TelviRoInvalidArgumentException(pErrorMessage);
		}
	}
	
	public int getDestSubunit()
	{
		return destSubunit;
	}

	public void setDestSubunit(int pDestSubunit)
	{
		this.destSubunit = pDestSubunit;
	}

}
