/*
 * Holds min and max bounds for a company custom field as strings and adds integer checks on them
 * to the base validation.
 */
package com.mitebex.apex.web.soap;

public class SoapCompanyCustomFieldText extends SoapCompanyCustomField
{
	private String max;
	private String min;
	
	public SoapCompanyCustomFieldText ()
	{
		
	}
	
	public SoapCompanyCustomFieldText (String max, String min)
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
	 * Both bounds must parse as int (null fails too, through the caught exception), and max may
	 * not be below min. For example, max "5" with min "10" fails. The base status is returned only
	 * if all of these pass.
	 */
	public SoapReturnStatus validate ()
	{
		SoapReturnStatus status = super.validate ();
		
		try
		{
			Integer.valueOf (max);
		}
		catch (Exception e)
		{
			return SoapReturnStatus.INVALID_MAX_VALUE;
		}
		
		try
		{
			Integer.valueOf (min);
		}
		catch (Exception e)
		{
			return SoapReturnStatus.INVALID_MIN_VALUE;
		}
		
		if (Integer.valueOf (max) < Integer.valueOf (min))
			return SoapReturnStatus.MIN_VALUE_CAN_NOT_BE_GREATER_THAN_MAX_VALUE;
		
		return status;
	}
}
