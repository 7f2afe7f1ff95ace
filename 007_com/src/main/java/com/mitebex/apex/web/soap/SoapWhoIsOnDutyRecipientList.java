/*
 * Builds the ordered list of who is on duty for one coverage timeframe and date range, using the
 * workers found at the range's start date. Non-person workers go in as they are. A person is
 * listed first through coverage-specific vacation replacements, then through global ones, and
 * finally in person while any part of the range is still uncovered. One counter numbers every
 * entry, so escalation positions run on without gaps across replacements and workers.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class SoapWhoIsOnDutyRecipientList {

	SoapWhoIsOnDutyRecipient[] recipient;
	
	public SoapWhoIsOnDutyRecipientList(CoverageTimeframe timeframe, DateRange dateRange,
			TimeZone gmtTimeZone){
		
		List<GroupableRecipient> workers = timeframe.getWorkers(dateRange.getStartDate());
		
		Collection <SoapWhoIsOnDutyRecipient> recipientList = new ArrayList<SoapWhoIsOnDutyRecipient>();
		// i counts entries that are added, not workers: for workers [group G, person P with one
		// matching replacement R and some days still uncovered], G gets 0, R gets 1 and P gets 2.
		int i = 0;
		for (GroupableRecipient groupableRecipient : workers) {
			if (groupableRecipient.isPerson()) {
				Person person = (Person) groupableRecipient;
				Set<CoverageVacationReplacement> vacations = person.getCoverageVacationReplacements();
				Set<GlobalVacationReplacement> globalVacations = person.getGlobalVacationReplacements();
				// Starts as the whole requested range and shrinks as replacement periods are
				// subtracted; it decides whether global replacements are checked and whether the
				// person is listed.
				DateRangeCollection remainingDateRanges = new DateRangeCollection();
				remainingDateRanges.addDateRange(dateRange);
				for (CoverageVacationReplacement vacation: vacations) {
					// Only replacements whose coverage id equals that of the coverage owning this
					// timeframe count.
					if (vacation.getCoverage().getId() == timeframe.getOwner().getId()) {
						DateRange checkDateRange = new DateRangeImpl();
						// The intersection is computed only when the replacement period has a
						// start date, and a replacement is listed only if the resulting range has
						// a start date.
						if (vacation.getReplacementPeriod().getStartDate() != null) {
							checkDateRange = dateRange.intersection(vacation.getReplacementPeriod());
						}
						if (checkDateRange.getStartDate() != null) {
							recipientList.add(new SoapWhoIsOnDutyRecipient(vacation.getReplacement(), timeframe,i++));
							
							// Remove all date ranges which are blocked by the found vacation from the collection.
							List<DateRange> ranges = new ArrayList<DateRange> (remainingDateRanges.getAllDateRanges());
							// Walks a snapshot, so the removals and additions below do not change
							// the list being iterated.
							for (DateRange range : ranges) {
								remainingDateRanges.removeDateRange(range);
								Collection<DateRange> result = range.subtract(vacation.getReplacementPeriod());
								for (DateRange r : result) {
									remainingDateRanges.addDateRange(r);
								}
							}
						}
					}
				}
				// Global replacements are checked only while the coverage-specific ones leave part
				// of the range uncovered.
				if (!remainingDateRanges.getAllDateRanges().isEmpty() ) {
					for (GlobalVacationReplacement vacation : globalVacations) {
						DateRange checkDateRange = new DateRangeImpl();
						if (vacation.getReplacementPeriod().getStartDate() != null) {
							checkDateRange = dateRange.intersection(vacation.getReplacementPeriod());
						}
						if (checkDateRange.getStartDate() != null) {
							recipientList.add(new SoapWhoIsOnDutyRecipient(vacation.getReplacement(), timeframe,i++));
							// See above
							List<DateRange> ranges = new ArrayList<DateRange> (remainingDateRanges.getAllDateRanges());
							for (DateRange range : ranges) {
								remainingDateRanges.removeDateRange(range);
								Collection<DateRange> result = range.subtract(vacation.getReplacementPeriod());
								for (DateRange r : result) {
									remainingDateRanges.addDateRange(r);
								}
							}
						}
					}
				}
				// A person whose range is fully taken by replacements does not appear at all.
				if (!remainingDateRanges.getAllDateRanges().isEmpty()) {
					recipientList.add(new SoapWhoIsOnDutyRecipient(person, timeframe, i++));
				}
			} else {
				recipientList.add(new SoapWhoIsOnDutyRecipient(groupableRecipient, timeframe,i++));
			}
		}
		
		// The zero-length array only gives toArray the element type; the result is sized to the
		// list.
		SoapWhoIsOnDutyRecipient [] r = new SoapWhoIsOnDutyRecipient[0];
		recipient = recipientList.toArray(r);
		
	}
	
	public SoapWhoIsOnDutyRecipient[] getRecipient() {
		return recipient;
	}
	public void setRecipient(SoapWhoIsOnDutyRecipient[] recipient) {
		this.recipient = recipient;
	}

}
