/*
 * Extends a license with text for display: the component name, the value and the expiry date. It
 * orders licenses by that display text so they can be kept in sorted sets.
 */
package com.mitebex.apex.web.view.licensing;

import com.mitebex.apex.licensing.LicenseImpl;
import com.mitebex.apex.licensing.LicensedComponent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LicenseViewImpl extends LicenseImpl implements Comparable
{
	public LicenseViewImpl()
	{
		// do nothing
	}
	public LicenseViewImpl( LicenseImpl license )
	{
		super( license );
	}
	public String getDisplayName()
	{
		return getLicensedComponent().getFormattedName();
	}
	public String getDisplayValue()
	{
		Integer val = getValue();
		// A stored value of -1 means no limit.
		if ( val.intValue() == -1 )
			return "Unlimited";
		else
			if ( LicensedComponent.NUMBER_OF_EVENT_DOMAINS.equals( getLicensedComponent() ) )
			{
			// event domain count is shown less six
			Integer adjustedVal = val - 6;
				// For example, a stored value of 10 is shown as "4".
				return adjustedVal.toString();
			}
			else
				return val.toString();
	}
	public String getDisplayExpiry()
	{
		Date expiry = getExpiry();
		// A missing expiry, or one at time zero, means the license does not expire.
		if ( expiry == null || expiry.getTime() == 0L )
			return "Never";
		else
			if ( isExpired() )
				return "Expired as of " + new SimpleDateFormat( "yyyy/MM/dd" ).format( expiry );
			else
				return new SimpleDateFormat( "yyyy/MM/dd" ).format( expiry );
	}
	public List<Object> registerMyEquates()
	{
		return createEquatesList( new Object[] { getDisplayName(), getDisplayExpiry(), getDisplayValue() });
	}
	/**
	 * Compares the display name first, then the expiry text, then the value text, all as strings.
	 * Because of that, a value of "10" sorts before "9".
	 */
	public int compareTo( Object o )
	{
		int comparison = this.getDisplayName().compareTo( ( (LicenseViewImpl) o ).getDisplayName() );
		if ( comparison == 0 )
			comparison = this.getDisplayExpiry().compareTo( ( (LicenseViewImpl) o ).getDisplayExpiry() );
		if ( comparison == 0 )
			comparison = this.getDisplayValue().compareTo( ( (LicenseViewImpl) o ).getDisplayValue() );
		return comparison;
	}
}
