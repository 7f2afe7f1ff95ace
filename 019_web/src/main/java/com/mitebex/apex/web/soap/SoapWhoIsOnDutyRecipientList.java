/*
 * Builds the on-duty recipient array for one coverage timeframe from the workers on the date
 * range's start date. Each person is swapped for whoever PersonReplacement returns for the
 * timeframe owner and range. Every result is wrapped with a position index.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SoapWhoIsOnDutyRecipientList  
{

	public SoapWhoIsOnDutyRecipientList(CoverageTimeframe timeframe, DateRange dateRange, TimeZone gmtTimeZone)
	{
		List<GroupableRecipient> workers = timeframe.getWorkers(dateRange.getStartDate());
		
		Collection<SoapWhoIsOnDutyRecipient> recipientList = new ArrayList<SoapWhoIsOnDutyRecipient>();
		
		// Counts workers rather than output entries. For workers [person A replaced by B and C,
		// group G], B and C both get 0 and G gets 1. A person with no replacements still uses up a
		// position.
		int i = 0;
		for (GroupableRecipient groupableRecipient : workers)
		{
			if (groupableRecipient.isPerson())
			{
				Person person = (Person) groupableRecipient;
				List<Person> realRecipients = PersonReplacement.findReplacement(timeframe.getOwner().getId(), person, dateRange);
				for (Person p : realRecipients)
				{
					// all replacements share the position of the person they stand in for
					recipientList.add(new SoapWhoIsOnDutyRecipient(p, timeframe, i));
				}
				
				i++;
			}
			else
			{
				recipientList.add(new SoapWhoIsOnDutyRecipient(groupableRecipient, timeframe, i++));
			}
		}
		// The empty array only tells toArray the element type; it allocates one of the right size.
		SoapWhoIsOnDutyRecipient[] r = new SoapWhoIsOnDutyRecipient[0];
		this.recipient = recipientList.toArray(r);
	}

	public SoapWhoIsOnDutyRecipient[] getRecipient()
	{
		return recipient;
	}

	public void setRecipient(SoapWhoIsOnDutyRecipient[] recipient)
	{
		this.recipient = recipient;
	}
	SoapWhoIsOnDutyRecipient[] recipient;

}
