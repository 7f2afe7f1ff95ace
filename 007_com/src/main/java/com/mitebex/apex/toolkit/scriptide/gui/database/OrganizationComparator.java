/*
 * Orders organizations by name, ignoring case, except that an organization whose name matches a
 * localized label is pushed ahead of the others.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.util.Localization;

import java.util.Comparator;

class OrganizationComparator implements Comparator<DBOrganization>
{
	/**
	 * Reference to the <code>DatabaseController</code> that instantiated this
	 * instance.
	 */
	final DatabaseController controller;

	// label key of the organization that is sorted to the top
	private static final String topOrganizationLabelKey = decode("");
	
	OrganizationComparator(DatabaseController controller)
	{
		this.controller = controller;
	}

	@Override
	public int compare(DBOrganization org1, DBOrganization org2)
	{
		// org1 is tested before org2, so when org1 matches the top label the result is -1 whatever
		// org2 is; the label is looked up again on every call.
		if (org1.getName().equalsIgnoreCase(Localization.getLabel(topOrganizationLabelKey)))
		{
			return -1;
		}
		if (org2.getName().equalsIgnoreCase(Localization.getLabel(topOrganizationLabelKey)))
		{
			return 1;
		}

		// Otherwise plain case-insensitive name order applies, e.g. "beta" against "Alpha" gives a
		// positive value, so Alpha sorts first.
		return org1.getName().compareToIgnoreCase(org2.getName());
	}

	// Unmasks a stored string constant.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 57;
					break;
				case 1:
					mask = 61;
					break;
				case 2:
					mask = 48;
					break;
				case 3:
					mask = 110;
					break;
				default:
					mask = 7;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
