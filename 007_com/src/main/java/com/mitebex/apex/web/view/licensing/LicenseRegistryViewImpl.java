/*
 * Builds a sorted, read-only display list of licenses from a license registry, wrapping each
 * registry license in a LicenseViewImpl.
 */
package com.mitebex.apex.web.view.licensing;

import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicenseImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LicenseRegistryViewImpl 
{
	private Set<LicenseViewImpl> licenses;
	
	public LicenseRegistryViewImpl ( LicenseComponentRegistry licenseRegistry )
	{
		Iterator<License> i = licenseRegistry.getLicenses().iterator();
		while ( i.hasNext() )
		{
			// Every license in the registry must be a LicenseImpl, or this cast throws
			// ClassCastException.
			addLicense( new LicenseViewImpl( (LicenseImpl) i.next() ) );
		}
	}
	private void addLicense( LicenseViewImpl license )
	{
		getLicenses().add( license );
	}
	public Collection<LicenseViewImpl> getLicenses()
	{
		// The TreeSet sorts entries with LicenseViewImpl.compareTo, so two licenses with the same
		// name, expiry text and value text are kept as one entry.
		if ( licenses == null )
			licenses = new TreeSet<LicenseViewImpl>();
		return licenses;
	}
}
