package com.mitebex.apex.model.time;

import com.mitebex.foundation.log.LogProxy;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class AbstractHoliday$HolidayDateRuleComparator implements Comparator<AbstractHoliday> {

	static LogProxy proxy = new LogProxy(AbstractHoliday$HolidayDateRuleComparator.class);
	
	public int compare(AbstractHoliday o1, AbstractHoliday o2) {
		int result = 0;
		
		if(o1 == null || o2 == null) {
			throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_PER, new Object[0]));
		}
		
		Calendar monthYear = Calendar.getInstance();
		monthYear.set(Calendar.MONTH, Calendar.JANUARY);
		monthYear.set(Calendar.DAY_OF_MONTH, 1);
		monthYear.set(Calendar.HOUR_OF_DAY, 0);
		monthYear.set(Calendar.MINUTE, 0);
		monthYear.set(Calendar.SECOND, 0);
		monthYear.set(Calendar.MILLISECOND, 0);
		DateRange range1 = getFirstOccurrence(o1, monthYear.getTime());
		DateRange range2 = getFirstOccurrence(o2, monthYear.getTime());
		
		result = range1.compareTo(range2);
		if(result == 0) {
			if(o1.getName().compareTo(o2.getName()) == 0) {
				result = o1.getCountry().compareTo(o2.getCountry());
			} else {
				result = o1.getName().compareTo(o2.getName());
			}
		}
		
		return result;
		
	}

	private DateRange getFirstOccurrence(AbstractHoliday o1, Date date) {
		DateRange dateRange;
		if(o1.getDateRuleType() == DateRuleType.RANGES) {
			DateRangeCollection dateRangeCollection = (DateRangeCollection) o1.getDateRule();
			dateRange = (DateRange) dateRangeCollection.getAllDateRanges().iterator().next();
		} else {
			dateRange = o1.getFirstOccurrence(date);
		}
		return dateRange;
	}

}
