/*
 * Converts a group's coverage schedules into an array of SOAP coverage objects, one per timeframe.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SoapCoverageList
{
	SoapCoverage[] coverage;
	
	public SoapCoverageList (Group group)
	{
		// With no group, the array stays null rather than empty.
		if (group == null)
			return;
		Set<CoverageTimeframe> schedules = group.getSchedules ();
		Collection<SoapCoverage> scheduleList = new ArrayList<SoapCoverage> ();
		for (CoverageTimeframe timeframe : schedules)
		{
			scheduleList.add (new SoapCoverage (timeframe));
		}
		// The array is sized to the list, so toArray fills it in place. Its order is that of the
		// schedule set's iterator.
		coverage = new SoapCoverage[scheduleList.size ()];
		scheduleList.toArray (this.coverage);
	}

	public SoapCoverage[] getCoverage ()
	{
		return coverage;
	}
	public void setCoverage (SoapCoverage[] coverage)
	{
		this.coverage = coverage;
	}
	
	
}
