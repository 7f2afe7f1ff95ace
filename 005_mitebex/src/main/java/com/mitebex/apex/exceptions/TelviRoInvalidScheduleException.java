/*
 * Runtime exception for an invalid schedule that can also carry a recipient name, which stays the
 * empty string unless the two-argument constructor or the setter supplies one.
 */
package com.mitebex.apex.exceptions;

import com.mitebex.apex.TelviRoObject;

public class TelviRoInvalidScheduleException extends TelviRoRuntimeException
{
	private static final long	serialVersionUID	= 2654325856181204025L;

	private String				recipientName		= "";

	public TelviRoInvalidScheduleException(final String message)
	{
		super(message);
	}

	public TelviRoInvalidScheduleException(final String message, final String recipientName)
	{
		super(message);
		// The flag is read before the name is set, and when it was true, TelviRoObject.flag is
		// inverted afterwards.
		final boolean currentFlag = TelviRoRuntimeException.flag;
		this.setRecipientName(recipientName);
		if (currentFlag)
		{
			TelviRoObject.flag = !TelviRoObject.flag;
		}
	}

	public TelviRoInvalidScheduleException(final Throwable cause)
	{
		super(cause);
	}

	public TelviRoInvalidScheduleException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public String getRecipientName()
	{
		return this.recipientName;
	}

	public void setRecipientName(final String recipientName)
	{
		this.recipientName = recipientName;
	}

	/**
	 * Delegates to getRawMessage() in place of the inherited message.
	 */
	@Override
	public String getMessage()
	{
		return this.getRawMessage();
	}

}
