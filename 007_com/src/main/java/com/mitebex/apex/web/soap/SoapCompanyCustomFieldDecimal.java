/*
 * Holds decimal bounds for a company custom field as strings and adds float checks on them to the
 * base validation.
 */
package com.mitebex.apex.web.soap;

public class SoapCompanyCustomFieldDecimal extends SoapCompanyCustomField
{
	private String max;
	private String min;
	
	public SoapCompanyCustomFieldDecimal ()
	{
		
	}
	
	public SoapCompanyCustomFieldDecimal (String max, String min)
	{
		this.max = max;
		this.min = min;
	}

	public String getMax ()
	{
		return max;
	}
	public void setMax (String max)
	{
		this.max = max;
	}

	public String getMin ()
	{
		return min;
	}
	public void setMin (String min)
	{
		this.min = min;
	}
	
	/**
	 * Returns the first failure among these: max not parseable as a float (null fails too, since
	 * the exception is caught), min not parseable, or max below min. The base class status comes
	 * back only when all of them pass. Example: max "1.5" and min "2" give
	 * MIN_VALUE_CAN_NOT_BE_GREATER_THAN_MAX_VALUE.
	 */
	public SoapReturnStatus validate ()
	{
		SoapReturnStatus status = super.validate ();
		
		try
		{
			Float.parseFloat (max);
		}
		catch (Exception e)
		{
			return SoapReturnStatus.INVALID_MAX_VALUE;
		}
		
		try
		{
			Float.parseFloat (min);
		}
		catch (Exception e)
		{
			return SoapReturnStatus.INVALID_MIN_VALUE;
		}
		
		if (Float.valueOf (max) < Float.valueOf (min))
			return SoapReturnStatus.MIN_VALUE_CAN_NOT_BE_GREATER_THAN_MAX_VALUE;
		return status;
	}
}
